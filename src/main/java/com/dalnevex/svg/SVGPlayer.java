/*
 * Drives rendering and interaction for an SVG document on top of SVGRaster. The public input
 * methods for pointer, zoom, pan, focus and quality only post SVGEvents to an EventQueue; each
 * play() call takes one event and dispatches it to the root element, and handleEvent does the
 * work. A load event rebuilds the focusable and animated element lists and starts an animation
 * loop. In that loop each animate event recomputes every animated attribute through
 * AttributeAnimation, posts a repaint for the changed area, and reposts itself while an animation
 * is still unfinished and the root is not paused. Links and "id.click" events begin or end
 * animations by walking the element tree, and the class also builds the player's own element
 * classes and parses animation-related attribute values. setSVGDocument must come before start,
 * and play blocks while the queue is empty, so it is called in a loop.
 */
package com.dalnevex.svg;

import com.dalnevex.svg.raster.SVGDocument;
import com.dalnevex.svg.raster.SVGGraphic;
import com.dalnevex.svg.raster.SVGGroupElem;
import com.dalnevex.svg.raster.SVGNode;
import com.dalnevex.svg.raster.SVGNumber;
import com.dalnevex.svg.raster.SVGRaster;
import com.dalnevex.svg.raster.SVGRect;
import com.dalnevex.svg.raster.SVGSVGElem;
import com.dalnevex.tiny2d.TinyColor;
import com.dalnevex.tiny2d.TinyPath;
import com.dalnevex.tiny2d.TinyPoint;
import com.dalnevex.tiny2d.TinyRect;
import com.dalnevex.tiny2d.TinyUtil;
import com.dalnevex.tiny2d.TinyVector;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * SVGPlayer to render and interact with SVG content.
 */
public abstract class SVGPlayer extends SVGRaster implements EventListener {
    /**
     * Every event this player posts goes through this queue; play is its only consumer, and the
     * queue merges update events by rectangle union.
     */
    private EventQueue eventQueue;
    private LinkWalker linkWalker;
    private static int maxZoom = 5;
    private static int minZoom = -5;
    /**
     * Counts zoom steps from the original view: zoomIn lowers it and zoomOut raises it, clamped to
     * minZoom..maxZoom; setSVGDocument and origView put it back to 0.
     */
    private int zoomLevel = 0;
    /**
     * Groups with an xlink href, in depth-first document order, which is the order nextFocus and
     * prevFocus step through; hideFocus empties it and only a load event rebuilds it.
     */
    private TinyVector focusables;
    private int focusIndex;
    /**
     * Each graphic with animated values appears once; applyAnimations walks this list on every
     * animation step.
     */
    private TinyVector animatedGraphics;
    /**
     * Total number of animation elements found at load; a non-zero value starts the animation loop
     * and lets each animate event apply animations.
     */
    private int pendingAnimations;
    /**
     * Package-visible so AttributeAnimation can add one for each unfinished animation while
     * computing values; applyAnimations resets it, and the animate loop continues only while it is
     * above zero.
     */
    int activeAnimations;
    /**
     * triggerAnimations sets this when any animation begins or ends; every caller clears it first
     * and posts an animate event afterwards only if it was set.
     */
    private boolean animationTriggered;

    /**
     * Constructs a new SVGPlayer.
     */

    public SVGPlayer() {
        eventQueue = new EventQueue();
        focusables = new TinyVector(10);
        focusIndex = 0;
        animatedGraphics = new TinyVector(10);
        pendingAnimations = 0;
        activeAnimations = 0;
    }

    /**
     * Sets the SVGDocument to be painted.
     */
    public void setSVGDocument(SVGDocument document) {
        // A document without a root element is ignored and any previous document stays in place,
        // but the zoom level and queue are still reset below.
        if (document != null) {
            SVGSVGElem rootElement = document.getRootElement();
            if (rootElement != null) {
                rootDocument = document;
                this.rootElement = rootElement;
                rootDocument.renderer = this;
                // Registers this player as a listener on the root element with an empty event
                // type; postEvent aims every event at the same root.
                getRootSVG().addEventListener("", this, false);
            }
        }
        zoomLevel = 0;
        // Drops events that were queued for the previous document.
        eventQueue.clear();
    }

    private ASVGSVGElem getRootSVG() {
        return (ASVGSVGElem) rootElement;
    }

