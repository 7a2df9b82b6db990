package com.dalnevex.svg;

import com.dalnevex.svg.raster.SVGDocument;
import com.dalnevex.svg.raster.SVGNode;
import com.dalnevex.svg.raster.SVGSVGElem;
import com.dalnevex.tiny2d.TinyVector;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class ASVGSVGElem extends SVGSVGElem implements EventTarget
{
    private boolean paused; // control visible timeline
    private long startTime; // timeline start, measured in units of 4 ms
    private long timeOffset; // measured in units of 4 ms
    private long pausedTime;
    private TinyVector listeners; // listeners for SVG events

    public ASVGSVGElem(SVGDocument owner)
    {
	super(owner);
	listeners = new TinyVector(10);
    }

    public ASVGSVGElem(ASVGSVGElem e)
    {
	super(e);
	listeners = new TinyVector(10);
    }

    public SVGNode copyNode()
    {
	return new ASVGSVGElem(this); // kopio
    }

    // -----------------------------------------------------------------------------------------------------------

    public int getCurrentTime()
    {
	// Ticks are 4 ms each. With startTime 1000, now at tick 1250 and offset 0, this gives 250 (one
	// second). The int cast keeps only the low 32 bits.
	return (int)  (System.currentTimeMillis()/4L - startTime + timeOffset);
    }

    /** sets visible timeline offset to zero */
    public void setStartTime()
    {
	startTime = System.currentTimeMillis()/4L;
	timeOffset = 0;

	paused = false;
    }

    /** sets visible timeline position */
    public void setCurrentTime(long ms)
    {
	// The visible position becomes ms minus startTime.
	timeOffset = ms - System.currentTimeMillis()/4L;
    }

 
    public void pauseAnimations()
    {
	pausedTime = System.currentTimeMillis()/4L;
	paused = true;
    }

    public void resumeAnimations()
    {
	// Passing the pause tick plus the offset then in force makes getCurrentTime return the value it
	// had at pause, so paused time is skipped.
	if(paused) setCurrentTime(pausedTime + timeOffset);
	paused = false;
    }

    public boolean animationsPaused()
    {
	return paused;
    }

    // -------------------------------------------------------- event handling

    public void addEventListener(String type,EventListener listener,boolean useCapture)
    {
	 // Duplicates are kept, so one listener can be called several times per event.
	 listeners.addElement(listener); // type and useCapture are ignored
    }

    public void removeEventListener(String type,EventListener listener, boolean useCapture)
    {
	int idx = listeners.indexOf(listener,0);
	// Only the first matching entry is removed.
	if(idx >= 0) listeners.removeElementAt(idx);
    }

    public boolean dispatchEvent(Event evt)
    {
	for(int i=0;i < listeners.count;i++) {
	    EventListener l = (EventListener) listeners.data[i];
	    // Skip empty slots below count.
	    if(l == null) continue;
	    l.handleEvent(evt);
	}

	return true;
    }

}
