/*
 * Each test builds its own TestPlayer from an SVG body fragment, moves the timeline to chosen
 * ticks, and checks rendered pixels, animated values or an element's transform matrix. Times are
 * ticks, so a fraction f of a dur of n seconds falls at tick 250·n·f. Animated numbers are 8.8, as
 * the /256 conversions show, and matrices follow TinyMatrix: a to d are 16.16 and tx, ty are 8.8.
 * The value and number helpers move the root clock themselves, so their calls within one test
 * depend on the order they run in.
 */
package com.dalnevex.svg;

import static com.dalnevex.svg.TestPlayer.BLUE;
import static com.dalnevex.svg.TestPlayer.LIME;
import static com.dalnevex.svg.TestPlayer.RED;
import static com.dalnevex.svg.TestPlayer.WHITE;
import static com.dalnevex.svg.TestPlayer.body;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnevex.svg.raster.SVGGraphic;
import com.dalnevex.svg.raster.SVGNumber;
import com.dalnevex.tiny2d.TinyColor;
import com.dalnevex.tiny2d.TinyMatrix;

import org.junit.jupiter.api.Test;

/**
 * Animations on the player's timeline, which the tests set with ASVGSVGElem.setCurrentTime.
 * Times are in ticks of 4 ms: 250 is one second.
 */
class AnimationTest {

    /**
     * The cast fails with ClassCastException if the id names an element that is not an SVGGraphic.
     */
    static SVGGraphic node(TestPlayer p, String id) {
        return (SVGGraphic) p.getSVGDocument().getNodeById(id);
    }

    /**
     * tx is 8.8, so 20 << 8 reads as 20 units; a 16.16 entry of 0x10000 reads as 1.
     */
    static TinyMatrix matrix(TestPlayer p, String id) {
        return node(p, id).transform.matrix;
    }

    /** An animation's value at the given tick, in whole units for numbers. */
    static Object value(TestPlayer p, String id, int ticks) {
        // Setting zero and reading the time back gives any fixed offset the root adds; negating it
        // makes the next call land exactly `ticks` after zero. For example, a read of 3 gives
        // start -3, and setting -3 + 375 then reads back as 375.
        p.root().setCurrentTime(0);
        long start = -p.root().getCurrentTime();
        p.root().setCurrentTime(start + ticks);
        // A null result is what the tests expect before an animation begins and after it ends
        // without freeze.
        return ((SVGAnimationElem) p.getSVGDocument().getNodeById(id)).animatedValue();
    }

    static int number(TestPlayer p, String id, int ticks) {
        Object v = value(p, id, ticks);
        // MIN_VALUE stands for null, so an expected number fails the assertion instead of raising
        // a NullPointerException; an 8.8 value of 6400 gives 25.
        return v == null ? Integer.MIN_VALUE : Math.round(((SVGNumber) v).val / 256f);
    }

