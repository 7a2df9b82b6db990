/*
 * Checks how the player answers pointer presses and releases, links, focus moves, and the root
 * element's listener and clock calls. LINKS holds two links and a target rect at x 10 to 40, y 60
 * to 90. The first link points to an outside address. The second points to #grow, which can widen
 * the target from 30 to 80. Each test plays the queued steps with playUntil before it reads pixels
 * or the url the player recorded.
 */
package com.dalnevex.svg;

import static com.dalnevex.svg.TestPlayer.BLUE;
import static com.dalnevex.svg.TestPlayer.LIME;
import static com.dalnevex.svg.TestPlayer.RED;
import static com.dalnevex.svg.TestPlayer.WHITE;
import static com.dalnevex.svg.TestPlayer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.events.EventListener;

/** Pointer, links, focus and the root element's events and clock. */
class InteractionTest {
    static final String LINKS = "<a xlink:href='http://example.com/one'><rect x='10' y='10' width='30' height='30' fill='red'/></a>"
            + "<a xlink:href='#grow'><rect x='60' y='10' width='30' height='30' fill='red'/></a>"
            + "<rect id='target' x='10' y='60' width='30' height='30' fill='red'>"
            + "<animate id='grow' attributeName='width' from='30' to='80' begin='indefinite' dur='1s' fill='freeze'/></rect>";

    /** Presses and plays the press and, when it begins an animation, a step and a repaint. */
    static void press(TestPlayer p, int x, int y, boolean begins) throws Exception {
        p.pointerPressed(x, y);
        p.playUntil(4);
        if (begins) {
            p.playUntil(2);
            p.playUntil(19);
        }
    }

    @Test
    void pointerFollowsLinksAndBeginsLocalAnimations() throws Exception {
        TestPlayer p = body(LINKS);
        // (50, 50) lies between the three rects, so no link is followed and the target keeps width
        // 30, ending at x 40.
        press(p, 50, 50, false);
        assertNull(p.url);
        assertEquals(WHITE, p.at(60, 70));
        press(p, 20, 20, false);
        // An outside href is not opened; the player records it in url.
        assertEquals("http://example.com/one", p.url);
        // The #grow link begins the animation instead. In the later frame, the width has grown
        // past 50, so the target reaches (60, 70).
        press(p, 70, 20, true);
        p.frameAt(250);
        assertEquals(RED, p.at(60, 70));

        p.url = null;
        // Only a press follows links: a release on the same link leaves url null.
        p.pointerReleased(20, 20);
        p.playUntil(14);
        assertNull(p.url);
    }

    @Test
    void clickValuesBeginAndEndAnimations() throws Exception {
        TestPlayer p = body("<rect id='btn' width='20' height='20' fill='blue'/>"
                + "<rect x='30' width='20' height='20' fill='red'><set attributeName='fill' to='lime' begin='btn.click'/></rect>"
                + "<rect x='60' width='20' height='20' fill='red'><set attributeName='fill' to='lime' end='btn.click'/></rect>");
        assertEquals(RED, p.at(40, 10));
        // The set with only an end is active from the start, so it shows lime before any click.
        assertEquals(LIME, p.at(70, 10));
        p.pointerPressed(10, 10);
        p.playUntil(3);
        p.playUntil(2);
        p.playUntil(19);
        // One press on btn begins the first set and ends the second, so their colours swap.
        assertEquals(LIME, p.at(40, 10));
        assertEquals(RED, p.at(70, 10));
    }

    @Test
    void focusOutlinesTheLinksInTurn() throws Exception {
        TestPlayer p = body(LINKS);
        p.start();
        // The start steps and the loop drain every queued step, so the focus calls below begin
        // from an idle player.
        p.playUntil(9);
        while (!p.idle()) p.play();
        p.showFocus();
        p.playUntil(19);
        // The focus outline is drawn in blue along the focused link's edge, here the first link,
        // which starts at x 10.
        assertEquals(BLUE, p.at(11, 25));
        assertEquals(RED, p.at(61, 25));
        p.nextFocus();
        p.playUntil(19);
        assertEquals(RED, p.at(11, 25));
        assertEquals(BLUE, p.at(61, 25));
        p.nextFocus();
        // The third nextFocus queues no work. The focusPressed below still begins #grow, so focus
        // has stayed on the second link.
        assertTrue(p.idle());
        p.focusPressed();
        p.playUntil(2);
        p.playUntil(19);
        p.frameAt(250);
        assertEquals(RED, p.at(60, 70));
        p.prevFocus();
        p.playUntil(19);
        assertEquals(BLUE, p.at(11, 25));
        p.focusPressed();
        // Pressing the first link by focus records its href, as a pointer press does.
        assertEquals("http://example.com/one", p.url);
        p.hideFocus();
        p.playUntil(19);
        assertEquals(RED, p.at(11, 25));
        // Without the outline, (11, 25) shows the link's red fill again, and (9, 25), just outside
        // the rect, is white.
        assertEquals(WHITE, p.at(9, 25));
    }

    @Test
    void rootListenersAndClock() throws Exception {
        TestPlayer p = body("");
        ASVGSVGElem root = p.root();
        List<Integer> seen = new ArrayList<>();
        EventListener listener = e -> seen.add(((SVGEvent) e).id);
        // The listener records each event's id; an empty type string, as used here, still delivers
        // the focus-in event.
        root.addEventListener("", listener, false);
        assertTrue(root.dispatchEvent(new SVGEvent(SVGEvent.EVENT_FOCUSIN, null)));
        root.removeEventListener("", listener, false);
        // After removeEventListener, the focus-out event is not recorded.
        root.dispatchEvent(new SVGEvent(SVGEvent.EVENT_FOCUSOUT, null));
        assertEquals(List.of(SVGEvent.EVENT_FOCUSIN), seen);
        // The copy takes the listener added to it, and its dispatch is recorded.
        ASVGSVGElem copy = (ASVGSVGElem) root.copyNode();
        copy.addEventListener("", listener, false);
        copy.dispatchEvent(new SVGEvent(SVGEvent.EVENT_FOCUSOUT, null));
        assertEquals(List.of(SVGEvent.EVENT_FOCUSIN, SVGEvent.EVENT_FOCUSOUT), seen);

        root.setCurrentTime(1000);
        int first = root.getCurrentTime();
        root.setCurrentTime(1250);
        // The clock is checked by the difference of two readings, within 2, rather than against
        // the value set.
        assertEquals(250, root.getCurrentTime() - first, 2);
        root.pauseAnimations();
        assertTrue(root.animationsPaused());
        root.resumeAnimations();
        // Pausing and then resuming keeps the clock at the last time set, within 2.
        assertEquals(first + 250, root.getCurrentTime(), 2);
    }
}