    protected SVGNode createElement(SVGDocument ownerDocument, int tagID) {
        SVGNode node;

        // Animation tags get SVGAnimationElem, differing only by the constructor argument, and
        // tags 21 and 27 get the player's own use and svg classes; ASVGSVGElem is the type
        // getRootSVG casts the root to.
        switch (tagID) {
            case 1:
            case 26:
                node = new SVGAnimationElem(ownerDocument, 128);
                break;

            case 2:
                node = new SVGAnimationElem(ownerDocument, 64);
                break;

            case 3:
                node = new SVGAnimationElem(ownerDocument, 32);
                break;

            case 4:
                node = new SVGAnimationElem(ownerDocument, 16);
                break;

            case 21:
                node = new SVGUseElem(ownerDocument);
                break;

            case 27:
                node = new ASVGSVGElem(ownerDocument);
                break;

            default:
                // Any other tag is created by SVGRaster and returned directly, skipping the two
                // assignments below.
                return super.createElement(ownerDocument, tagID);
        }

        node.tagID = tagID;
        node.ownerDocument = ownerDocument;
        return node;
    }

    /**
     * Starts the SVG document. A load event is
     * sent to the root element.
     */
    public void start() {
        // Only queues the load event; the setup happens in handleEvent once play dispatches it.
        postEvent(new SVGEvent(SVGEvent.EVENT_LOAD, rootDocument));
    }

    /**
     * Stops the SVG document. Clears the event queue.
     */
    public void stop() {
        // Discards queued events, including a pending animate event, which ends the animation
        // loop; a thread blocked in play keeps waiting for the next posted event.
        eventQueue.clear();
    }

    /**
     * Takes the next SVGEvent from the queue, waiting for one
     * if the queue is empty, and dispatches it.
     *
     * @throws InterruptedException if interrupted while waiting
     */
    public synchronized void play() throws InterruptedException {
        // take blocks while the queue is empty, and the synchronized method lets only one play
        // call run at a time on this player.
        eventQueue.dispatch(eventQueue.take());
    }

    /**
     * Pauses/resumes animations.
     */
    public void pauseResumeAnimations() {
        if (rootElement == null) {
            return;
        }

        // Resuming posts an animate event because the animate handler stops reposting itself while
        // paused; pausing posts nothing, and the loop ends at its next step.
        if (getRootSVG().animationsPaused()) {
            getRootSVG().resumeAnimations();
            postEvent(new SVGEvent(SVGEvent.EVENT_ANIMATE, null));
        } else {
            getRootSVG().pauseAnimations();
        }
    }

    /**
     * Enqueues a given SVGEvent.
     *
     * @param event the event to enqueue
     */
    void postEvent(SVGEvent event) {
        // Every posted event is aimed at the root svg element, whatever its source.
        event.target = getRootSVG();
        eventQueue.enqueue(event);
    }

    /**
     * Sets the LinkWalker to be used to navigate link hrefs.
     */
    public void setLinkWalker(LinkWalker linkWalker) {
        this.linkWalker = linkWalker;
    }

    /**
     * Returns true if zooming and panning is available.
     */
    public boolean isZoomAndPanAnable() {
        // Zoom and pan are refused when no document is set or when the root's zoomAndPan equals
        // 19.
        return ((rootElement != null) && (rootElement.zoomAndPan != 19));
    }

    /**
     * Zooms in.
     */
    public boolean zoomIn() {
        if (isZoomAndPanAnable() == false) {
            return false;
        }
        // Trace from 0: five calls take zoomLevel to -5 and each posts a zoom-in; the sixth goes
        // to -6, is clamped back to -5 and returns false without posting.
        zoomLevel--;
        if (zoomLevel < minZoom) {
            zoomLevel = minZoom;
            return false;
        } else {
            postEvent(new SVGEvent(SVGEvent.EVENT_ZOOM, new SVGNumber(0)));
            return true;
        }
    }

    /**
     * Zooms out.
     */
    public boolean zoomOut() {
        if (isZoomAndPanAnable() == false) {
            return false;
        }
        // Mirror of zoomIn: the level rises to at most maxZoom, and a zoom event with value 1
        // doubles the view in handleEvent.
        zoomLevel++;
        if (zoomLevel > maxZoom) {
            zoomLevel = maxZoom;
            return false;
        } else {
            postEvent(new SVGEvent(SVGEvent.EVENT_ZOOM, new SVGNumber(1)));
            return true;
        }
    }