    /**
     * At tick 250 (one second of each 2 s animation), x has gone from 0 to 40, the width values
     * 10;90;10 are at 90, the path and polygon edges are at 50, and the by='40' rect is at 60.
     * Each probed pixel falls inside or just outside those edges.
     */
    @Test
    void animateAndSetAttributes() throws Exception {
        TestPlayer p = body("<rect x='0' y='0' width='10' height='10' fill='red'>"
                + "<animate attributeName='x' from='0' to='80' dur='2s'/></rect>"
                + "<rect id='w' y='20' width='10' height='10' fill='blue'/>"
                + "<animate xlink:href='#w' attributeName='width' values='10;90;10' dur='2s'/>"
                + "<path d='M0 40 H10 V50 H0 Z' fill='lime'><animate attributeName='d' to='M0 40 H90 V50 H0 Z' dur='2s'/></path>"
                + "<polygon points='0,60 10,60 10,70' fill='red'><animate attributeName='points' from='0,60 10,60 10,70' to='0,60 90,60 90,70' dur='2s'/></polygon>"
                + "<rect y='80' width='10' height='10' fill='blue' visibility='hidden'><set attributeName='visibility' to='visible' begin='0.5s'/></rect>"
                + "<rect x='20' y='80' width='10' height='10' fill='blue'><set attributeName='display' to='none' begin='0.5s'/></rect>"
                + "<rect x='40' y='80' width='10' height='10' fill='red'><animate attributeName='x' from='40' by='40' dur='2s'/></rect>");
        // Before the first frame the set elements have not begun, so the hidden rect shows white
        // and the other is still drawn.
        assertEquals(WHITE, p.at(5, 85));
        assertEquals(BLUE, p.at(25, 85));
        p.frameAt(250);
        assertEquals(RED, p.at(45, 5));
        assertEquals(WHITE, p.at(35, 5));
        assertEquals(BLUE, p.at(85, 25));
        assertEquals(LIME, p.at(45, 45));
        assertEquals(WHITE, p.at(55, 45));
        assertEquals(RED, p.at(48, 62));
        assertEquals(BLUE, p.at(5, 85));
        assertEquals(WHITE, p.at(25, 85));
        assertEquals(RED, p.at(65, 85));
    }

    /**
     * Tick 125 is halfway: #000 to #f08040 gives 0x78, 0x40, 0x20 per channel, and red to blue or
     * red to lime gives 0x80 in each moving channel. The deltas allow about two steps per channel.
     */
    @Test
    void animateColorOnFillStrokeAndColor() throws Exception {
        TestPlayer p = body("<rect id='f' width='10' height='10' fill='red'>"
                + "<animateColor attributeName='fill' from='#000' to='#f08040' dur='1s'/></rect>"
                + "<rect id='s' width='10' height='10' stroke='red'>"
                + "<animateColor attributeName='stroke' from='red' to='blue' dur='1s' fill='freeze'/></rect>"
                + "<g id='c' color='red'><animateColor attributeName='color' values='red;lime' dur='1s'/></g>");
        p.frameAt(125);
        assertEquals(0xff784020, node(p, "f").fill.value, 0x20202);
        assertEquals(0xff800080, node(p, "s").stroke.value, 0x20002);
        assertEquals(0xff808000, node(p, "c").color.value, 0x20200);
        // Past the one-second end, the fill animation has no freeze and falls back to red, while
        // the frozen stroke stays blue.
        p.frameAt(300);
        assertEquals(RED, node(p, "f").fill.value);
        assertEquals(BLUE, node(p, "s").stroke.value);
    }

    @Test
    void animateTransformTypesAndAdditive() throws Exception {
        String half = " dur='1s' fill='freeze'/></rect>";
        TestPlayer p = body("<rect id='t' width='10' height='10'><animateTransform attributeName='transform' type='translate' from='0 0' to='40 20'" + half
                + "<rect id='sc' width='10' height='10'><animateTransform attributeName='transform' type='scale' from='1' to='3'" + half
                + "<rect id='r' width='10' height='10'><animateTransform attributeName='transform' type='rotate' from='0 5 5' to='180 5 5'" + half
                + "<rect id='kx' width='10' height='10'><animateTransform attributeName='transform' type='skewX' from='0' to='90'" + half
                + "<rect id='ky' width='10' height='10'><animateTransform attributeName='transform' type='skewY' from='0' to='90'" + half
                + "<rect id='sum' width='10' height='10' transform='translate(10,0)'><animateTransform attributeName='transform' type='translate' from='0' to='40' additive='sum'" + half
                + "<rect id='rep' width='10' height='10' transform='translate(10,0)'><animateTransform attributeName='transform' type='translate' from='0' to='40'" + half);
        // Halfway gives translate (20, 10), scale 2, rotate 90 about (5, 5), and skews of 45
        // degrees. Rotation sets b = sin 90 = 1 and tx = 5 - 5·cos 90 + 5·sin 90 = 10, and skew
        // puts tan 45 = 1 into c or b.
        p.frameAt(125);
        assertEquals(20 << 8, matrix(p, "t").tx, 40);
        assertEquals(10 << 8, matrix(p, "t").ty, 40);
        assertEquals(0x20000, matrix(p, "sc").a, 0x800);
        assertEquals(0x10000, matrix(p, "r").b, 0x800);
        assertEquals(10 << 8, matrix(p, "r").tx, 40);
        assertEquals(0x10000, matrix(p, "kx").c, 0x800);
        assertEquals(0x10000, matrix(p, "ky").b, 0x800);
        // additive='sum' adds the animated 20 to the base translate 10, while the default replaces
        // the base and leaves only 20.
        assertEquals(30 << 8, matrix(p, "sum").tx, 40);
        assertEquals(20 << 8, matrix(p, "rep").tx, 40);
        p.frameAt(300);
        assertEquals(40 << 8, matrix(p, "t").tx);
        assertEquals(50 << 8, matrix(p, "sum").tx);
    }

