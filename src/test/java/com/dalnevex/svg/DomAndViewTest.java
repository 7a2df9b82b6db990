/*
 * Edits a played document through its DOM and moves its view, then checks pixels of the next
 * image. Each test builds a TestPlayer, makes its change, and plays the queued work with repaint
 * or playUntil. It then reads colours with at. The view tests share SQUARE, which is red over x
 * and y 40 to 60.
 */
package com.dalnevex.svg;

import static com.dalnevex.svg.TestPlayer.BLUE;
import static com.dalnevex.svg.TestPlayer.LIME;
import static com.dalnevex.svg.TestPlayer.RED;
import static com.dalnevex.svg.TestPlayer.WHITE;
import static com.dalnevex.svg.TestPlayer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnevex.svg.raster.SVGDocument;
import com.dalnevex.svg.raster.SVGNode;
import com.dalnevex.svg.raster.SVGNumber;
import com.dalnevex.tiny2d.TinyColor;

import org.junit.jupiter.api.Test;

/** DOM calls on a played document, and the view calls, each seen in the next image. */
class DomAndViewTest {

    @Test
    void domChangesShowAfterARepaint() throws Exception {
        TestPlayer p = body("<rect id='r' width='20' height='20' fill='red'/>");
        SVGDocument doc = p.getSVGDocument();
        SVGNode r = doc.getNodeById("r");
        assertEquals("r", r.getAttribute("id"));
        // Lengths read back as fixed point with eight fraction bits, so width 20 reads as 20 << 8
        // = 5120.
        assertEquals(20 << 8, ((SVGNumber) r.getAttribute("width")).val);
        assertEquals(RED, ((TinyColor) r.getAttribute("fill")).value);

        // parseAttribute turns markup text into the typed value that setAttribute stores, the same
        // kinds getAttribute returned above.
        r.setAttribute("fill", p.parseAttribute(r, "fill", "blue"));
        SVGNode c = doc.createElement("circle");
        c.setAttribute("cx", p.parseAttribute(c, "cx", "70"));
        c.setAttribute("cy", p.parseAttribute(c, "cy", "70"));
        c.setAttribute("r", p.parseAttribute(c, "r", "10"));
        c.setAttribute("fill", p.parseAttribute(c, "fill", "lime"));
        doc.getRootElement().addChild(c, -1);
        // The edits are checked in the image that invalidate followed by repaint produces.
        p.invalidate();
        p.repaint();
        assertEquals(BLUE, p.at(10, 10));
        assertEquals(LIME, p.at(70, 70));

        // Child 0 is the red rect, so removing it bares white at (10, 10) while the added circle
        // stays.
        doc.getRootElement().removeChild(0);
        p.invalidate();
        p.repaint();
        assertEquals(WHITE, p.at(10, 10));
        assertEquals(LIME, p.at(70, 70));
    }

    static final String SQUARE = "<rect x='40' y='40' width='20' height='20' fill='red'/>";

    @Test
    void zoomInAndOutAboutTheCentre() throws Exception {
        TestPlayer p = body(SQUARE);
        assertTrue(p.zoomIn());
        p.playUntil(20);
        // The square's left edge moves out from 40 to between 28 and 32.
        assertEquals(RED, p.at(32, 50));
        assertEquals(WHITE, p.at(28, 50));
        assertTrue(p.zoomOut());
        p.playUntil(20);
        // Zooming out restores the first scale: x 32 is white again and 42 is red.
        assertEquals(WHITE, p.at(32, 50));
        assertEquals(RED, p.at(42, 50));
        // From the first scale, five steps succeed and the sixth returns false, so zooming in is
        // capped; zooming out from the cap still works.
        for (int i = 0; i < 5; i++) assertTrue(p.zoomIn());
        assertFalse(p.zoomIn());
        assertTrue(p.zoomOut());
    }

    @Test
    void panDragAndOrigView() throws Exception {
        TestPlayer p = body(SQUARE);
        assertTrue(p.pan(10, 0));
        p.playUntil(17);
        // The square now covers x 32 but not 55, so the content has moved left by at least 8.
        assertEquals(RED, p.at(32, 50));
        assertEquals(WHITE, p.at(55, 50));
        p.pointerDragged(0, 10);
        p.playUntil(17);
        // A drag of (0, 10) moves the content up the same way: (32, 32) turns red and (32, 55)
        // white.
        assertEquals(RED, p.at(32, 32));
        assertEquals(WHITE, p.at(32, 55));
        p.origView();
        p.playUntil(19);
        // origView zeroes the view offset, and the square is drawn at 40 to 60 again.
        assertEquals(0, p.view.x);
        assertEquals(0, p.view.y);
        assertEquals(RED, p.at(55, 55));
        assertEquals(WHITE, p.at(32, 32));
    }

    @Test
    void zoomAndPanDisabled() throws Exception {
        TestPlayer p = TestPlayer.load("<svg zoomAndPan='disable'>" + SQUARE + "</svg>", 100, 100);
        // With zoomAndPan='disable', each view call returns false and a drag queues no work, so
        // the player stays idle.
        assertFalse(p.zoomIn());
        assertFalse(p.zoomOut());
        assertFalse(p.pan(5, 5));
        p.pointerDragged(5, 5);
        assertTrue(p.idle());
    }
}
