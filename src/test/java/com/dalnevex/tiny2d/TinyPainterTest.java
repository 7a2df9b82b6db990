/*
 * Exercises the software painter. begin() clears the 100 x 100 buffer to white and resets the
 * matrix, clip, path bounds, fill and stroke. Each test then builds a path in fixed point with
 * px(), renders it, and checks pixels that the geometry puts clearly inside or outside the shape.
 * Each test runs once aliased and once anti-aliased. begin() leaves the fill mode alone, so a mode
 * set earlier in a test still holds after it.
 */
package com.dalnevex.tiny2d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * TinyPainter used as its javadoc says, in aliased and anti-aliased mode: each test draws on a
 * white 100 x 100 buffer and reads pixels well inside and well outside the shape.
 */
class TinyPainterTest {
    static final int WHITE = 0xffffffff, RED = 0xffff0000, BLUE = 0xff0000ff;

    TinyPixbuf pixbuf = new TinyPixbuf(100, 100);
    TinyPainter painter = new TinyPainter();

    TinyPainter begin(boolean antiAlias) {
        painter.setPixbuf(pixbuf);
        painter.setColor(WHITE);
        painter.fillRect(new TinyRect(0, 0, 100, 100));
        painter.setAntiAlias(antiAlias);
        painter.setMatrix(new TinyMatrix());
        painter.setPathBounds(new TinyRect(0, 0, 100, 100));
        painter.setClipBox(new TinyRect(0, 0, 100, 100));
        painter.setFillColor(TinyColor.NONE);
        painter.setStrokeColor(TinyColor.NONE);
        painter.setPenX(1);
        painter.setPenY(1);
        painter.setPenWidth(1024);
        return painter;
    }

    int at(int x, int y) {
        return pixbuf.pixels32[y * 100 + x];
    }

    static int px(int v) {
        // Converts whole pixels to the coordinates with 8 fraction bits that paths use.
        return v << 8;
    }