    @Test
    void animateMotion() throws Exception {
        String dot = "<rect x='-2' y='-2' width='4' height='4'";
        TestPlayer p = body("<path id='track' d='M10 90 H90' fill='none'/>"
                + dot + " id='path'><animateMotion path='M10 10 H90 V50' dur='1s'/></rect>"
                + dot + " id='values'><animateMotion values='10,30;50,30;50,70' dur='1s'/></rect>"
                + dot + " id='fromto'><animateMotion from='0,0' to='80,40' dur='1s' fill='freeze'/></rect>"
                + dot + " id='mpath'><animateMotion dur='1s' rotate='auto'><mpath xlink:href='#track'/></animateMotion></rect>"
                + dot + " id='down'><animateMotion path='M50 0 V100' dur='1s' rotate='auto-reverse'/></rect>");
        // Tick 150 is 0.6 s. The path H90 V50 is 80 + 40 long, so 0.6 · 120 = 72 along it lands on
        // (82, 10). The values polyline is 40 + 40 long, so 48 along it gives (50, 38).
        p.frameAt(150);
        TinyMatrix m = matrix(p, "path");
        assertEquals(82 << 8, m.tx, 200);
        assertEquals(10 << 8, m.ty, 200);
        assertEquals(50 << 8, matrix(p, "values").tx, 200);
        assertEquals(38 << 8, matrix(p, "values").ty, 200);
        assertEquals(48 << 8, matrix(p, "fromto").tx, 200);
        assertEquals(58 << 8, matrix(p, "mpath").tx, 200);
        assertEquals(90 << 8, matrix(p, "mpath").ty, 200);
        // rotate='auto' on the horizontal track gives angle 0, so a = 1. The downward path has
        // heading 90, and auto-reverse adds 180, making 270 with a = cos = 0 and b = sin = -1.
        assertEquals(0x10000, matrix(p, "mpath").a, 0x100);
        assertEquals(-0x10000, matrix(p, "down").b, 0x100);
        assertEquals(0, matrix(p, "down").a, 0x100);
    }