    /**
     * Pans the image.
     */
    public boolean pan(int panX, int panY) {
        if (isZoomAndPanAnable() == false) {
            return false;
        }
        // Unlike pointerDragged, this reports whether the pan event was posted.
        postEvent(new SVGEvent(SVGEvent.EVENT_SCROLL, new TinyPoint(panX, panY)));
        return true;
    }

    /**
     * Sets the view to the original position. The zoom level to 0.
     */
    public void origView() {
        zoomLevel = 0;
        // The view is put back to the reference view, as the load event does.
        view = new SVGRect(origview);
        // setCamera gets false here, as in the load handler, while the pan and zoom handlers pass
        // true.
        setCamera(false);
        // The update carries the current device dirty region, which the update handler passes back
        // to setDevDirtyRgn before repainting.
        postEvent(new SVGEvent(SVGEvent.EVENT_UPDATE, getDevDirtyRgn()));
    }

    /**
     * Switches between quality and speed (antialiasing on/off).
     */
    public void switchQuality() {
        if (isAntialiased()) {
            setAntialiased(false);
        } else {
            setAntialiased(true);
        }
        // invalidate runs before getDevDirtyRgn is read, the same order as in the load handler.
        invalidate();
        postEvent(new SVGEvent(SVGEvent.EVENT_UPDATE, getDevDirtyRgn()));
    }

    /**
     * PointerPressed at a given position. A pointer event is sent to the rootElement.
     * The event data is the TinyPoint with the coordinates of the pointer location.
     */
    public void pointerPressed(int x, int y) {
        // The click handler hit-tests this device position against the tree and may then post a
        // begin event or follow a link.
        postEvent(new SVGEvent(SVGEvent.EVENT_CLICK, new TinyPoint(x, y)));
    }

    /**
     * PointerReleased at a given position. A pointer event
     * is sent to the root element.
     * The event data is the TinyPoint with the coordinates of the pointer location.
     */
    public void pointerReleased(int x, int y) {
        // This posts a mouseup, which the player itself ignores, so only the press follows links.
        postEvent(new SVGEvent(SVGEvent.EVENT_MOUSEUP, new TinyPoint(x, y)));
    }

    /**
     * Pointer is being dragged. A pan event is sent to the root element.
     * The event data is the TinyPoint with the pan direction.
     */
    public void pointerDragged(int x, int y) {
        if (isZoomAndPanAnable() == false) {
            return;
        }
        // x and y are used as a pan offset, not a position; the scroll handler combines them with
        // the current scale and adds them to the view origin.
        postEvent(new SVGEvent(SVGEvent.EVENT_SCROLL, new TinyPoint(x, y)));
    }

    /**
     * Shows the focusable image elements. The focus is set to the first
     * focusable element.
     */
    public void showFocus() {
        // Does nothing when no linked groups were collected or after hideFocus emptied the list; a
        // later load rebuilds it.
        if (focusables.count == 0) {
            return;
        }
        focusIndex = 0;
        setFocusHighlight(focusIndex, true);
    }

    /**
     * Hides the focusable image elements. The focus is set to the first
     * focusable element and the list of focusable elements is cleared.
     */
    public void hideFocus() {
        if (focusables.count == 0) {
            return;
        }
        // The highlight is removed before the list is emptied, because setFocusHighlight reads the
        // element from the list.
        setFocusHighlight(focusIndex, false);
        focusIndex = 0;
        // Setting count to 0 empties the list in place; showFocus, nextFocus, prevFocus and
        // focusPressed then do nothing until the next load event.
        focusables.count = 0;
    }

    /**
     * Follows the link of the current focused element: a local reference
     * begins the animations with that id, any other href is passed to the LinkWalker.
     */
    public void focusPressed() {
        if (focusables.count == 0) {
            return;
        }
        // Only groups are collected, so the cast holds for every entry.
        String href = ((SVGGroupElem) focusables.data[focusIndex]).getXlinkHref();
        if (href == null) {
            return;
        }
        // A local reference "#name" begins animations whose id equals name, as a click on a linked
        // element does; an animate event is posted only when one matched, so an idle loop is not
        // restarted for nothing.
        if (href.startsWith("#")) {
            String name = href.substring(1);
            animationTriggered = false;
            triggerAnimations(rootElement, name, true);
            if (animationTriggered) {
                postEvent(new SVGEvent(SVGEvent.EVENT_ANIMATE, null));
            }
        } else if (linkWalker != null) {
            linkWalker.goURL(href);
        }
    }