    /** A five-pointed star, whose middle the even-odd rule leaves open. */
    static TinyPath star() {
        int[][] pts = {{50, 5}, {80, 95}, {5, 40}, {95, 40}, {20, 95}};
        TinyPath p = new TinyPath(6);
        p.moveTo(px(pts[0][0]), px(pts[0][1]));
        for (int i = 1; i < 5; i++) p.lineTo(px(pts[i][0]), px(pts[i][1]));
        p.closePath();
        return p;
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void fillRulesEvenOddAndNonzero(boolean antiAlias) {
        begin(antiAlias).setFillColor(new TinyColor(RED));
        // Mode 2 is even-odd: the middle pentagon, wound twice, stays white while (50, 15), inside
        // one point of the star, fills.
        painter.setMode(2);
        painter.renderPath(star());
        assertEquals(WHITE, at(50, 50));
        assertEquals(RED, at(50, 15));
        assertEquals(WHITE, at(5, 90));
        painter.setStrokeColor(new TinyColor(BLUE));
        painter.renderPath(star());
        // The mode is still 2 here, so the middle stays white.
        begin(antiAlias).setFillColor(new TinyColor(RED));
        painter.renderPath(star());
        assertEquals(WHITE, at(50, 50));

        begin(antiAlias).setFillColor(new TinyColor(RED));
        painter.setMode(1);
        painter.renderPath(star());
        assertEquals(RED, at(50, 50));
    }

    /**
     * A line from x 30 to 70 at y 50, twenty wide: a square cap covers the corner at (21, 41),
     * which lies outside a round cap's circle, and both cover (24, 50), which a butt cap leaves. The
     * round cap reaches as far above the line's middle at (22, 43) as below it at (22, 56).
     */
    void strokeLine(boolean antiAlias, int cap) {
        begin(antiAlias).setStrokeColor(new TinyColor(BLUE));
        painter.setStrokeWidth(px(20));
        // Pen X picks the cap: 1 is butt, 2 round and 3 square, by the checks below.
        painter.setPenX(cap);
        painter.renderPath(TinyPath.lineToPath(px(30), px(50), px(70), px(50)));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void strokeWidthAndCaps(boolean antiAlias) {
        strokeLine(antiAlias, 1);
        // Twenty wide, the stroke covers y 40 to 60, and a butt cap stops at x 30.
        assertEquals(BLUE, at(50, 42));
        assertEquals(WHITE, at(50, 38));
        assertEquals(WHITE, at(24, 50));

        strokeLine(antiAlias, 3);
        assertEquals(BLUE, at(24, 50));
        // A square cap reaches 10 past each end, covering x 20 to 80 by y 40 to 60.
        assertEquals(BLUE, at(21, 41));

        strokeLine(antiAlias, 2);
        assertEquals(BLUE, at(24, 50));
        // (21, 41) lies about 12.7 from the end point (30, 50), beyond the round cap's radius of
        // 10.
        assertEquals(WHITE, at(21, 41));
        assertNotEquals(WHITE, at(22, 43));
        assertNotEquals(WHITE, at(22, 56));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void dashedStroke(boolean antiAlias) {
        begin(antiAlias).setStrokeColor(new TinyColor(BLUE));
        painter.setStrokeWidth(px(6));
        // From x 10 the dashes run on to 30, off to 40, on to 60, off to 70 and on to 90.
        painter.setDashArray(new int[] {px(20), px(10)});
        painter.renderPath(TinyPath.lineToPath(px(10), px(50), px(90), px(50)));
        assertEquals(BLUE, at(20, 50));
        assertEquals(WHITE, at(35, 50));
        assertEquals(BLUE, at(50, 50));
        assertEquals(WHITE, at(65, 50));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void fillUnderScaleAndTranslate(boolean antiAlias) {
        begin(antiAlias).setFillColor(new TinyColor(RED));
        TinyMatrix m = new TinyMatrix();
        m.scale(0x20000, 0x20000);
        m.translate(px(10), px(20));
        painter.setMatrix(m);
        painter.renderPath(TinyPath.rectToPath(0, 0, px(10), px(10)));
        // The square doubles to 20 wide and lands at x 10 to 30, y 20 to 40, so the translation is
        // not doubled.
        assertEquals(RED, at(12, 22));
        assertEquals(RED, at(28, 38));
        assertEquals(WHITE, at(8, 30));
        assertEquals(WHITE, at(32, 30));
        assertEquals(WHITE, at(20, 42));
        // Clearing and drawing again gives the same square, so setColor and fillRect keep the
        // matrix and the fill colour.
        painter.setColor(WHITE);
        painter.fillRect(new TinyRect(0, 0, 100, 100));
        painter.renderPath(TinyPath.rectToPath(0, 0, px(10), px(10)));
        assertEquals(RED, at(28, 38));
        assertEquals(WHITE, at(32, 30));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void halfAlphaBlendsOverBackground(boolean antiAlias) {
        begin(antiAlias).setFillColor(new TinyColor(RED));
        painter.setFillAlpha(128);
        painter.renderPath(TinyPath.rectToPath(px(10), px(10), px(50), px(50)));
        int c = at(30, 30);
        // Alpha and red stay 0xff while green and blue drop halfway from 255, to about 128.
        assertEquals(0xffff, c >>> 16);
        assertTrue(Math.abs((c >> 8 & 0xff) - 128) <= 1, Integer.toHexString(c));
        assertEquals(c >> 8 & 0xff, c & 0xff);
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void nothingOutsideTheClipBox(boolean antiAlias) {
        begin(antiAlias).setFillColor(new TinyColor(RED));
        painter.setClipBox(new TinyRect(30, 30, 60, 60));
        painter.renderPath(TinyPath.rectToPath(px(10), px(10), px(80), px(80)));
        // The clip box includes its minimum pixels and excludes its maximum ones.
        assertEquals(RED, at(30, 30));
        assertEquals(RED, at(59, 59));
        assertEquals(WHITE, at(29, 45));
        assertEquals(WHITE, at(60, 45));
        assertEquals(WHITE, at(45, 60));
    }

    /** Anti-aliased, a pixel that an edge cuts gets part of the colour. */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void edgeCoverage(boolean antiAlias) {
        begin(antiAlias).setFillColor(new TinyColor(RED));
        // The left edge lies 64/256, a quarter pixel, into pixel 20, so when anti-aliased that
        // pixel is only partly covered.
        painter.renderPath(TinyPath.rectToPath(px(20) + 64, px(10), px(30), px(30)));
        if (antiAlias) {
            assertNotEquals(RED, at(20, 20));
            assertNotEquals(WHITE, at(20, 20));
        }
        assertEquals(RED, at(21, 20));
        assertEquals(WHITE, at(19, 20));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void expandBoundsCoversTheStroke(boolean antiAlias) {
        begin(antiAlias).setStrokeColor(new TinyColor(BLUE));
        TinyRect r = painter.expandBounds(new TinyMatrix(), px(10), new TinyRect(px(20), px(50), px(80), px(50)));
        // A 10-wide stroke needs 15 to 85 by 45 to 55; the box returned in whole pixels adds one
        // more pixel on the low sides and two on the high ones.
        assertEquals(14, r.xmin);
        assertEquals(44, r.ymin);
        assertEquals(87, r.xmax);
        assertEquals(57, r.ymax);
        painter.setPathBounds(r);
        painter.setStrokeWidth(px(10));
        painter.renderPath(TinyPath.lineToPath(px(20), px(50), px(80), px(50)));
        assertEquals(BLUE, at(50, 46));
        painter.release();
    }
}