    @Test
    void timingBeginDurEndRepeatFillRestart() throws Exception {
        TestPlayer p = body("<rect id='r' width='10' height='10'>"
                + "<animate id='clock' attributeName='x' from='0' to='100' begin='1s' dur='2s'/>"
                + "<animate id='ended' attributeName='x' from='0' to='100' dur='4s' end='1s' fill='freeze'/>"
                + "<animate id='count' attributeName='x' from='0' to='100' dur='1s' repeatCount='1.5'/>"
                + "<animate id='rdur' attributeName='x' from='0' to='100' dur='1s' repeatDur='indefinite'/>"
                + "<animate id='never' attributeName='x' from='0' to='100' begin='indefinite' dur='1s'/>"
                + "<animate id='once' attributeName='x' from='0' to='100' begin='indefinite' dur='1s' restart='never'/>"
                + "<animate id='idle' attributeName='x' from='0' to='100' begin='indefinite' dur='1s' restart='whenNotActive'/>"
                + "<animate id='again' attributeName='x' from='0' to='100' begin='indefinite' dur='1s'/>"
                + "</rect>");
        // clock begins at tick 250 and runs 500 ticks, so tick 375 is a quarter through (25) and
        // tick 800 is after its end. ended stops at tick 250 with freeze, which holds 25.
        assertNull(value(p, "clock", 200));
        assertEquals(25, number(p, "clock", 375));
        assertNull(value(p, "clock", 800));
        assertEquals(25, number(p, "ended", 500));
        // repeatCount 1.5 gives an active span of 375 ticks. Tick 360 is 0.44 into the second
        // repeat, and tick 400 is past the end.
        assertEquals(44, number(p, "count", 360), 1);
        assertNull(value(p, "count", 400));
        // Tick 2625 is 10.5 s, so the indefinitely repeating one-second animation is halfway
        // through a repeat.
        assertEquals(50, number(p, "rdur", 2625));
        assertNull(value(p, "never", 100));
        assertTrue(((SVGAnimationElem) p.getSVGDocument().getNodeById("never")).finished);

        SVGAnimationElem once = (SVGAnimationElem) p.getSVGDocument().getNodeById("once");
        // Moving to tick 1000 first makes beginElementAt(0) start the animation at that time. The
        // second begin after the end leaves restart='never' inactive.
        value(p, "once", 1000);
        once.beginElementAt(0);
        assertEquals(50, number(p, "once", 1125));
        assertNull(value(p, "once", 1300));
        once.beginElementAt(0);
        assertNull(value(p, "once", 1400));

        SVGAnimationElem idle = (SVGAnimationElem) p.getSVGDocument().getNodeById("idle");
        value(p, "idle", 1000);
        idle.beginElementAt(0);
        // The second begin arrives while idle is still active, so whenNotActive keeps the first
        // start. Tick 1187 is 187 ticks in, 74.8 rounding to 75, and endElementAt then stops it.
        value(p, "idle", 1125);
        idle.beginElementAt(0);
        assertEquals(75, number(p, "idle", 1187));
        idle.endElementAt(0);
        assertNull(value(p, "idle", 1190));

        SVGAnimationElem again = (SVGAnimationElem) p.getSVGDocument().getNodeById("again");
        value(p, "again", 1000);
        again.beginElementAt(0);
        value(p, "again", 1125);
        // With the default restart, the second begin at 1125 starts over, so tick 1150 is 25 ticks
        // (10) into the new run.
        again.beginElementAt(0);
        assertEquals(10, number(p, "again", 1150), 1);
    }

    @Test
    void beginAndEndEventsChainAnimations() throws Exception {
        TestPlayer p = body("<rect id='r' width='10' height='10' fill='red'>"
                + "<animate id='a' attributeName='x' from='0' to='10' dur='1s'/>"
                + "<animate id='b' attributeName='y' from='0' to='80' begin='a.end' dur='1s' fill='freeze'/>"
                + "<animate id='c' attributeName='width' from='10' to='20' begin='a.begin' end='b.begin' dur='10s'/>"
                + "</rect>");
        // The first step posted a.begin; c begins when the player handles it.
        p.playUntil(3);
        // At tick 100, b has not begun, so y is still 0, while c began with a and has already
        // widened the rect.
        p.frameAt(100);
        assertEquals(0, ((SVGNumber) node(p, "r").getAttribute("y")).val);
        assertTrue(((SVGNumber) node(p, "r").getAttribute("width")).val > 10 << 8);
        // a.end begins b on the frame at 250, and b.begin ends c on the next one.
        p.frameAt(250);
        p.frameAt(260);
        p.frameAt(375);
        // b began at tick 250, so tick 375 is halfway to 80. c ended without freeze, so width
        // returns to 10 units.
        assertEquals(40, Math.round(((SVGNumber) node(p, "r").getAttribute("y")).val / 256f), 2);
        assertEquals(10 << 8, ((SVGNumber) node(p, "r").getAttribute("width")).val);
    }