    /**
     * Focuses next focusable element.
     */
    public void nextFocus() {
        if (focusables.count == 0) {
            return;
        }
        // Focus stops at the last element instead of wrapping: with three focusables, index 2 is
        // the end.
        if (focusIndex + 1 == focusables.count) {
            return;
        }
        // Unhighlight first and then move, so only one element shows its bounds; each call posts
        // an update for its element's bounds.
        setFocusHighlight(focusIndex, false);
        setFocusHighlight(++focusIndex, true);
    }

    /**
     * Focuses previous focusable element.
     */
    public void prevFocus() {
        if (focusables.count == 0) {
            return;
        }
        // Stops at the first element; there is no wrap to the end.
        if (focusIndex == 0) {
            return;
        }
        setFocusHighlight(focusIndex, false);
        setFocusHighlight(--focusIndex, true);
    }

    /**
     * Handles the SVGEvents dispatched to the root element.
     */
    public void handleEvent(Event evt) {
        // Events that arrive before any document has a root are dropped here.
        if (rootElement == null) {
            return;
        }
        SVGEvent e = (SVGEvent) evt;

        switch (e.id) {
            case SVGEvent.EVENT_LOAD: { // reset the view and collect focusables and animations
                // Clears anything queued before this load, including the animate and update events
                // of a previous load; events posted below, such as the one from hideFocus, are
                // kept.
                eventQueue.clear();
                // The view fields are copied from origview in place, while origView replaces the
                // object.
                view.x = origview.x;
                view.y = origview.y;
                view.width = origview.width;
                view.height = origview.height;
                setCamera(false);
                invalidate();
                // find out all animations in this document;
                pendingAnimations = 0;
                // The lists of animated graphics and focusables are rebuilt on each load; hideFocus
                // empties the focusables and takes the focus back to the first.
                animatedGraphics.count = 0;
                // hideFocus needs the old list, so it must run before collectFocusables refills
                // it.
                hideFocus();
                if (rootDocument != null) {
                    collectFocusables(rootElement);
                    // pendingAnimations is summed during this walk and read right after, so the
                    // walk must come before the check that starts the loop.
                    collectAnimatedGraphics((SVGGraphic) rootElement);
                    ((ASVGSVGElem) rootElement).setStartTime();
                }
                // start animation loop if we have animations
                if (pendingAnimations > 0) {
                    // This first animate event starts the self-reposting loop handled in the
                    // animate case.
                    postEvent(new SVGEvent(SVGEvent.EVENT_ANIMATE, null));
                }
                postEvent(new SVGEvent(SVGEvent.EVENT_UPDATE, getDevDirtyRgn()));
                break;
            }

            case SVGEvent.EVENT_UPDATE: { // repaint
                // Because the queue merges update events, this rectangle can be the union of
                // several posted regions.
                TinyRect dirtyRgn = (TinyRect) e.data;
                setDevDirtyRgn(dirtyRgn);
                repaint();
                break;
            }

            case SVGEvent.EVENT_BEGIN:
            case SVGEvent.EVENT_END: { // begin or end animations referring to the given name
                // The data is a name such as "logo.click" posted by the click handler; animations
                // whose begin or end trigger text contains it are begun or ended.
                animationTriggered = false;
                triggerAnimations(rootElement, (String) e.data, false);
                if (animationTriggered) {
                    postEvent(new SVGEvent(SVGEvent.EVENT_ANIMATE, null));
                }
                break;
            }

            case SVGEvent.EVENT_ANIMATE: { // animation step
                // Without pending animations nothing is applied, and activeAnimations keeps its
                // last value.
                if (pendingAnimations > 0) {
                    applyAnimations();
                }

                // The next step is posted to the back of the queue, so other events run between
                // steps; the loop ends when computeValue counted no unfinished animation or the
                // root is paused.
                if ((activeAnimations > 0) && (getRootSVG().animationsPaused() == false)) {
                    postEvent(new SVGEvent(SVGEvent.EVENT_ANIMATE, null));
                }
                break;
            }

            case SVGEvent.EVENT_CLICK: { // pointer
                TinyPoint p = (TinyPoint) e.data;
                // Only the element hit at the pointer is checked. A miss does nothing, and an
                // element without a link only posts its click.
                SVGGraphic node = rootElement.nodeHitAt(this, p);
                if (node == null) {
                    break;
                }
                // begin and end values "id.click" wait for this.
                if (node.id != null) {
                    // For an element with id "logo" this posts "logo.click", which is handled
                    // later by the begin and end case.
                    postEvent(new SVGEvent(SVGEvent.EVENT_BEGIN, node.id + ".click"));
                }

                // link
                String href = node.getXlinkHref();
                if (href == null) {
                    break;
                }
                // Same link handling as focusPressed: a "#id" link begins animations with that id,
                // and other hrefs go to the LinkWalker.
                if (href.startsWith("#")) {
                    String idref = href.substring(1);
                    animationTriggered = false;
                    triggerAnimations(rootElement, idref, true);
                    if (animationTriggered) {
                        postEvent(new SVGEvent(SVGEvent.EVENT_ANIMATE, null));
                    }
                } else {
                    // Without a LinkWalker, external links are ignored.
                    if (linkWalker != null) {
                        linkWalker.goURL(href);
                    }
                }
                break;
            }

            case SVGEvent.EVENT_SCROLL: { // pan
                TinyPoint direction = (TinyPoint) e.data;
                // The offset is shifted left by 8 and combined with the root's current scale by
                // TinyUtil.div before it moves the view origin; the view size is unchanged.
                int scale = rootElement.getCurrentScale();
                view.x += TinyUtil.div(direction.x << 8, scale);
                view.y += TinyUtil.div(direction.y << 8, scale);
                setCamera(true);
                break;
            }

            case SVGEvent.EVENT_ZOOM: { // zoom: 0 zooms in, otherwise zooms out
                SVGNumber v = (SVGNumber) e.data;
                // This local view shadows the field; this.view is the field being changed.
                SVGRect view = new SVGRect();
                // Worked example: a view at 0,0 sized 200 by 100 has its centre at 100,50; zooming
                // in gives 100 by 50 at 50,25, and zooming out gives 400 by 200 at -100,-50, so
                // the centre stays fixed. Integer division truncates odd sizes.
                int midx = this.view.x + (this.view.width / 2);
                int midy = this.view.y + (this.view.height / 2);
                if (v.val == 0) {
                    view.width = (this.view.width / 2);
                    view.height = (this.view.height / 2);
                } else {
                    view.width = (this.view.width * 2);
                    view.height = (this.view.height * 2);
                }
                view.x = midx - (view.width / 2);
                view.y = midy - (view.height / 2);
                this.view.x = view.x;
                this.view.y = view.y;
                this.view.width = view.width;
                this.view.height = view.height;
                setCamera(true);
                break;
            }

            default:
                break;
        }
    }

