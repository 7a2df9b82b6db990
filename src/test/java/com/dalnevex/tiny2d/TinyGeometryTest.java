/*
 * Checks the fixed-point geometry types on hand-traced cases. Coordinates carry 8 fraction bits,
 * so 256 is one unit, and scale factors carry 16, so 0x20000 is two. The helpers build matrices
 * from an identity and map one point at a time. Further cases cover path building, flattening and
 * ovals, and rectangle union, intersection and containment.
 */
package com.dalnevex.tiny2d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The fixed-point rules the painter and the SVG code rest on. */
class TinyGeometryTest {

    static TinyMatrix translate(int x, int y) {
        TinyMatrix m = new TinyMatrix();
        m.translate(x, y);
        return m;
    }

    static TinyMatrix scale(int s) {
        TinyMatrix m = new TinyMatrix();
        m.scale(s, s);
        return m;
    }

    static TinyPoint map(TinyMatrix m, int x, int y) {
        TinyPoint p = new TinyPoint(x, y);
        m.transform(p);
        return p;
    }

    @Test
    void concatenateAppliesThisFirstAndPreConcatenateTheArgument() {
        TinyMatrix m = translate(256, 0);
        // This matrix applies first: (0, 0) moves to 256, then doubles to 512.
        m.concatenate(scale(0x20000));
        assertEquals(512, map(m, 0, 0).x);

        TinyMatrix n = translate(256, 0);
        // The scale applies first: 256 doubles to 512, then moves to 768.
        n.preConcatenate(scale(0x20000));
        assertEquals(256, map(n, 0, 0).x);
        assertEquals(768, map(n, 256, 0).x);
    }

    @Test
    void inverseUndoesTheTransform() {
        TinyMatrix m = scale(0x30000);
        m.translate(2560, -1280);
        TinyPoint p = map(m, 1000, 2000);
        TinyPoint back = map(m.inverse(), p.x, p.y);
        assertEquals(1000, back.x, 1);
        assertEquals(2000, back.y, 1);
    }

    @Test
    void transformToDevRoundsToWholePixels() {
        TinyMatrix m = scale(0x20000);
        TinyPoint out = new TinyPoint();
        // Doubled, 320 and 200 are 2.5 and about 1.56 pixels, which round to 3 and 2.
        m.transformToDev(new TinyPoint(320, 200), out);
        assertEquals(3, out.x);
        assertEquals(2, out.y);

        // Doubled, the corners are pixels 1, 0, 10 and 5; the minimums come out as they are, and
        // each maximum comes out one higher.
        TinyRect r = m.transformToDev(new TinyRect(128, 0, 1280, 640));
        assertEquals(1, r.xmin);
        assertEquals(11, r.xmax);
        assertEquals(0, r.ymin);
        assertEquals(6, r.ymax);
        assertEquals(0x20000, scale(0x20000).transformLength(0x10000));
    }

    @Test
    void pathBuildingAndClose() {
        TinyPath p = new TinyPath(1);
        p.moveTo(10, 20);
        p.lineTo(30, 20);
        p.curveTo(40, 30, 50, 20);
        p.curveToCubic(60, 0, 70, 0, 80, 20);
        p.closePath();
        assertEquals(8, p.numPoints());
        // The types are 1 for move, 2 for line, 3 per quadratic point, 4 per cubic point and 5 for
        // close; closing makes the subpath's start the current point again.
        assertEquals("12334445", types(p));
        assertEquals(10, p.getCurrentPoint().x);
        assertEquals(20, p.getCurrentPoint().y);

        TinyPath copy = new TinyPath(p);
        p.lineTo(0, 0);
        assertEquals(8, copy.numPoints());

        TinyPath flat = TinyPath.pathToPoints(copy);
        // The move, the line and the close stay one point each, and each curve becomes 16 points,
        // with the cubic ending at x 80 just before the close.
        assertEquals(1 + 1 + 16 + 16 + 1, flat.numPoints());
        assertEquals(80, flat.xcoords[flat.numPoints() - 2]);
    }

    static String types(TinyPath p) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < p.numPoints(); i++) sb.append(p.types[i]);
        return sb.toString();
    }

    @Test
    void ovalToPathTouchesItsBox() {
        TinyPath p = TinyPath.ovalToPath(0, 0, 200, 100);
        assertEquals("1444444444444" + "5", types(p));
        // Four cubic quarters run from the right middle (200, 50) through (100, 100), then x 0,
        // then y 0.
        assertEquals(200, p.xcoords[0]);
        assertEquals(50, p.ycoords[0]);
        assertEquals(100, p.xcoords[3]);
        assertEquals(100, p.ycoords[3]);
        assertEquals(0, p.xcoords[6]);
        assertEquals(0, p.ycoords[9]);
    }

    @Test
    void rectUnionSkipsEmptyAndIntersectionClips() {
        TinyRect r = new TinyRect();
        r.union(new TinyRect(10, 10, 20, 20));
        assertEquals(10, r.xmin);
        // Zero width makes this rectangle empty, so the union skips it.
        r.union(new TinyRect(5, 15, 5, 30));
        assertEquals(10, r.xmin);
        r.union(new TinyRect(0, 15, 12, 30));
        assertEquals(0, r.xmin);
        assertEquals(30, r.ymax);

        TinyRect i = r.intersection(new TinyRect(5, -5, 8, 12));
        assertEquals(5, i.xmin);
        assertEquals(10, i.ymin);
        assertEquals(8, i.xmax);
        assertEquals(12, i.ymax);
        assertTrue(r.intersection(new TinyRect(40, 40, 50, 50)).isEmpty());
        // The two rectangles meet only at the corner (20, 10), and contains() takes the minimum
        // edges but not the maximum ones.
        assertFalse(r.intersects(new TinyRect(20, 0, 30, 10)));
        assertTrue(r.contains(new TinyPoint(0, 10)));
        assertFalse(r.contains(new TinyPoint(20, 10)));
    }
}
