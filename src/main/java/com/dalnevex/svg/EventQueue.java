package com.dalnevex.svg;

import com.dalnevex.tiny2d.TinyRect;

import org.w3c.dom.events.EventTarget;

/**
 * A EventQueue is used by the SVGPlayer.
 */
class EventQueue {
 
    private SVGEvent head = null;

    public EventQueue() {
    }

    public synchronized void clear() {
        head = null;
    }

    /**
     * Takes a SVGEvent out of the list. If the list is empty,
     * suspends the thread, waiting for a next SVGEvent.
     */
    public synchronized SVGEvent take() throws InterruptedException {
        // The loop rechecks after each wake-up, so take returns only with an event in hand.
        while (head == null) {
            wait();
        }
        SVGEvent ret = head;
        head = head.nextEvent;
        return ret;
    }

    /**
     * Dispatches a SVGEvent.
     */
    public void dispatch(SVGEvent e) {
        if (e != null) {
            // Events whose current target is null are dropped without dispatch.
            EventTarget n = (EventTarget) (e.getCurrentTarget());
            if (n != null) {
                n.dispatchEvent(e);
            }
        }
    }

    /**
     * Enqueues a new SVGEvent. 
     */
    public synchronized void enqueue(SVGEvent e) {
        SVGEvent s;
        if (head != null) {
            for (s = head; s != null; s = s.nextEvent) {
                /* A repaint event is merged into a repaint event
                 * already in the queue.
                 */
                if ((s.id == e.id) && (s.id == SVGEvent.EVENT_UPDATE)) {
                    ((TinyRect) s.data).union((TinyRect) e.data);
                    return;
                } else if (s.nextEvent == null) {
                    s.nextEvent = e;
                    break;
                }
            }
        } else {
            head = e;
        }
        // This wakes the taker. A merged repaint returns early because the queue already had an
        // event.
        notifyAll();
    }

    /**
     * Peeks into the list.
     */
    public synchronized SVGEvent peek() {
        return head;
    }
}