    private void setFocusHighlight(int index, boolean value) {
        // The cast holds because collectFocusables adds only SVGGroupElem; callers keep index
        // within count.
        SVGGroupElem e = (SVGGroupElem) focusables.data[index];
        e.showBounds = value;
        // An update for the element's device bounds repaints the highlight change.
        postEvent(new SVGEvent(SVGEvent.EVENT_UPDATE, e.getDevBounds(this)));
    }

    private void collectFocusables(SVGGroupElem group) {
        SVGNode node;
        // Pre-order: a group is added before its descendants, so a linked group comes before any
        // linked group inside it.
        if (group.xlink_href != null) {
            focusables.addElement(group);
        }
        for (int i = 0; i < group.length; i++) {
            node = group.children[i];
            if (node == null) {
                continue;
            }
            // Non-group children are skipped, so only groups are ever collected.
            if (node instanceof SVGGroupElem) {
                collectFocusables((SVGGroupElem) node);
            }
        }
    }

    /**
     * Finds out all animations in this document.
     */
    void collectAnimatedGraphics(SVGGraphic element) {
        if (element.animatedVals != null) {
            // indexOf keeps each graphic in the list only once.
            if (animatedGraphics.indexOf(element, 0) == -1) {
                animatedGraphics.addElement(element);
            }
            TinyVector aa = element.animatedVals;
            AttributeAnimation anim;
            for (int i = 0; i < aa.count; i++) {
                anim = (AttributeAnimation) aa.data[i];
                // Counts animation elements, not attributes: two animated attributes with three
                // animations between them add 3.
                pendingAnimations += anim.animations.count;
            }
        }
        // Children are visited only through groups, and only those that are SVGGraphic.
        if (element instanceof SVGGroupElem) {
            for (int i = 0; i < element.length; i++) {
                SVGNode node = element.children[i];
                if (node == null) {
                    continue;
                }
                if (node instanceof SVGGraphic) {
                    collectAnimatedGraphics((SVGGraphic) node);
                }
            }
        }
    }

