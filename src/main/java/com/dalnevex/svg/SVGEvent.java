/*
 * SVGEvent is a DOM Event whose kind is an integer code and whose payload is any object. getType
 * turns the code into a name by indexing EVENT_NAMES, so each constant must equal its name's
 * position in that array. The target and nextEvent fields are package-visible and are not set by
 * this class.
 */
package com.dalnevex.svg;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

public class SVGEvent implements Event
{
    /**
     * Names sit in the same order as codes 0 to 20; EVENT_UNKNOWN (21) lies past the array's end,
     * so getType accepts only 0 to 20.
     */
    public static String[] EVENT_NAMES = {"abort","activate","animate", "begin",
				   "click", "end", "error", "focusin","focusout","load",
				   "mousedown","mousemove","mouseout","mouseover","mouseup",
				   "repeat", "resize", "scroll", "unload", "update", "zoom"};
    public final static int EVENT_ABORT = 0;
    public final static int EVENT_ACTIVATE = 1;
    public final static int EVENT_ANIMATE = 2;
    public final static int EVENT_BEGIN = 3;
    public final static int EVENT_CLICK = 4;
    public final static int EVENT_END = 5;
    public final static int EVENT_ERROR = 6;
    public final static int EVENT_FOCUSIN = 7;
    public final static int EVENT_FOCUSOUT = 8;
    public final static int EVENT_LOAD = 9;
    public final static int EVENT_MOUSEDOWN = 10;
    public final static int EVENT_MOUSEMOVE = 11;
    public final static int EVENT_MOUSEOUT = 12;
    public final static int EVENT_MOUSEOVER = 13;
    public final static int EVENT_MOUSEUP = 14;
    public final static int EVENT_REPEAT = 15;
    public final static int EVENT_RESIZE = 16;
    public final static int EVENT_SCROLL = 17;
    public final static int EVENT_UNLOAD = 18;
    public final static int EVENT_UPDATE = 19;
    public final static int EVENT_ZOOM = 20;
    public final static int EVENT_UNKNOWN = 21;

    public int id;
    public Object data;
    EventTarget target;
    SVGEvent nextEvent;

    public String getType()
    {
	// For example, id 4 (EVENT_CLICK) gives "click".
	return EVENT_NAMES[id];
    }

    public EventTarget getCurrentTarget()
    {
	// Same field as getTarget, since events never travel beyond their target.
	return target;
    }

    /**
     * The target is left null, so both target getters return null until the package assigns it.
     */
    public SVGEvent(int id,Object data)
    {
	this.id = id;
	this.data = data;
    }

    // The rest of Event, as plain values: every event is at its target, neither bubbles nor can
    // be cancelled, and carries no time stamp.

    public EventTarget getTarget()
    {
	return target;
    }

    public short getEventPhase()
    {
	return AT_TARGET;
    }

    public boolean getBubbles()
    {
	return false;
    }

    public boolean getCancelable()
    {
	return false;
    }

    public long getTimeStamp()
    {
	return 0;
    }

    public void stopPropagation()
    {
    }

    public void preventDefault()
    {
    }

    public void initEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg)
    {
    }

 }
