/*
 * Checks the attribute parsers by passing strings to the player's parseAttribute and comparing the
 * typed results. The caller is an unattached rect, or the root element when lengths depend on it.
 * The points and map helpers turn path and transform results back into whole user units, because
 * coordinates are held as fixed point with eight fraction bits. The numbers test calls SVGNumber's
 * static parsers directly and reads its static error flag after them.
 */
package com.dalnevex.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalnevex.svg.raster.SVGNode;
import com.dalnevex.svg.raster.SVGNumber;
import com.dalnevex.svg.raster.SVGTransform;
import com.dalnevex.tiny2d.TinyColor;
import com.dalnevex.tiny2d.TinyMatrix;
import com.dalnevex.tiny2d.TinyPath;
import com.dalnevex.tiny2d.TinyPoint;

import org.junit.jupiter.api.Test;

/** The attribute parsers, through SVGRaster.parseAttribute as a DOM caller uses them. */
class ParserRulesTest {
    /**
     * Root percentages resolve against this 200 by 100 size.
     */
    final TestPlayer player = new TestPlayer(200, 100);
    final SVGNode rect = player.getSVGDocument().createElement("rect");

    Object parse(String name, String value) {
        return player.parseAttribute(rect, name, value);
    }

    /** Points as "type:x,y" in whole user units. */
    String points(String d) {
        TinyPath p = (TinyPath) parse("d", d);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.numPoints(); i++) {
            sb.append(i == 0 ? "" : " ").append(p.types[i]).append(':')
                    .append(p.xcoords[i] / 256.0).append(',').append(p.ycoords[i] / 256.0);
        }
        // Dividing by 256.0 undoes the eight fraction bits, and removing ".0" prints whole values
        // bare, so 2560 prints as "10".
        return sb.toString().replace(".0", "");
    }

    @Test
    void pathData() {
        // The types are 1 for a move, 2 for a line, 3 for each quadratic point, 4 for each cubic
        // point and 5 for a close. Extra pairs after M become lines.
        assertEquals("1:0,0 2:10,0 2:10,10", points("M0 0 10 0 10 10"));
        // z closes to the subpath start (10, 10), and the relative l after it starts there, giving
        // (10, 20).
        assertEquals("1:10,10 2:15,10 2:15,15 5:10,10 2:10,20", points("m10 10 l5 0 0 5 z l0 10"));
        assertEquals("1:0,0 2:10,0 2:10,5 2:5,5 2:5,-5", points("M0,0H10V5h-5v-10"));
        // S reflects the last control (20, 10) through the end (30, 0), giving (40, -10).
        assertEquals("1:0,0 4:10,10 4:20,10 4:30,0 4:40,-10 4:50,-10 4:60,0",
                points("M0 0 C 10 10 20 10 30 0 S 50 -10 60 0"));
        // Relative s reflects (20, 10) through (20, 0), giving (20, -10), then adds its own pairs
        // to (20, 0).
        assertEquals("1:0,0 4:0,10 4:20,10 4:20,0 4:20,-10 4:40,-10 4:40,0",
                points("M0 0 c0 10 20 10 20 0 s20 -10 20 0"));
        // T reflects (10, 10) through (20, 0), giving (30, -10). Then t reflects that through (40,
        // 0), giving (50, 10).
        assertEquals("1:0,0 3:10,10 3:20,0 3:30,-10 3:40,0 3:50,10 3:60,0",
                points("M0 0 Q 10 10 20 0 T 40 0 t20 0"));
        // A minus sign or a leading dot starts a new number without any separator.
        assertEquals("1:1.5,-2 2:2.5,-1.5", points("M1.5-2l1,.5"));
        assertEquals("1:0,0 2:1,0 2:1,1 2:0,1 5:0,0", points("M0 0 L10 x 20"));
    }

    TinyMatrix matrix(String transform) {
        return ((SVGTransform) parse("transform", transform)).matrix;
    }

    static TinyPoint map(TinyMatrix m, int x, int y) {
        // Shifting by 8 gives fixed point input, and dividing by 256 and rounding returns whole
        // units.
        TinyPoint p = new TinyPoint(x << 8, y << 8);
        m.transform(p);
        p.x = Math.round(p.x / 256f);
        p.y = Math.round(p.y / 256f);
        return p;
    }

    @Test
    void transformLists() {
        // The list applies to the point right to left: (1, 1) scales to (2, 2), then moves by (10,
        // 20) to (12, 22).
        TinyPoint p = map(matrix("translate(10,20) scale(2)"), 1, 1);
        assertEquals(12, p.x);
        assertEquals(22, p.y);
        // A comma may part transforms and a space may part arguments. Here (1, 1) moves to (11,
        // 21) and then doubles to (22, 42).
        p = map(matrix("scale(2) , translate(10 20)"), 1, 1);
        assertEquals(22, p.x);
        assertEquals(42, p.y);
        p = map(matrix("rotate(90 10 10)"), 20, 10);
        assertEquals(10, p.x);
        assertEquals(20, p.y);
        // skewX(45) first takes (2, 1) to (3, 1). The matrix then gives x = -1 + 5 = 4 and y = 3 +
        // 6 = 9.
        p = map(matrix("matrix(0 1 -1 0 5 6) skewX(45)"), 2, 1);
        assertEquals(4, p.x);
        assertEquals(9, p.y);
        // Matrix entries carry sixteen fraction bits, so tan 45 degrees, which is 1, reads as
        // 0x10000 within 1.
        assertEquals(0x10000, matrix("skewY(45)").b, 1);
        // A misspelt entry is dropped and the valid one kept, so only translate(3) applies.
        p = map(matrix("trnslate(50) translate(3)"), 0, 0);
        assertEquals(3, p.x);
        // A bad argument drops the whole list: (1, 1) stays where it was, not even moved by
        // translate(10).
        p = map(matrix("translate(10) scale(x)"), 1, 1);
        assertEquals(1, p.x);
        assertEquals(1, p.y);
    }

    @Test
    void colours() {
        // Short hex doubles each digit, and every colour comes back opaque with 0xff in the top
        // byte.
        assertEquals(0xffff0000, ((TinyColor) parse("fill", "#f00")).value);
        assertEquals(0xff00ff80, ((TinyColor) parse("stroke", "#00ff80")).value);
        assertEquals(0xff0a141e, ((TinyColor) parse("fill", "rgb(10, 20,30)")).value);
        // Percentages scale 255 and drop the fraction: 50% is 127.5, which is kept as 0x7f.
        assertEquals(0xffff7f00, ((TinyColor) parse("fill", "rgb(100%,50%,0%)")).value);
        assertEquals(0xff000080, ((TinyColor) parse("color", "navy")).value);
        assertSame(TinyColor.NONE, parse("fill", "none"));
        assertSame(TinyColor.CURRENT, parse("stroke", "currentColor"));
        // The name orange gives the INHERIT marker rather than a colour, unlike navy above.
        assertSame(TinyColor.INHERIT, parse("fill", "orange"));
    }

    @Test
    void rootLengthsAndPlainLengths() {
        SVGNode root = player.getSVGDocument().getRootElement();
        // Root lengths are whole pixels at 90 per inch, rounded. 10mm is 10 / 25.4 * 90 ≈ 35.4,
        // giving 35, and 2cm ≈ 70.9, giving 71.
        assertEquals(35, ((SVGNumber) player.parseAttribute(root, "width", "10mm")).val);
        assertEquals(71, ((SVGNumber) player.parseAttribute(root, "width", "2cm")).val);
        assertEquals(90, ((SVGNumber) player.parseAttribute(root, "height", "1in")).val);
        // A point is 1/72 inch and a pica is twelve points, so both give 90 * 12 / 72 = 15.
        assertEquals(15, ((SVGNumber) player.parseAttribute(root, "width", "12pt")).val);
        assertEquals(15, ((SVGNumber) player.parseAttribute(root, "width", "1pc")).val);
        assertEquals(100, ((SVGNumber) player.parseAttribute(root, "width", "50%")).val, 2);
        assertEquals(50, ((SVGNumber) player.parseAttribute(root, "height", "50%")).val, 2);
        // Lengths on other elements stay fixed point, so 10 and 10px both read as 10 << 8 = 2560.
        assertEquals(2560, ((SVGNumber) parse("width", "10")).val);
        assertEquals(2560, ((SVGNumber) parse("x", "10px")).val);
    }

    @Test
    void numbers() {
        // parseFix takes the array with start and end offsets and returns eight fraction bits: 1.5
        // * 256 = 384 and -2.25 * 256 = -576.
        assertEquals(384, SVGNumber.parseFix("1.5".toCharArray(), 0, 3));
        assertEquals(-576, SVGNumber.parseFix("-2.25".toCharArray(), 0, 5));
        assertEquals(128, SVGNumber.parseFix(".5".toCharArray(), 0, 2));
        assertEquals(2560, SVGNumber.parseFix("1e1".toCharArray(), 0, 3));
        assertEquals(0, SVGNumber.error);
        // Trailing text ends the number and sets error to 1, yet the value read so far is
        // returned.
        assertEquals(2560, SVGNumber.parseFix("10px".toCharArray(), 0, 4));
        assertEquals(1, SVGNumber.error);
        assertEquals(0, SVGNumber.parseFix("x".toCharArray(), 0, 1));
        assertEquals(1, SVGNumber.error);
        // parseDoubleFix returns sixteen fraction bits: 4 gives 4 << 16 = 262144, and 0.5 gives
        // 0x8000.
        assertEquals(262144, SVGNumber.parseDoubleFix("4".toCharArray(), 0, 1));
        assertEquals(0x8000, SVGNumber.parseDoubleFix("0.5".toCharArray(), 0, 3));
        // Starting at offset 1 skips the '#'; the last argument is the radix.
        assertEquals(255, SVGNumber.parseInt("#ff".toCharArray(), 1, 3, 16));
        assertEquals(-42, SVGNumber.parseInt("-42".toCharArray(), 0, 3, 10));
        // error is 0 again after the good calls, so a later good parse clears an earlier failure.
        assertEquals(0, SVGNumber.error);
        SVGNumber.parseInt("4.5".toCharArray(), 0, 3, 10);
        assertEquals(1, SVGNumber.error);
    }
}
