package com.dalnevex.svg;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.events.Event;

/**
 * The host's part for the tests, as the example does it but on the test's own thread: a consumer
 * that keeps a copy of the last image, and a LinkWalker that keeps the last URL.
 */
class TestPlayer extends SVGPlayer {
    static final int WHITE = 0xffffffff, BLACK = 0xff000000, RED = 0xffff0000, LIME = 0xff00ff00,
            BLUE = 0xff0000ff, GREEN = 0xff008000, YELLOW = 0xffffff00;

    int[] pixels;
    int images;
    String url;
    int lastEvent = -1;
    /** The ids of the events handled, in order. */
    String events = "";

    TestPlayer(int w, int h) {
        setPixelbuffer(w, h);
        setLinkWalker(u -> url = u);
    }

    public boolean hasConsumer() {
        return true;
    }

    public void sendPixels() {
        pixels = getPixels32().clone();
    }

    public void imageComplete() {
        images++;
    }

    public void handleEvent(Event evt) {
        lastEvent = ((SVGEvent) evt).id;
        events += lastEvent + " ";
        super.handleEvent(evt);
    }

    /** Parses and starts a document and plays until its first image. */
    static TestPlayer load(String svg, int w, int h) throws Exception {
        TestPlayer p = new TestPlayer(w, h);
        p.setSVGDocument(p.parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8))));
        p.start();
        p.playUntil(19);
        return p;
    }

    /** The same on a 100 x 100 buffer, for the body of an svg element. */
    static TestPlayer body(String content) throws Exception {
        return load("<svg xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'>"
                + content + "</svg>", 100, 100);
    }

    /** Whether no event waits in the player's queue. */
    boolean idle() throws ReflectiveOperationException {
        java.lang.reflect.Field queue = SVGPlayer.class.getDeclaredField("eventQueue");
        queue.setAccessible(true);
        return ((EventQueue) queue.get(this)).peek() == null;
    }

    void playUntil(int id) throws InterruptedException {
        do {
            play();
        } while (lastEvent != id);
    }

    int at(int x, int y) {
        return pixels[y * width + x];
    }

    ASVGSVGElem root() {
        return (ASVGSVGElem) rootElement;
    }

    /** Moves the timeline to the given tick (4 ms) and plays a step and the repaint it posts. */
    void frameAt(int ticks) throws InterruptedException {
        root().setCurrentTime(0);
        long start = -root().getCurrentTime();
        root().setCurrentTime(start + ticks);
        playUntil(2);
        playUntil(19);
    }
}