    private void triggerAnimations(SVGGraphic current, String id, boolean beginOnly) {
        SVGAnimationElem anim;

        // beginOnly selects exact id matching, as used for links; otherwise begin and end triggers
        // are matched by containment, and one name can both begin and end the same animation.
        if (current.animatedVals != null) {
            TinyVector aa = current.animatedVals;
            for (int i = 0; i < aa.count; i++) {
                AttributeAnimation a = (AttributeAnimation) aa.data[i]; // attribute
                for (int j = 0; j < a.animations.count; j++) {
                    anim = (SVGAnimationElem) a.animations.data[j];
                    if (beginOnly) {
                        if ((anim.id != null) && (anim.id.equals(id))) {
                            anim.beginElementAt(0);
                            animationTriggered = true;
                        }
                    } else {
                        if ((anim.beginTrigger != null) && (anim.beginTrigger.indexOf(id) >= 0)) {
                            anim.beginElementAt(0);
                            animationTriggered = true;
                        }
                        if ((anim.endTrigger != null) && (anim.endTrigger.indexOf(id) >= 0)) {
                            anim.endElementAt(0);
                            animationTriggered = true;
                        }
                    }
                }
            }
        }
        // The recursion covers the whole subtree, so every matching animation in the document is
        // triggered, not only the first.
        if (current instanceof SVGGroupElem) {
            SVGGroupElem group = (SVGGroupElem) current;
            for (int i = 0; i < group.length; i++) {
                SVGNode node = group.children[i];
                if (node == null) {
                    continue;
                }
                if (node instanceof SVGGraphic) {
                    triggerAnimations((SVGGraphic) node, id, beginOnly);
                }
            }
        }
    }

    private void applyAnimations() {
        // redraw current animation time stamp, updating all animated svgelements 
        TinyRect dirtyRgn = new TinyRect();
        // Starts empty so that each union below grows it only from animated bounds.
        dirtyRgn.setEmpty();
        // Reset before the computeValue calls, each of which adds one per unfinished animation it
        // sees.
        activeAnimations = 0;

        for (int j = 0; j < animatedGraphics.count; j++) {
            SVGGraphic e = (SVGGraphic) animatedGraphics.data[j];
            // Bounds are taken before and after applying, so the union covers both the old and new
            // areas: a 10 by 10 shape moving from x 0 to x 20 gives a dirty region 30 wide.
            dirtyRgn.union(e.getDevBounds(this));

            // fill attributes in order
            TinyVector aa = e.animatedVals;
            // animatedVals is non-null for every listed graphic, since collectAnimatedGraphics
            // adds only those.
            int alen = aa.count;

            AttributeAnimation a;
            Object val;
            for (int i = 0; i < alen; i++) {
                a = (AttributeAnimation) aa.data[i];
                // Attributes are applied in list order; a null value, which an attribute with no
                // animations yields, leaves the attribute unchanged.
                val = a.computeValue(this);
                if (val != null) {
                    // An exception from setAttribute or createOutline is swallowed, so one bad
                    // value does not stop the remaining attributes and graphics from updating.
                    try {
                        e.setAttribute(a.kind, val);
                        e.createOutline();
                    } catch (Exception ee) {/* do nothing */
                    }
                }
            }
            dirtyRgn.union(e.getDevBounds(this));
        }
        // No update is posted when no graphic contributed bounds.
        if (dirtyRgn.isEmpty() == false) {
            postEvent(new SVGEvent(SVGEvent.EVENT_UPDATE, dirtyRgn));
        }
    }

