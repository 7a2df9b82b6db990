/*
 * Checks text drawn with fonts declared inside the document. Each case builds a 100 x 100 document
 * with TestPlayer.body, then reads either rendered pixels or the text element's bounds, which
 * box() reduces to whole user units. A glyph scales by font-size over units-per-em, and glyph y
 * grows upwards from the baseline.
 */
package com.dalnevex.svg;

import static com.dalnevex.svg.TestPlayer.BLACK;
import static com.dalnevex.svg.TestPlayer.BLUE;
import static com.dalnevex.svg.TestPlayer.RED;
import static com.dalnevex.svg.TestPlayer.WHITE;
import static com.dalnevex.svg.TestPlayer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnevex.svg.raster.SVGTextElem;
import com.dalnevex.tiny2d.TinyRect;

import org.junit.jupiter.api.Test;

/**
 * Text drawn with SVG fonts. Font "Blocks" has 1000 units to the em: A is a full square, B a
 * triangle half an em wide, space half an em with no outline, and the missing glyph a square of
 * half an em in the middle of a full advance.
 */
class TextTest {
    static final String BLOCKS = "<font horiz-adv-x='1000'><font-face font-family='Blocks' units-per-em='1000'/>"
            + "<missing-glyph d='M250 250 H750 V750 H250 Z'/>"
            + "<glyph unicode='A' d='M0 0 H1000 V1000 H0 Z'/>"
            + "<glyph unicode='B' horiz-adv-x='500' d='M0 0 L500 0 L250 1000 Z'/>"
            + "<glyph unicode=' ' horiz-adv-x='500'/></font>";
    static final String WIDE = "<font><font-face font-family='Wide' units-per-em='100'/>"
            + "<glyph unicode='A' horiz-adv-x='200' d='M0 0 H200 V100 H0 Z'/></font>";

    static SVGTextElem text(String fonts, String attributes, String chars) throws Exception {
        TestPlayer p = body("<defs>" + fonts + "</defs><text id='t' x='50' y='50' font-size='10' "
                + attributes + ">" + chars + "</text>");
        return (SVGTextElem) p.getSVGDocument().getNodeById("t");
    }

    /** The text's box in whole user units: xmin, ymin, xmax, ymax. */
    static String box(SVGTextElem t) {
        TinyRect r = t.getBounds();
        // Shifting by 8 drops the fraction and floors, so an edge at 52.5 reads 52.
        return (r.xmin >> 8) + "," + (r.ymin >> 8) + "," + (r.xmax >> 8) + "," + (r.ymax >> 8);
    }

    @Test
    void textDrawsTheFontsGlyphs() throws Exception {
        TestPlayer p = body("<defs>" + BLOCKS + "</defs>"
                + "<text x='10' y='30' font-family='Blocks' font-size='20' fill='red'>AB</text>"
                + "<text x='50' y='80' font-family='Blocks' font-size='10' text-anchor='middle' fill='blue'>AxA</text>");
        assertEquals(RED, p.at(20, 20));
        assertEquals(WHITE, p.at(20, 35));
        // B spans x 30 to 40 on the baseline with its apex at (35, 10); at y 13 it is only about
        // 1.5 wide, so x 38 misses it.
        assertEquals(RED, p.at(35, 25));
        assertEquals(WHITE, p.at(38, 13));
        // The x has no glyph, so the missing glyph takes a full advance and AxA is 30 wide; middle
        // anchoring starts it at 35, and at y 75 the fills are 35 to 45, 47.5 to 52.5 and 55 to
        // 65.
        assertEquals(BLUE, p.at(37, 75));
        assertEquals(WHITE, p.at(46, 75));
        assertEquals(BLUE, p.at(50, 75));
        assertEquals(WHITE, p.at(54, 75));
        assertEquals(BLUE, p.at(62, 75));
        assertEquals(WHITE, p.at(67, 75));
    }

    @Test
    void whiteSpaceCollapsesUnlessPreserved() throws Exception {
        assertEquals("50,40,75,50", box(text(BLOCKS, "", "\n  A \t\n  A ")));
        // Preserved, the two leading spaces move the first A to 60, and the three inner ones put
        // the second A at 85.
        assertEquals("60,40,95,50", box(text(BLOCKS, "xml:space='preserve'", "  A   A ")));
    }

    @Test
    void anchorsShiftByTheAdvance() throws Exception {
        assertEquals("50,40,70,50", box(text(BLOCKS, "", "AA")));
        assertEquals("40,40,60,50", box(text(BLOCKS, "text-anchor='middle'", "AA")));
        assertEquals("30,40,50,50", box(text(BLOCKS, "text-anchor='end'", "AA")));
        // A and B advance 10 + 5, so the run starts 15 before x 50.
        assertEquals("35,40,50,50", box(text(BLOCKS, "text-anchor='end'", "AB")));
    }

    @Test
    void fontLookupByFamilyElseTheFirst() throws Exception {
        assertEquals("50,40,70,50", box(text(BLOCKS + WIDE, "font-family='Wide'", "A")));
        // Serif is not declared, so the first font, Blocks, serves; on the next line, with no
        // family given, Wide is used the same way.
        assertEquals("50,40,60,50", box(text(BLOCKS + WIDE, "font-family='Serif'", "A")));
        assertEquals("50,40,70,50", box(text(WIDE + BLOCKS, "", "A")));
        SVGTextElem none = text("", "", "A");
        assertTrue(none.getBounds().isEmpty());
    }

    @Test
    void missingGlyphStandsForUnknownCharacters() throws Exception {
        // The question mark's square fills 52.5 to 57.5 within a 10-unit advance, so the A follows
        // at 60.
        assertEquals("52,40,70,50", box(text(BLOCKS, "", "?A")));
        TestPlayer p = body("<defs>" + BLOCKS + "</defs><text x='10' y='50' font-size='40'>#</text>");
        assertEquals(BLACK, p.at(30, 30));
        assertEquals(WHITE, p.at(15, 30));
    }
}