    @Test
    void interpolationModes() throws Exception {
        TestPlayer p = body("<rect width='10' height='10'>"
                + "<animate id='discrete' attributeName='x' values='0;40;80' calcMode='discrete' dur='3s'/>"
                + "<animate id='keyed' attributeName='x' values='0;40;80' keyTimes='0;0.8;1' dur='1s'/>"
                + "<animate id='paced' attributeName='x' values='0;90;100' calcMode='paced' dur='1s'/>"
                + "<animate id='spline' attributeName='x' values='0;100' calcMode='spline' keySplines='1 0 1 0' dur='1s'/>"
                + "<animate id='ease' attributeName='x' values='0;100' calcMode='spline' keySplines='0 1 0 1' dur='1s'/>"
                + "</rect>");
        // Three discrete values over 3 s each hold for 250 ticks: 0 before tick 250, 40 until tick
        // 500, then 80.
        assertEquals(0, number(p, "discrete", 200));
        assertEquals(40, number(p, "discrete", 300));
        assertEquals(80, number(p, "discrete", 700));
        // keyTimes put 40 at 0.8 s: tick 100 is halfway to it (20), and tick 225 is halfway from
        // 0.8 s to 1 s (60).
        assertEquals(20, number(p, "keyed", 100));
        assertEquals(60, number(p, "keyed", 225));
        // Paced spreads the total distance 90 + 10 = 100 evenly, so 0.9 s reaches 90 even though
        // 90 is the second value.
        assertEquals(90, number(p, "paced", 225));
        // The spline 1 0 1 0 starts slowly and 0 1 0 1 starts fast, so at the midpoint one is
        // under 25 and the other over 75.
        assertTrue(number(p, "spline", 125) < 25);
        assertTrue(number(p, "ease", 125) > 75);
        assertEquals(100, number(p, "ease", 249), 3);
    }

    static int x(TestPlayer p) {
        // Returns the raw 8.8 value, which is why the resume check allows 128 (half a unit).
        return ((SVGNumber) node(p, "r").getAttribute("x")).val;
    }

    /** Each pause stops the steps; each resume goes on from the time of its pause. */
    @Test
    void pauseFreezesAndResumeGoesOnFromThere() throws Exception {
        TestPlayer p = body("<rect id='r' width='10' height='10'><animate attributeName='x' from='0' to='100' dur='4s'/></rect>");
        for (int pause = 0; pause < 2; pause++) {
            p.pauseResumeAnimations();
            assertTrue(p.root().animationsPaused());
            p.playUntil(2);
            p.playUntil(19);
            assertTrue(p.idle());
            int time = p.root().getCurrentTime(), frozen = x(p);
            Thread.sleep(80);
            p.pauseResumeAnimations();
            assertFalse(p.root().animationsPaused());
            // The 80 ms sleep equals 20 ticks, so staying within 3 ticks shows the paused
            // wall-clock time is not added on resume.
            assertEquals(time, p.root().getCurrentTime(), 3);
            p.playUntil(2);
            assertEquals(frozen, x(p), 128);
            Thread.sleep(40);
            p.playUntil(2);
        }
    }

    @Test
    void stepLoopStopsWhenAllHaveFinished() throws Exception {
        // dur 0.2 s is 50 ticks, so the animation is still active at tick 60 and has finished by
        // tick 100, frozen at 50 units.
        TestPlayer p = body("<rect id='r' width='10' height='10'><animate attributeName='x' from='0' to='50' dur='0.2s' fill='freeze'/></rect>");
        p.frameAt(60);
        assertFalse(p.idle());
        p.frameAt(100);
        assertTrue(p.idle());
        assertEquals(50 << 8, x(p));

        // A document without animations leaves the player idle from the start.
        TestPlayer still = body("<rect width='10' height='10'/>");
        assertEquals("9 19 ", still.events);
        assertTrue(still.idle());
    }
}