    protected Object parseAttributeValue(SVGNode node, int kind, char[] d, int i, int len) {

        int val = 0;
        Object obj = null;

        // va is the SVGNode value handle for this text, and the keyword cases below compare
        // against it.
        int va = SVGNode.getAttributeValueHandle(d, i, len);

        switch (kind) {
            // Any handle other than 51 is stored as 42.
            case 2:
                if (va == 51) {
                    val = 51;
                } else {
                    val = 42;
                }
                break;

            case 6:
                // This value is looked up as an attribute handle, not a value handle.
                val = SVGNode.getAttributeHandle(d, i, len);
                break;

            case 11:
                // Handle 25 maps to -1; text ending in an event suffix, such as "logo.click", is
                // returned as a String, and anything else becomes a number.
                if (va == 25) {
                    val = -1;
                } else {
                    String begin = new String(d, i, len);
                    if (begin.endsWith(".begin") || (begin.endsWith(".end")) || (begin.endsWith(".click")) || (begin.endsWith(".mousedown")) || (begin.endsWith(".mouseup"))) {
                        obj = begin; // event references are kept as a String
                    } else {
                        val = SVGNumber.parseFix(d, 0, len);
                    }
                }
                break;

            // These kinds parse through the animation's value type, so node must be an
            // SVGAnimationElem.
            case 12:
            case 33:
            case 84:
                obj = parseAnimValue(node, d, i, len);
                break;

            case 13:
                // Handles 30, 39 and 48 are kept as they are; any other value gives 20.
                if (va == 30) {
                    val = 30;
                } else if (va == 39) {
                    val = 39;
                } else if (va == 48) {
                    val = 48;
                } else {
                    val = 20;
                }
                break;

            case 23:
                if (va == 25) {
                    val = -1;
                } else {
                    val = SVGNumber.parseFix(d, 0, len);
                }
                break;

            case 24:
                if (va == 25) {
                    val = -1;
                } else {
                    String end = new String(d, i, len);
                    // Here only the ".begin", ".end" and ".click" endings are kept as a String.
                    if (end.endsWith(".begin") || (end.endsWith(".end")) || (end.endsWith(".click"))) {
                        obj = end; // event references are kept as a String
                    } else {
                        val = SVGNumber.parseFix(d, 0, len);
                    }
                }
                break;

            case 25:
                // For animation elements this kind is a keyword, 23 or else 41; for any other
                // node, including the null node parseAnimValue passes, it is a colour: handle 35
                // gives TinyColor.NONE, 17 gives TinyColor.CURRENT and anything else goes to
                // parseColor.
                if (node instanceof SVGAnimationElem) {
                    if (va == 23) {
                        val = 23;
                    } else {
                        val = 41;
                    }
                } else if (va == 35) {
                    obj = TinyColor.NONE;
                } else if (va == 17) {
                    obj = TinyColor.CURRENT;
                } else {
                    obj = parseColor(d, i, len);
                }
                break;

            case 45:
                // A list of key splines with one point list for each semicolon-separated entry.
                obj = parseKeySplineList(node, d, i, len);
                break;

            case 46:
                obj = parseKeyTimes(d, len);
                break;

            case 56:
                obj = parsePathData(d, len, false);
                break;

            case 61:
            case 62:
                // Handle 25 gives -1, and anything else a number, as for kind 23.
                if (va == 25) {
                    val = -1;
                } else {
                    val = SVGNumber.parseFix(d, 0, len);
                }
                break;

            case 65:
                // Handles 34 and 54 are kept; anything else gives 9.
                if (va == 34) {
                    val = 34;
                } else if (va == 54) {
                    val = 54;
                } else {
                    val = 9;
                }
                break;

            case 66:
                // Handle 11 maps to 34 and 10 to 33; anything else gives 32.
                if (va == 11) {
                    val = 34;
                } else if (va == 10) {
                    val = 33;
                } else {
                    val = 32;
                }
                break;

            case 86:
                // Handles 45, 43, 46 and 47 map to 17, 18, 19 and 20; anything else gives 16.
                if (va == 45) {
                    val = 17;
                } else if (va == 43) {
                    val = 18;
                } else if (va == 46) {
                    val = 19;
                } else if (va == 47) {
                    val = 20;
                } else {
                    val = 16;
                }
                break;

            case 94:
                // A semicolon list of animation values, each parsed by parseAnimValue.
                obj = parseAnimValueList(node, d, i, len);
                break;

            default:
                return super.parseAttributeValue(node, kind, d, i, len);
        }

        // Keyword and number cases return their int wrapped in an SVGNumber; if an object case
        // yields null, an SVGNumber of val, still 0, is returned instead.
        return ((obj != null) ? obj : new SVGNumber(val));
    }

    private TinyVector parseKeyTimes(char[] d, int len) {
        int count = 0;

        // There is one more value than semicolons: "0;0.5;1" has two semicolons and gives three
        // numbers.
        for (int i = 0; i < len; i++) {
            if (d[i] == ';') {
                count++;
            }
        }
        count++;

        // A single value yields null rather than a one-element list.
        if (count == 1) {
            return null;
        }

        TinyVector list = new TinyVector(count);
        SVGNumber num;

        // initialize lexer
        setInput(d, len);
        // setInput has just replaced the lexer input that nextFixed reads, the same lexer
        // parseKeySpline uses, so these parses cannot interleave.
        nextChar();
        skipWhitespace();

        // Reads exactly count numbers, without checking for the end of input.
        for (int i = 0; i < count; i++) {
            num = new SVGNumber(nextFixed());
            list.addElement(num);
            skipCommaWhitespace();
        }

        return list;
    }

    private TinyPath parseKeySpline(char[] d, int len) {
        setInput(d, len);
        // Each call resets the lexer input to this spline's own text.
        TinyPath path = new TinyPath(6);
        nextChar();
        skipWhitespace();
        // The curve starts at 0,0, the four parsed numbers, shifted left by 8 into 16.16, are its
        // two control points, and it ends at 256,256 shifted the same way, which is 1,1.
        int x3 = nextFixed() << 8;
        skipCommaWhitespace();
        int y3 = nextFixed() << 8;
        skipCommaWhitespace();
        int x4 = nextFixed() << 8;
        skipCommaWhitespace();
        int y4 = nextFixed() << 8;
        path.moveTo(0, 0);
        path.curveToCubic(x3, y3, x4, y4, 256 << 8, 256 << 8);
        return path;
    }

    private int indexOfSemicolon(char[] d, int pos, int len) {
        int i = pos;
        // Returns the index of the first ';' at or after pos, or len when there is none: for "a;b"
        // this is 1 from position 0 and 3 from position 2.
        for (; i < len; i++) {
            if (d[i] == ';') {
                break;
            }
        }
        return i;
    }

    private TinyVector parseKeySplineList(SVGNode node, char[] d, int pos0, int len) {
        TinyVector list = new TinyVector(10);
        int pos = pos0;
        int max = pos0 + len;
        String s;

        // After each entry, pos jumps to its semicolon and the loop's pos++ steps past it; "0 0 1
        // 1;0.5 0 0.5 1" gives two entries, and a trailing semicolon adds none because pos then
        // reaches max.
        for (pos = pos0; pos < max; pos++) {
            int pos1 = indexOfSemicolon(d, pos, max);
            // The entry is copied into its own array so parseKeySpline can read it from index 0.
            s = new String(d, pos, pos1 - pos);
            list.addElement(TinyPath.pathToPoints(parseKeySpline(s.toCharArray(), s.length())));
            pos = pos1;
        }

        return list;
    }

    private TinyVector parseAnimValueList(SVGNode node, char[] d, int pos0, int len) {
        TinyVector list = new TinyVector(10);
        int pos = pos0;
        int max = pos0 + len;

        // Split like parseKeySplineList, but each entry is passed as an offset and length into d
        // with no copy.
        for (pos = pos0; pos < max; pos++) {
            int pos1 = indexOfSemicolon(d, pos, max);
            list.addElement(parseAnimValue(node, d, pos, pos1 - pos));
            pos = pos1;
        }
        return list;
    }

    final Object parseAnimValue(SVGNode node, char[] d, int i, int len) {

        // Copying the value to index 0 lets the parsers below, which read from 0, work on any
        // slice of d.
        char[] cc = new char[len + 1];
        char[] dd;
        Object ret = null;
        // node must be an SVGAnimationElem, since its valueType, transformName and attributeKind
        // steer the parse.
        SVGAnimationElem anim = (SVGAnimationElem) node;

        System.arraycopy(d, i, cc, 0, len);

        switch (anim.valueType) {
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                // builds "name(values)" and parses it as a transform list
                int ii = 0;
                int l = anim.transformName.length;
                // The buffer holds the name, "(", the values and ")", with one char to spare; with
                // name "rotate" and value "45 10 10" the text is "rotate(45 10 10)".
                dd = new char[l + len + 3];
                for (int j = 0; l-- != 0; j++) {
                    dd[ii++] = anim.transformName[j];
                }
                dd[ii++] = '(';
                l = len;
                // i is reset so that the copy reads cc from its start.
                i = 0;
                for (int j = i; l-- != 0; j++) {
                    dd[ii++] = cc[j];
                }
                dd[ii++] = ')';
                // Only the first transform of the parsed list is kept.
                ret = parseTransformList(dd, ii).data[0];
                break;
            }

            case 32:
            case 33:
            case 34:
            case 35:
                // These value types parse the text as a point.
                ret = parsePoint(cc, len);
                break;

            default:
                // Any other value type reparses the text as the animated attribute's own kind with
                // a null node, which for kind 25 selects colour parsing.
                ret = parseAttributeValue(null, anim.attributeKind, cc, 0, len);
                break;
        }
        return ret;
    }

}
