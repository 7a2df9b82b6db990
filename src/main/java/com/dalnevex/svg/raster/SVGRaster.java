/*
 * Holds a rendering target together with an SVG loader: an XmlParser feeds element, attribute and
 * character callbacks into a stack-based tree builder, and small hand-written scanners turn
 * attribute text into colors, fixed-point numbers, paths and transform lists. The scanners share
 * one cursor (inputChars, inputPos, currentChar) and one token buffer, so each parse helper starts
 * with setInput and they must not run interleaved. Rendering keeps a device dirty rectangle;
 * repaint grows and clamps it into clipRect, clears that area of the PathRasterizer, asks the root
 * svg element to paint, then hands pixels to the subclass through sendPixels and imageComplete.
 * setPixelbuffer must run before setCamera, since it sizes the viewport and creates the view
 * rectangles that setCamera reads.
 */
package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.PathRasterizer;
import com.dalnevex.tiny2d.TinyColor;
import com.dalnevex.tiny2d.TinyHash;
import com.dalnevex.tiny2d.TinyMatrix;
import com.dalnevex.tiny2d.TinyPath;
import com.dalnevex.tiny2d.TinyPixbuf;
import com.dalnevex.tiny2d.TinyPoint;
import com.dalnevex.tiny2d.TinyRect;
import com.dalnevex.tiny2d.TinyUtil;
import com.dalnevex.tiny2d.TinyVector;

import java.io.InputStream;

/**
 * Class that handles rendering of SVGImage objects as raster graphics.
 */
public abstract class SVGRaster implements RasterConsumer {

	/** Version of this player */
	public static final String version = "1.8";
    /** antialiase optiopn */
    public boolean isAntialiased;
    /** clip rect */
    public TinyRect clipRect;
    /** image width */
    public int width;
    /** image height */
    public int height;
    /** pixel canvas reference */
    protected PathRasterizer pixelCanvas;
    /** dev pixels in region */
    protected TinyRect devDirtyRgn;
    
    /**
     * Loader state used while parse runs: parsedDocument is the tree being built, currentNode the
     * node receiving attributes, the two handles come from the most recent tag and attribute-name
     * callbacks, and elementStack holds the open elements with the document at its base.
     */
    SVGDocument parsedDocument; // document under construction
    SVGNode currentNode;
    int currentTagHandle;
    int attributeHandle;
    TinyVector elementStack;
    /**
     * The constructor makes this object the parser's handler, so parse events arrive at the
     * callback methods below.
     */
    XmlParser parser;
    
    // Initialize color lookup table
    final static TinyHash colorNames = new TinyHash(17);
    static {
        // Named colors map to opaque ARGB ints, alpha 0xff in the top byte, red in bits 16 to 23,
        // green 8 to 15, blue 0 to 7; the table holds fifteen names and parseColor falls back to
        // TinyColor.INHERIT when a name is not found.
        colorNames.put("black", new TinyColor(0xff << 24));
        colorNames.put("silver", new TinyColor((192 << 16) | (192 << 8) | 192 | 0xff000000));
        colorNames.put("white", new TinyColor(0xffffffff));
        colorNames.put("maroon", new TinyColor((0x80 << 16) | 0xff000000));
        colorNames.put("red", new TinyColor((255 << 16) | 0xff000000));
        colorNames.put("purple", new TinyColor((128 << 16) | (0 << 8) | 128 | 0xff000000));
        colorNames.put("fuchsia", new TinyColor((255 << 16) | (0 << 8) | 255 | 0xff000000));
        colorNames.put("green", new TinyColor((0 << 16) | (128 << 8) | 0 | 0xff000000));
        colorNames.put("lime", new TinyColor((0 << 16) | (255 << 8) | 0 | 0xff000000));
        colorNames.put("olive", new TinyColor((128 << 16) | (128 << 8) | 0 | 0xff000000));
        colorNames.put("yellow", new TinyColor((255 << 16) | (255 << 8) | 0 | 0xff000000));
        colorNames.put("navy", new TinyColor((0 << 16) | (0 << 8) | 128 | 0xff000000));
        colorNames.put("blue", new TinyColor((0 << 16) | (0 << 8) | 255 | 0xff000000));
        colorNames.put("teal", new TinyColor((0 << 16) | (128 << 8) | 128 | 0xff000000));
        colorNames.put("aqua", new TinyColor((0 << 16) | (255 << 8) | 255 | 0xff000000));
    }

    static final char[] urlPrefix = "url(#".toCharArray();    
    /**
     * parseColor compares the start of a value with these characters, and their count, four, is
     * also used to cut out the text between the prefix and the closing parenthesis.
     */
    static final char[] rgbPrefix = "rgb(".toCharArray();
    /** length is measured against the viewport width */
    static final int LENGTH_WIDTH = 0;
    /** length is measured against the viewport height */
    static final int LENGTH_HEIGHT = 1;
    /** root document of this raster */
    protected SVGDocument rootDocument;
    /** SVG Element */
    protected SVGSVGElem rootElement;
    /** view box */
    public SVGRect view;
    /** view box */
    public SVGRect origview;

    /**
     * Constructor. By default this creates an empty SVG image
     */
    public SVGRaster() {
        // The canvas and empty dirty and clip rectangles exist from construction, but no pixel
        // buffer is attached until setPixelbuffer.
        pixelCanvas = new PathRasterizer();
        devDirtyRgn = new TinyRect();
        clipRect = new TinyRect();
        
        // Initialize parser
        parser = new XmlParser();
        // With the handler set, the parser calls startElement, attributeName, attributeValue and
        // endElement on this object during parse.
        parser.handler = this;
        elementStack = new TinyVector(10);
        
        // Initialize document
        rootDocument = new SVGDocument(null);
        // createElement returns an SVGSVGElem for tag 27, which is what makes this cast hold; the
        // default document therefore has an empty root svg element that paint can be called on.
        rootElement = (SVGSVGElem)createElement(rootDocument, 
        		27);
        rootDocument.setRootElement(rootElement);
        
        // Initialize rasterizer
        rootDocument.renderer = this;
    }
    
    /**
     * Check if there is a pixel consumer attached 
     * @return true if there is a listener attached
     */
    public abstract boolean hasConsumer();
    
    /** send pixels */
    public abstract void sendPixels();
    
    /** signal that the image is complete */
    public abstract void imageComplete();
    
    /**
     * Mark the entire view as dirty and thus requiring (eventually) a redraw. 
     */
    public void invalidate() {
        // The dirty rectangle is in device pixels and uses the current width and height, so before
        // setPixelbuffer it becomes 0 by 0 and repaint does nothing.
        devDirtyRgn.xmin = devDirtyRgn.ymin = 0;
        devDirtyRgn.xmax = width;
        devDirtyRgn.ymax = height;
    }
    
    /**
     * Send the pixel-buffer to the consumer and signal completion.
     */
    public void draw() {
        // Hands over the buffer as it stands; nothing is repainted here, so callers wanting fresh
        // pixels call repaint first.
        if (hasConsumer()) {
            sendPixels();
            imageComplete();
        }
    }

    /**
     * Repaints the dirty region of the image, if there is one.
     */
    public void repaint() {
        // Only the clearing path is taken here, so the area repainted is the dirty rectangle grown
        // by two pixels, not the whole surface.
        if (!devDirtyRgn.isEmpty()) {
            repaintRegion(true);
        }
    }

    /**
     * Release the pixel canvas that is being used for this image.
     */
    public void flush() {
        // After flush the canvas reference is null, so setPixelbuffer, clearRect, getPixels32 and
        // any repaint that reaches fillRect must not be called on this object again.
        if (pixelCanvas != null) {
            pixelCanvas.release();
            pixelCanvas = null;
        }
    }
    
    /**
     * Utility function that calculates and sets display transform. 
     * Sets the scale and pan factor (relative to the rendering surface) 
     * necessary to view the entire SVG document. 
     * @param scrollTo scroll to view?
     */
    public void setCamera(boolean scrollTo) {
        // view and origview are fixed-point rectangles (setPixelbuffer stores pixel sizes shifted
        // left by 8), and each side is raised to at least 16 before dividing so a collapsed view
        // cannot divide by zero. The scale is origview size over view size: a view half as wide as
        // origview gives twice the scale.
        int scaleX = TinyUtil.div(TinyUtil.max(origview.width, 16),
                TinyUtil.max(view.width, 16));
        int scaleY = TinyUtil.div(TinyUtil.max(origview.height, 16),
                TinyUtil.max(view.height, 16));
        // Taking the smaller of the two ratios keeps the whole view visible when its aspect ratio
        // differs from that of origview.
        int scale = TinyUtil.min(scaleX, scaleY);
        int viewcx = view.x + view.width / 2;
        int origcx = origview.x + origview.width / 2;
        int viewcy = view.y + view.height / 2;
        int origcy = origview.y + origview.height / 2;
        // The pan moves the scaled view centre onto the origview centre: with origview centred at
        // c and the view centred at v, panX is c minus v times scale, so the scaled view centre
        // lands on c.
        int panX = origcx - TinyUtil.mul(viewcx, scale);
        int panY = origcy - TinyUtil.mul(viewcy, scale);
        
        // rootElement can be null after setSVGDocument installs a document without a root; the
        // dirty region is still reset so a later repaint covers the whole surface.
        if (rootElement != null) {
            rootElement.setCurrentScale(scale);
            rootElement.setCurrentTranslate(panX, panY);
        }
        invalidate();
        // Without scrollTo the new camera is only seen on the next repaint.
        if (scrollTo) {
            repaint();
        }
    }

    /**
     * Allocate a pixel array.
     * @param w width
     * @param h height
     */
    public void setPixelbuffer(int w, int h) {
        // Must run before setCamera and before parse, because both the viewport size read by
        // parseLength and the view rectangles come from here.
        width = w;
        height = h;
        // update document for correct aspect ratio
        rootDocument.viewportWidth = width;
        rootDocument.viewportHeight = height;
        // The viewport size is written first so this recalculation sees the new aspect ratio.
        rootElement.recalculateViewboxToViewportTransform();

        view = new SVGRect();
        view.x = view.y = 0;
        // View sizes are shifted left by 8 into the fixed-point form setCamera divides; a 320 by
        // 240 surface gives a view of 81920 by 61440.
        view.width = width << 8;
        view.height = height << 8;
        // origview is built from view here and is what setCamera measures the current view
        // against.
        origview = new SVGRect(view);

        // Each call creates a new pixbuf sized to the surface and hands it to the canvas.
        TinyPixbuf buf = new TinyPixbuf(width, height);
        pixelCanvas.setPixbuf(buf);
    }

    /** set antialiase option */
    public void setAntialiased(boolean isAA) {
        isAntialiased = isAA;
    }

    /** get antialiase flag */
    public boolean isAntialiased() {
        return isAntialiased;
    }

    /** Set dirty region */
    public void setDevDirtyRgn(TinyRect rct) {
        // Stores the caller's rectangle itself, so the setEmpty in computeClipRect later empties
        // that same object.
        devDirtyRgn = rct;
    }
    
    /** Get dirty region */
    public TinyRect getDevDirtyRgn() {
        return devDirtyRgn;
    }
    
    /**
     * Clear pixel canvas on a region.
     * @param rect region to clear
     */
    public void clearRect(TinyRect rect) {
        // Clearing is done by the canvas's fillRect, the same call computeClipRect makes before
        // painting.
        pixelCanvas.fillRect(rect);
    }
    
    /**
     * Get the 32-bit ARGB pixbuffer.
     * @return <code>int[]</code> pixbuffer
     */
    public int[] getPixels32() {
        return pixelCanvas.getPixels32();
    }
    
    /**
     * Does nothing without a consumer; otherwise pixels are sent only when a non-empty clip was
     * painted, while imageComplete is signalled either way, and the consumer is checked again
     * before each of those calls.
     */
    private final void repaintRegion(boolean clear) {
        if (!hasConsumer()) {
            return;
        }
        if (computeClipRect(clear)) {
            if (hasConsumer()) {
                sendPixels();
            }
        }
        if (hasConsumer()) {
            imageComplete();
        }
    }
    
    // Compute clip rect and clear pixbuffer if necessary
    private final synchronized boolean computeClipRect(boolean clear) {
        // With clear false the whole surface is repainted; with clear true the dirty rectangle is
        // grown by two pixels per side and clamped to the surface, so dirty x 10..30, y 0..5 on a
        // 100 by 50 surface becomes x 8..32, y 0..7.
        if (!clear) {
            // no clear, use full region
            clipRect = new TinyRect(0, 0, width, height);
        } else {
            clipRect = new TinyRect(devDirtyRgn);
            // grow the dirty region by two pixels on each side
            clipRect.xmin = clipRect.xmin - 2;
            clipRect.xmax = clipRect.xmax + 2;
            clipRect.ymin = clipRect.ymin - 2;
            clipRect.ymax = clipRect.ymax + 2;
            clipRect.xmin = TinyUtil.max(clipRect.xmin, 0);
            clipRect.xmax = TinyUtil.min(clipRect.xmax, width);
            clipRect.ymin = TinyUtil.max(clipRect.ymin, 0);
            clipRect.ymax = TinyUtil.min(clipRect.ymax, height);
            // check for empty rect
            if (clipRect.xmin >= clipRect.xmax 
            		|| clipRect.ymin >= clipRect.ymax)
                clipRect.setEmpty();
        }
        // The dirty region is emptied before painting whatever the outcome, so a later repaint
        // does nothing until something marks an area dirty again.
        devDirtyRgn.setEmpty();
        if (clipRect.isEmpty()) {
            return false;
        }
        // When the canvas has a clip set, the cleared band spans the full surface width while
        // keeping the computed rows.
        if (pixelCanvas.hasClip) {
            clipRect.xmin = 0;
            clipRect.xmax = width;
        }
        // The area is cleared first and the tree painted over it; the method is synchronized, so
        // two threads cannot interleave clip computation and painting on the shared canvas and
        // clipRect.
        pixelCanvas.fillRect(clipRect);
        if (rootElement != null) {
            rootElement.paint(this);
        }
        return true;
    }
    
    /**
     * Parse an XML document from textual input or binary data.
     * The DOM tree is returned.
     */
    public SVGDocument parse(InputStream is) throws Exception {
        // All loader state is reset so a parse can follow an earlier one on the same object; the
        // new document takes this object's current width and height as its viewport, which
        // percentage lengths on the root element resolve against.
        attributeHandle = 0;
        currentTagHandle = 0;
        parser.reset();
        parser.input = is;
        parsedDocument = new SVGDocument(null);
        parsedDocument.viewportHeight = height;
        parsedDocument.viewportWidth = width;
        currentNode = parsedDocument;
        // The document gets tag ID 300 and is pushed as the stack base, so the outermost svg
        // element's startElement finds a document to set as root.
        currentNode.tagID = 300;
        elementStack.count = 0;
        pushElement(currentNode);
        // The parser is pulled one event at a time until it reports an error or the end of the
        // document; on an error the partly built tree is returned without an exception.
        do {
            parser.next();
        } while (parser.errorFlags
        		== XmlParser.ERROR_NONE 
        		&& parser.eventType 
        		!= XmlParser.EVENT_END_DOCUMENT);
        // The returned document is not installed for rendering; setSVGDocument does that.
        return parsedDocument;
    }
    /**
     * Returns its argument so a push can be used inside an expression.
     */
    private final Object pushElement(Object elem) {
        elementStack.addElement(elem);
        return elem;
    }
    /**
     * The top is read before it is removed, so the element returned is the one that was on top.
     */
    private final Object popElement() {
        int ndx = elementStack.count - 1;
        Object e = peekElement();
        elementStack.removeElementAt(ndx);
        return e;
    }
    /**
     * Returns null on an empty stack instead of failing.
     */
    private final Object peekElement() {
        int ndx = elementStack.count - 1;
        if (ndx < 0) {
            return null;
        }
        return elementStack.data[ndx];
    }

    /** start document callback */
    public void startDocument() { }
    
    /** end document callback */
    public void endDocument() { }

    /** attribute name callback */
    public void attributeName(char[] chars, int ofs, int len) {
        // The handle is kept for the attributeValue callback that follows, so a name callback must
        // come before its value callback.
        attributeHandle = SVGNode.getAttributeHandle(chars, ofs, len);
    }    
    
    /** char data callback */
    public void charData(char[] chars, int ofs, int len) {
        // ignore all but text element data
        if (currentNode.tagID == 29) {
            ((SVGTextElem) currentNode).setText(chars, 0, len);
        }
    }

    /** start element callback */
    public void startElement(char[] chars, int ofs, int len) {
        // Every element is created and pushed, even one not attached to a parent, so the pop in
        // endElement always matches this push.
        currentTagHandle = SVGNode.getElementHandle(chars, ofs, len);
        currentNode = createElement(parsedDocument, currentTagHandle);
        switch (currentNode.tagID) {
            // These are the contained elements that may exist in an SVG
            // element
            // tree. Append to current element.
            case 0:
            // Tags listed here become children of the element on top of the stack, appended at the
            // end (index -1); other tags apart from 27 are still pushed and can receive attributes
            // and children, but are not linked into the tree.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 14:
            case 15:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 28:
            case 29:
            case 31:
                ((SVGNode)peekElement()).addChild(currentNode, -1);
                break;
                
            // The root element - set document root.
            case 27:
                ((SVGDocument)peekElement()).setRootElement(
                        (SVGSVGElem)currentNode);
                // This case expects the stack top to be the SVGDocument, as it is for the
                // outermost element, and makes the new node that document's root.
                break;
        }
        pushElement(currentNode);
    }
    
    /** end element callback */
    public void endElement() {
        // The popped element gets init only after all its attributes and children have been set,
        // and it stays as currentNode afterwards.
        currentNode = (SVGNode)popElement();
        currentNode.init();
    }

    /** attribute value callback */
    public void attributeValue(char[] chars, int ofs, int len) {
        // Tag 32 elements ignore all attributes; for others the value is parsed with the handle
        // left by attributeName, and a failure in setAttribute is printed and skipped so one bad
        // attribute does not stop the parse.
        if (currentNode.tagID != 32) {
            // set attribute
            Object value = parseAttributeValue(currentNode, attributeHandle, 
                    chars, ofs, len);
            try {
                currentNode.setAttribute(attributeHandle, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set the document for this renderer. 
     * @param document document to set
     */
    public void setSVGDocument(SVGDocument document) {
        // A null document is ignored and the current one kept; the root element is taken from the
        // new document and may be null, which setCamera and computeClipRect check for.
        if (document != null) {
            rootDocument = document;
            rootElement = rootDocument.getRootElement();
            rootDocument.renderer = this;
        }
    }

    /** 
     * Get the document for this renderer.
     * @return reference to document 
     */
    public SVGDocument getSVGDocument() {
        return rootDocument;
    }
    
    /**
     * Create document element. This can be overriden
     * to add events or special capabilities to elements.
     * @param tag tag handle to create
     * @return node for tag
     */
    protected SVGNode createElement(SVGDocument doc, int tag) {
        // Starts from SVGUnknownElem so any tag without a case still gets a node; the switch only
        // swaps in a more specific class.
        SVGNode e = new SVGUnknownElem(doc);
        switch (tag) {
            case 27:
                e = new SVGSVGElem(doc);
                break;
                
            case 29:
                e = new SVGTextElem(doc);
                break;
                
            case 25:
                e = new SVGRectElem(doc);
                break;
                
            case 5:
            case 8:
                e = new SVGEllipseElem(doc);
                break;
                
            case 0:
            case 14:
                e = new SVGGroupElem(doc);
                break;

            // Tag 6 gets a group whose display starts at 35, the same value attribute case 22
            // yields when its value handle is 35.
            case 6:
                e = new SVGGroupElem(doc);
                ((SVGGroupElem) e).display = 35;
                break;

            case 28:
                e = new SVGGroupElem(doc);
                break;
                
            case 17:
                e = new SVGImageElem(doc);
                break;
                
            case 18:
                e = new SVGLineElem(doc);
                break;
                
            case 23:
            case 24:
                e = new SVGPolygonElem(doc);
                break;
                
            case 22:
                e = new SVGPathElem(doc);
                break;
            
            // fonts
                
            case 9:
                e = new SVGFontElem(doc);
                break;
                
            case 10:
                e = new SVGFontFaceElem(doc);
                break;

            case 15:
            case 20:
                e = new SVGGlyphElem(doc);
                break;                
                
            case 31:
                e = new SVGUseElem(doc);
                break;
        }
        // The tag ID is set after the switch, so every node, known or not, carries the handle it
        // was created for, which the switch in startElement and the tag checks in
        // parseAttributeValue rely on.
        e.tagID = tag;
        return e;
    }

    /**
     * Parse an attribute value. This is a convenience method that
     * handles individual attributes.
     * @param node source node needed to validate attribute
     * @param name name of the attribute
     * @param value attribute value to parse
     * @return Object that represents the attribute value
     */
    public Object parseAttribute(SVGNode node, String name, String value) {
        // String-based entry point: name and value are turned into char arrays and looked up the
        // same way the XML callbacks do, starting at offset 0.
        char[] nchar = name.toCharArray();
        int attr = SVGNode.getAttributeHandle(nchar, 0, name.length());
        char[] vchar = value.toCharArray();
        return parseAttributeValue(node, attr, vchar, 0, value.length());
    }
    
    /**
     * Parse an attribute value according to attribute type.
     * @param attr attribute handle to parse
     * @param src character array to parse value from
     * @param ofs offset into character array
     * @param len length of value 
     * @return Object that represents the attribute value
     */
    protected Object parseAttributeValue(SVGNode node, 
    		int attr, char[] src, int ofs, int len) {
        // Each case either sets value, which is boxed as an SVGNumber at the end, or builds svgObj
        // directly; attributes with no case fall to default and come back as SVGNumber 0. The
        // value handle is computed once up front for the keyword cases.
        int value = 0;
        Object svgObj = null;
        int valueHandle = SVGNode.getAttributeValueHandle(src, ofs, len);
        switch (attr) {
            case 5:
            case 8:
            case 21:
            case 39:
            case 93:
                // Integer attributes are read in base 10 from index 0 of src for len characters.
                value = SVGNumber.parseInt(src, 0, len, 10);
                break;

            case 9:
                svgObj = new String(src, ofs, len);
                break;
                
            case 15:
                // A value whose handle is 35 means no color; any other text goes through
                // parseColor, which yields TinyColor.INHERIT when it cannot read the text.
                if (valueHandle == 35) {
                    svgObj = TinyColor.NONE;
                } else {
                    svgObj = parseColor(src, ofs, len);
                }
                break;

            case 18:
            case 19:
            case 60:
            case 67:
            case 68:
            case 102:
            case 103:
            case 115:
            case 116:
                value = SVGNumber.parseFix(src, ofs, len);
                break;

            // Path data on a node with tag 15 is read in integer mode, where numbers go through
            // SVGNumber.parseInt; all other paths use fixed point.
            case 20:
                if (node != null 
                		&& node.tagID == 15) {
                    svgObj = parsePathData(src, len, true);
                } else {
                    svgObj = parsePathData(src, len, false);
                }
                break;

            // Keyword attributes like this one keep the value handle itself when it matches the
            // accepted keyword and otherwise take a fixed default handle, here 27; the later
            // keyword cases follow the same pattern with two or three choices.
            case 22:
                if (valueHandle == 35) {
                    value = 35;
                } else {
                    value = 27;
                }
                break;

            // colors and colornames
            case 25:
            // Paint attributes accept three forms: handle 35 gives TinyColor.NONE, handle 17 gives
            // TinyColor.CURRENT, and any other text is parsed as a color.
            case 74:
                if (valueHandle == 35) {
                    svgObj = TinyColor.NONE;
                } else if (valueHandle == 17) {
                    svgObj = TinyColor.CURRENT;
                } else {
                    svgObj = parseColor(src, ofs, len);
                }
                break;

            case 26:
                if (valueHandle == 36) {
                    value = 36;
                } else {
                    value = 22;
                }
                break;

            case 27:
            case 41:
            case 63:
            case 64:
            case 81:
            case 95:
            case 106:
                svgObj = new String(src, ofs, len);
                break;

            case 28:
            case 76:
            case 79:
            case 80:
            case 100:
            case 114:
                value = SVGNumber.parseFix(src, ofs, len);
                break;

            // percentage, numbers and lengths
            case 38:
                // Only the root svg element (tag 27) resolves units and percentages through
                // parseLength, against the viewport height here and the width in case 98; other
                // elements take the plain fixed-point number.
                if (node != null 
                		&& node.tagID == 27) {
                    value = parseLength(node, LENGTH_HEIGHT, src, ofs, len);
                } else {
                    value = SVGNumber.parseFix(src, ofs, len);
                }
                break;

            case 98:
                if (node != null 
                		&& node.tagID == 27) {
                    value = parseLength(node, LENGTH_WIDTH, src, ofs, len);
                } else {
                    value = SVGNumber.parseFix(src, ofs, len);
                }
                break;

            // Point lists become a TinyPath holding one move followed by lines.
            case 58:
                svgObj = parsePolyPath(src, len);
                break;

            case 59:
                if (valueHandle == 35) {
                    value = 35;
                } else {
                    value = 55;
                }
                break;

            // parseNumberList returns null when the text holds no comma, and that case is stored
            // as SVG.STROKEDASHARRAYNONE.
            case 75:
                svgObj = parseNumberList(src, len);
                if (svgObj == null) {
                    svgObj = SVG.STROKEDASHARRAYNONE;
                }
                break;

            case 77:
                if (valueHandle == 44) {
                    value = 44;
                } else if (valueHandle == 49) {
                    value = 49;
                } else {
                    value = 15;
                }
                break;

            case 78:
                if (valueHandle == 44) {
                    value = 44;
                } else if (valueHandle == 12) {
                    value = 12;
                } else {
                    value = 33;
                }
                break;

            case 83:
                if (valueHandle == 32) {
                    value = 32;
                } else if (valueHandle == 21) {
                    value = 21;
                } else {
                    value = 50;
                }
                break;

            // The whole transform list is collapsed into one matrix by SVGTransform.getTinyMatrix
            // and wrapped in a single SVGTransform.
            case 85:
                TinyVector vec = parseTransformList(src, len);
                SVGTransform t = new SVGTransform();
                t.setMatrix(SVGTransform.getTinyMatrix(vec));
                svgObj = t;
                break;
                
            case 91:
                // Only the code of the character at index 0 of src is kept.
                value = src[0];
                break;

            case 96:
                // The viewBox is read as four fixed-point numbers into a new SVGRect.
                svgObj = new SVGRect();
                parseViewBox((SVGRect)svgObj, src, len);
                break;

            case 97:
                if (valueHandle == 53) {
                    value = 53;
                } else {
                    value = 24;
                }
                break;

            case 113:
                if (valueHandle == 40) {
                    value = 40;
                } else {
                    value = 18;
                }
                break;

            case 117:
                if (valueHandle == 31) {
                    value = 31;
                } else {
                    value = 19;
                }
                break;

            default:
                break;
        }
        return (svgObj != null) 
        	? svgObj : new SVGNumber(value);
    }

    // Parse length for initial viewbox and svg x y w h
    private int parseLength(SVGNode node, 
    		int which, char[] src, int ofs, int len) {
        // Returns a fixed-point length for the root element: percentages scale the viewport size,
        // a two-letter unit suffix multiplies the number by a per-unit factor, and a bare number
        // is limited to the viewport size.
        int result = 0;
        String value = new String(src, ofs, len);
        // The viewport size comes from viewportWidth and viewportHeight, which setPixelbuffer and
        // parse fill with the pixel width and height.
        int view_width = node.ownerDocument.viewportWidth;
        int view_height = node.ownerDocument.viewportHeight;

        value = value.trim();
        // The suffix tests run on the trimmed copy, while the number itself is parsed from src
        // with the suffix length dropped from len.
        if (value.endsWith("%")) {
            // percentage
            int nval = SVGNumber.parseFix(src, ofs, len - 1);
            if (which == LENGTH_WIDTH) {
                result = TinyUtil.div(TinyUtil.mul(view_width, nval), 100 << 8);
            } else {
                result = TinyUtil.div(TinyUtil.mul(view_height, nval), 100 << 8);
            }
        } else {
            // number without a two-letter unit suffix
            int nval = SVGNumber.parseFix(src, ofs, len - 2);
            // nval is parsed before the suffix is known, so it holds the text without its last two
            // characters; each unit then multiplies it by its factor through TinyUtil.mul, and
            // text with no recognised unit is parsed again in full below.
            if (value.endsWith("pc")) {
                result = TinyUtil.mul(nval, 3870);
                
            } else if (value.endsWith("pt")) {
                //pt = 1/72 * 90 dpi = (1.25) px
                result = TinyUtil.mul(nval, 323);        
            } else if (value.endsWith("in")) {
                result = TinyUtil.mul(nval, 23223);
                
            } else if (value.endsWith("cm")) {
                // cm = 1/2.54 * 90 dpi = (35.43307) px
                result = TinyUtil.mul(nval, 9143);
            
            } else if (value.endsWith("mm")) { 
                // mm = 1/10 * 35.4 = (3.543) px
                result = TinyUtil.mul(nval, 914);
                
            } else {
                // With no recognised unit the whole text is parsed and then capped so it never
                // exceeds the viewport width or height as compared here.
                result = SVGNumber.parseFix(src, ofs, len);
                if (which == LENGTH_WIDTH) {
                    result = result > view_width ? view_width : result;
                } else {
                    result = result > (view_height) 
                    	? (view_height) : result;
                }

            }
        }
        return result;
    }
    
    /**
     * Parse a color value to TinyColor.
     * @param src data to parse
     * @param ofs offset into data
     * @param len data length to process
     * @return TinyColor reference.
     */    
    protected TinyColor parseColor(char[] src, int ofs, int len) {
        // Null input or fewer than two characters yields TinyColor.INHERIT without any parsing.
        if (src == null || len < 2) {
            return TinyColor.INHERIT;
        }
        // copy source to a work buffer
        char[] lcs = new char[Math.max(len, 32)];
        // The work buffer holds at least 32 characters so the short hex form can be widened in
        // place; src, ofs and len now refer to this copy and the caller's array is left untouched.
        System.arraycopy(src, ofs, lcs, 0, len);
        ofs = 0;
        src = lcs;
        TinyColor result = null;
        
        int value = 0;
        // Three forms are tried in order: '#' hex, 'rgb(' triplets, then a name lookup; anything
        // not recognised falls back to TinyColor.INHERIT.
        if (src[ofs] == '#') {
            // try a hex value
            if (len == 4) {
                // A four-character '#rgb' is widened by doubling each digit, so '#abc' becomes
                // '#aabbcc' and len becomes 7; green and blue are saved first because the shifts
                // overwrite their slots.
                char green = src[ofs + 2];
                char blue = src[ofs + 3];
                len += 3;
                src[ofs + 2] = src[ofs + 1];
                src[ofs + 3] = green;
                src[ofs + 4] = green;
                src[ofs + 5] = blue;
                src[ofs + 6] = blue;
            }
            // The alpha byte is forced to 0xff, so hex colors are always opaque.
            value = 0xff000000 | SVGNumber.parseInt(src, ofs + 1, len, 16);
            result = new TinyColor(value);
        } else if (len > rgbPrefix.length 
                && 0 == SVGNode.compareRegion(src, ofs, rgbPrefix.length, 
                rgbPrefix, 0, rgbPrefix.length)) {
            // The text between the prefix and the last character is handed on, so 'rgb(255,0,0)'
            // of length 12 passes '255,0,0', the seven characters from index 4.
            String tmp = new String(src, ofs + rgbPrefix.length, 
            		len - rgbPrefix.length - 1);
            result = parseRgbColor(tmp.toCharArray(), tmp.length());
        } else {
            String cname = new String(src, ofs, len);
            // Names go to the colorNames table; a miss returns null, which becomes INHERIT below.
            result = (TinyColor)colorNames.get(cname);
        }
        if (result == null) {
            result = TinyColor.INHERIT;
        }

        return result;
    }
    
    private TinyColor parseRgbColor(char[] src, int len) {
        // Every '%' is replaced with a space in the given array, which both makes the number
        // reader stop there and records that the channels are percentages.
        boolean hasPercent = false;
        for (int i = 0; i < len; i++) {
            if (src[i] == '%') {
                src[i] = ' ';
                hasPercent = true;
            }
        }
        // Each channel is read with nextFixed and shifted right by 8 to drop the fractional bits,
        // so '128' becomes 128.
        setInput(src, len);
        nextChar();
        skipWhitespace();
        int alpha = 0xff;
        int red = nextFixed();
        red >>= 8;
        skipCommaWhitespace();
        int green = nextFixed();
        green >>= 8;
        skipCommaWhitespace();
        int blue = nextFixed();
        blue >>= 8;
        
        TinyColor result = new TinyColor(0xff000000);
        // normalize
        if (hasPercent) {
            // Percent channels are rescaled to 0..255 with integer division, so 50% gives 255 * 50
            // / 100 = 127.
            red = 255 * red / 100;
            green = 255 * green / 100;
            blue = 255 * blue / 100;
        }
        // Alpha is fixed at 0xff and channels are combined by addition, so a channel above 255
        // carries into the next byte.
        result.value = (alpha << 24) + (red << 16) + (green << 8) + blue;
        return result;            
    }

    // <viewbox>
    private void parseViewBox(SVGRect result, char[] src, int len) {
        // Reads x, y, width and height in that order, separated by whitespace and at most one
        // comma; '0 0 100 50' gives width 100 and height 50 in fixed point.
        setInput(src, len);
        nextChar();
        skipWhitespace();
        result.x = nextFixed();
        skipCommaWhitespace();
        result.y = nextFixed();
        skipCommaWhitespace();
        result.width = nextFixed();
        skipCommaWhitespace();
        result.height = nextFixed();
    }
    
    /**
     * Parse a comma separated number list to fixed point code.  
     * @param src character array to parse
     * @param len length of character array
     * @return number list, or null for a single number
     */
    protected int[] parseNumberList(char[] src, int len) {
        // Commas are counted to size the array, so '5,3,2' has two commas and yields three
        // numbers; semicolons are not counted, though skipCommaWhitespace steps over them.
        setInput(src, len);
        int num_numbers = 0;
        for (int i = 0; i < len; i++) {
            if (src[i] == ',') {
                num_numbers++;
            }
        }
        // With no comma the method returns null rather than a one-element array, so callers must
        // treat null as the single-number case.
        if (++num_numbers == 1) {
            // So 0 separators = 1 number.
            return null;
        }
        int[] nums = new int[num_numbers];
        // nextChar primes currentChar with the first character before any reading, which every
        // scanner entry here needs.
        nextChar();
        skipWhitespace();
        for (int i = 0; i < num_numbers; i++) {
            nums[i] = nextFixed();
            skipCommaWhitespace();
        }
        return nums;
    }
    
    /**
     * Parse a point given as [float, float].
     * @param src char array to parse
     * @param len length of char array
     * @return parsed point data of type TinyPoint
     */
    protected TinyPoint parsePoint(char[] src, int len) {
        // Reads x then y as fixed-point numbers separated by whitespace and at most one comma.
        setInput(src, len);
        TinyPoint point = new TinyPoint();
        nextChar();
        skipWhitespace();
        point.x = nextFixed();
        skipCommaWhitespace();
        point.y = nextFixed();
        return point;
    }

    /**
     * Parse a list of points used to create polygon and polyline elements.
     * @param src char[] with path data
     * @param len char array length
     * @return TinyPath that represents the polypath
     */
    protected TinyPath parsePolyPath(char[] src, int len) {
        // The first pair becomes a moveTo and each later pair a lineTo, so '10,20 30,40 50,60'
        // gives one move and two lines; reading stops once the cursor reaches the end of input.
        setInput(src, len);
        TinyPath path = new TinyPath(20);
        // Read the first point from current buffer
        nextChar();
        skipWhitespace();
        int x = nextFixed();
        skipCommaWhitespace();
        path.moveTo(x, nextFixed());
        skipCommaWhitespace();

        while ( currentChar != -1) {
            x = nextFixed();
            skipCommaWhitespace();
            path.lineTo(x, nextFixed());
            skipCommaWhitespace();
        }    
        return path;
    }

    /**
     * Reads the token starting at currentChar and converts it with SVGNumber.parseFix; on return
     * currentChar is the delimiter that ended the token.
     */
    protected int nextFixed() {
        readNumberToken();
        return SVGNumber.parseFix(tokenBuffer, 0, tokenLength);
    }
    
    /**
     * The current character is always taken as the first token character, then characters are
     * added until whitespace, comma, semicolon or end of input; a sign or letter inside is kept,
     * so '1-2' is one token here.
     */
    private void readNumberToken() {
        tokenLength = 0;
        appendChar();
        // -- Read bytes until delimiter
        while (true) {
            nextChar();
            switch (currentChar) {
                case 0x20:
                case 0x9:
                case 0xD:
                case 0xA:
                case ',':
                case ';':
                    return;
            }
            if (currentChar == -1) {
                return;
            }
            appendChar();
        }
    }
    /**
     * Token buffer shared by all scanners in this object; appendChar grows it on demand and
     * tokenLength is its fill count.
     */
    char[] tokenBuffer = new char[32];
    int tokenLength;
    /**
     * When full, the buffer is copied into one twice the size, 32 to 64 and so on, so a token of
     * any length fits.
     */
    protected void appendChar() {
        if (tokenLength >= tokenBuffer.length) {
            char[] tmp = new char[2 * tokenBuffer.length];
            for (int i = 0; i < tokenLength; i++) {
                tmp[i] = tokenBuffer[i];
            }
            tokenBuffer = tmp;
        }
        tokenBuffer[tokenLength++] = (char)currentChar;
    }
    
    /**
     * Advances past spaces, tabs, carriage returns and line feeds and stops on the first other
     * character, including -1 at end of input.
     */
    protected void skipWhitespace() {
        // -- Read WSP = (0x20 | 0x9 | 0xD | 0xA);
        while (true) {
            switch (currentChar) {
                case 0x20:
                case 0x9:
                case 0xD:
                case 0xA:
                    nextChar();
                    continue;
            }
            break;
        }
    }

    /**
     * Skips whitespace, then at most one comma or semicolon and the whitespace after it, so '  ,
     * 7' stops on '7' while ',,7' stops on the second comma.
     */
    protected void skipCommaWhitespace() {
        while (true) { // -- Read WSP = (0x20 | 0x9 | 0xD | 0xA);
            switch (currentChar) {
                case 0x20:
                case 0x9:
                case 0xD:
                case 0xA:
                    nextChar();
                    continue;
            }
            break;
        }
        if (currentChar == ',' 
        		|| currentChar == ';') {
            while (true) { // -- Read WSP = (0x20 | 0x9 | 0xD | 0xA);
                nextChar();
                switch (currentChar) {
                    case 0x20:
                    case 0x9:
                    case 0xD:
                    case 0xA:
                        continue;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Points the shared cursor at index 0 of src with length as the end; currentChar keeps its old
     * value until the first nextChar.
     */
    protected void setInput(char[] src, int length) {
        inputChars = src;
        inputPos = 0;
        inputLength = length;
    }
    
    // Get the next character from the input buffer, -1 on end of input.
    protected void nextChar() {
        // currentChar is an int so the end marker -1 cannot be mistaken for any char value.
        if (inputPos == inputLength) {
            currentChar = -1;
        } else {
            currentChar = inputChars[inputPos++];
        }
    }
    
    /**
     * Shared scanner cursor: the array being read, the next read index, the end index and the
     * character last read.
     */
    char[] inputChars;
    int inputPos;
    int inputLength;
    int currentChar;

    ////////////////////////////////////////////////////////////////////////////
    // --- Parse point data.
    ////////////////////////////////////////////////////////////////////////////

    private final void parseMoveTo(int d) {
        // nextChar consumes the 'M' or 'm' itself; the error flag is cleared so the checks after
        // each number only see failures from this command.
        nextChar();
        skipWhitespace();
        
        error = ERR_OK;
        int ax = parseNumberToken();
        skipCommaWhitespace();
        int ay = parseNumberToken();
        if (error != ERR_OK) {
            return;
        }
        // Relative moves add to the current point; both forms also set the last control point to
        // the new point, so a smooth curve right after a move reflects onto that point.
        if (d == 'm') { // Relative move
            currentX = currentX + ax;
            lastControlX = currentX;
            currentY = currentY + ay;
            lastControlY = currentY;
            path.moveTo(currentX, currentY);
        } else { // Absolute move
            currentX = ax;
            lastControlX = currentX;
            currentY = ay;
            lastControlY = currentY;
            path.moveTo(currentX, currentY);
        }
        // Trailing separators are skipped so the fall-through into parseLineTo starts on the next
        // number or command letter.
        skipCommaWhitespace();
    }
    
    //
    // LineTo
    //
    private void parseLineTo(int d) {
        // The command letter is consumed only when it is under the cursor; when reached by
        // fall-through from a move, the cursor is already on coordinates, so 'M10 10 20 20' adds
        // lineTo(20, 20) after the move.
        if (currentChar == d) {
            nextChar();
        }
        skipWhitespace();
        error = ERR_OK;
        while (true) {
            // Each pass needs a character that can start a number; any other character, such as
            // the next command letter, ends the command and hands control back to parsePathData.
            switch (currentChar) {
                case '+':
                case '-':
                case '.':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    break;
                default:
                    return;
            }
            int x = parseNumberToken();
            skipCommaWhitespace();
            int y = parseNumberToken();
            if (error != ERR_OK) {
                return;
            }
            // 'l' coordinates are offsets from the current point, so after 'm1 1' the pair '2 2'
            // ends at (3, 3).
            if (d == 'l') {
                // Relative lineto
                currentX = currentX + x;
                lastControlX = currentX;
                currentY = currentY + y;
                lastControlY = currentY;
                path.lineTo(currentX, currentY);
            } else {
                currentX = x;
                lastControlX = currentX;
                currentY = y;
                lastControlY = currentY;
                path.lineTo(currentX, currentY);
            }
            skipCommaWhitespace();
        }
    }

    // Handle all the curveto commands
    private final void parseCurveCommand(int d) {
        // Consumes the command letter, then repeats the command for each further coordinate group,
        // so 'C' followed by twelve numbers adds two curves.
        nextChar();
        skipWhitespace();
        
        // do loop parse numbers till done
        error = ERR_OK;
        while (true) {
            switch (currentChar) {
                case '+':
                case '-':
                case '.':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    break;
                default:
                    return;
            }
            switch (d) {
                // Smooth curves reflect the previous control point through the current point: with
                // current (10, 10) and last control (5, 10) the first control point becomes (15,
                // 10).
                case 'S': 
                    {
                        // Absolute smooth cubic bezier
                        int x2 = parseNumberToken();
                        skipCommaWhitespace();
                        int y2 = parseNumberToken();
                        skipCommaWhitespace();
                        int x = parseNumberToken();
                        skipCommaWhitespace();
                        int y = parseNumberToken();
                        if (error != ERR_OK) {
                            return;
                        }
                        int xc = 2 * currentX - lastControlX;
                        int yc = 2 * currentY - lastControlY;
                        lastControlX = x2;
                        lastControlY = y2;
                        currentX = x;
                        currentY = y;
                        path.curveToCubic(xc, yc, x2, y2, x, y);
                    }
                    break;
                // Relative coordinates are turned absolute before being stored, so lastControlX
                // and lastControlY always hold an absolute point for the next reflection.
                case 's':
                    {
                        // Relative smooth cubic bezier
                        int x2 = parseNumberToken();
                        skipCommaWhitespace();
                        int y2 = parseNumberToken();
                        skipCommaWhitespace();
                        int x = parseNumberToken();
                        skipCommaWhitespace();
                        int y = parseNumberToken();
                        if (error != ERR_OK) {
                            return;
                        }
                        int xc = 2 * currentX - lastControlX;
                        int yc = 2 * currentY - lastControlY;
                        lastControlX = currentX + x2;
                        lastControlY = currentY + y2;
                        currentX = currentX + x;
                        currentY = currentY + y;
                        path.curveToCubic(xc, yc, lastControlX, lastControlY, 
                                currentX, currentY);
                    }
                    break;
                case 'C':
                    {
                        // Absolute curveto
                        int x1 = parseNumberToken();
                        skipCommaWhitespace();
                        int y1 = parseNumberToken();
                        skipCommaWhitespace();
                        int x2 = parseNumberToken();
                        skipCommaWhitespace();
                        int y2 = parseNumberToken();
                        skipCommaWhitespace();
                        int x = parseNumberToken();
                        skipCommaWhitespace();
                        int y = parseNumberToken();
                        if (error != ERR_OK) {
                            return;
                        }
                        lastControlX = x2;
                        lastControlY = y2;
                        currentX = x;
                        currentY = y;
                        path.curveToCubic(x1, y1, x2, y2, x, y);
                    }
                    break;
                case 'c':
                    {
                        // Relative curveto
                        int x1 = parseNumberToken();
                        skipCommaWhitespace();
                        int y1 = parseNumberToken();
                        skipCommaWhitespace();
                        int x2 = parseNumberToken();
                        skipCommaWhitespace();
                        int y2 = parseNumberToken();
                        skipCommaWhitespace();
                        int x = parseNumberToken();
                        skipCommaWhitespace();
                        int y = parseNumberToken();
                        if (error != ERR_OK) {
                            return;
                        }
                        int cx1 = currentX + x1;
                        int cy1 = currentY + y1;
                        lastControlX = currentX + x2;
                        lastControlY = currentY + y2;
                        currentX = currentX + x;
                        currentY = currentY + y;
                        path.curveToCubic(cx1, cy1, 
                                lastControlX, lastControlY, currentX, currentY);
                    }
                    break;
                // Quadratic commands record their single control point so a following 'T' or 't'
                // can reflect it.
                case 'Q':
                    {
                        // Absolute quadric bezier
                        int x1 = parseNumberToken();
                        skipCommaWhitespace();
                        int y1 = parseNumberToken();
                        skipCommaWhitespace();
                        int x = parseNumberToken();
                        skipCommaWhitespace();
                        int y = parseNumberToken();
                        if (error != ERR_OK) {
                            return;
                        }
                        lastControlX = x1;
                        lastControlY = y1;
                        currentX = x;
                        currentY = y;
                        path.curveTo(x1, y1, x, y);
                    }
                    break;
                case 'q':
                    {
                        // Relative quadric bezier
                        int x1 = parseNumberToken();
                        skipCommaWhitespace();
                        int y1 = parseNumberToken();
                        skipCommaWhitespace();
                        int x = parseNumberToken();
                        skipCommaWhitespace();
                        int y = parseNumberToken();
                        if (error != ERR_OK) {
                            return;
                        }
                        lastControlX = currentX + x1;
                        lastControlY = currentY + y1;
                        currentX = currentX + x;
                        currentY = currentY + y;
                        path.curveTo(lastControlX, lastControlY, 
                                currentX, currentY);
                    }
                    break;
                // The reflected point becomes the new last control point, so a chain of 'T'
                // commands keeps reflecting from each generated control point.
                case 'T':
                    {
                        // Absolute smooth quadric bezier
                        int x = parseNumberToken();
                        skipCommaWhitespace();
                        int y = parseNumberToken();
                        if (error != ERR_OK) {
                            return;
                        }
                        int xc = 2 * currentX - lastControlX;
                        lastControlX = xc;
                        int yc = 2 * currentY - lastControlY;
                        lastControlY = yc;
                        currentX = x;
                        currentY = y;
                        path.curveTo(xc, yc, x, y);
                    }
                    break;
                case 't':
                    {
                        // Relative smooth quadric bezier
                        int x = parseNumberToken();
                        skipCommaWhitespace();
                        int y = parseNumberToken();
                        if (error != ERR_OK) {
                            return;
                        }
                        int xc = 2 * currentX - lastControlX;
                        lastControlX = xc;
                        int yc = 2 * currentY - lastControlY;
                        lastControlY = yc;
                        currentX = currentX + x;
                        currentY = currentY + y;
                        path.curveTo(xc, yc, currentX, currentY);
                    }
                    break;
                // Horizontal and vertical lines, like plain lines, set the last control point to
                // the end point, so a smooth curve after them uses the current point as its first
                // control.
                case 'H':
                    {
                        // Absolute horizontal lineto
                        int x = parseNumberToken();
                        if (error != ERR_OK) {
                            return;
                        }
                        currentX = x;
                        lastControlX = currentX;
                        lastControlY = currentY;
                        path.lineTo(currentX, currentY);
                    }
                    break;
                case 'h':
                    {
                        // Relative horizontal lineto
                        int x = parseNumberToken();
                        if (error != ERR_OK) {
                            return;
                        }
                        currentX = currentX + x;
                        lastControlX = currentX;
                        lastControlY = currentY;
                        path.lineTo(currentX, currentY);
                    }
                    break;
                case 'V':
                    {
                        // Absolute vertical lineto
                        int y = parseNumberToken();
                        if (error != ERR_OK) {
                            return;
                        }
                        currentY = y;
                        lastControlX = currentX;
                        lastControlY = currentY;
                        path.lineTo(currentX, currentY);
                    }
                    break;
                case 'v':
                    {
                        // Relative vertical lineto
                        int y = parseNumberToken();
                        if (error != ERR_OK) {
                            return;
                        }
                        currentY = currentY + y;
                        lastControlX = currentX;
                        lastControlY = currentY;
                        path.lineTo(currentX, currentY);
                    }
                    break;
                default:
                    break;
            }
            skipCommaWhitespace();
        }
    }

    // Skip ahead to next move command character
    private final void skipToCommand() {
        // Skips characters until an 'M' or 'm' or end of input; everything in between, such as an
        // arc command and its numbers, is dropped.
        while (true) {
            switch (currentChar) {
                case 'M':
                case 'm':
                    return;
                default:
                    if (currentChar == -1) {
                        return;
                    }
            }
            nextChar();
        }
    }

    /**
     * In integer mode tokens go through SVGNumber.parseInt in base 10, otherwise
     * SVGNumber.parseFix; either way SVGNumber.error, read right after the call, is OR-ed into
     * error so one failure stays set until the flag is cleared.
     */
    private int parseNumberToken() {
        readNumberString();
        int value;
        if (integerMode) {
            value = SVGNumber.parseInt(tokenBuffer, 0, tokenLength, 10);
            error |= SVGNumber.error;
        } else {
            value = SVGNumber.parseFix(tokenBuffer, 0, tokenLength);
            error |= SVGNumber.error;
        }
        return value;
    }
    
    /**
     * Path tokens end at whitespace, a comma, any path command letter or a sign; since the first
     * character is appended before the check, a leading sign is kept while a later one starts the
     * next number, so '10-5' reads as 10 then -5.
     */
    private final void readNumberString() {
        tokenLength = 0;
        appendChar();
        while (true) {
            nextChar();
            switch (currentChar) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                case 'Z':
                case 'z':
                    // -- Expressed as drawing command
                case 'M':
                case 'm':
                case 'L':
                case 'l':
                case 'C':
                case 'c':
                case 'T':
                case 't':
                case 'Q':
                case 'q':
                case 'S':
                case 's':
                case 'H':
                case 'h':
                case 'V':
                case 'v':
                case 'A':
                case 'a':
                case ',':
                case '-':
                case '+':
                    // Delimiters
                    return;
            }
            if (currentChar == -1) {
                return;
            }
            appendChar();
        }
    }
    
    private final void finishPath() {
    }
    
    // Close/complete the current sub-path.
    private final void closePath() {
        // After closing, the current point is read back from the path so relative commands after
        // 'z' start from the point the path reports.
        path.closePath();
        TinyPoint cur = path.getCurrentPoint();
        currentX = cur.x;
        currentY = cur.y;
    }
    
    /**
     * Path under construction and the pen state used by parsePathData; all are reset at the start
     * of each call and shared by the command helpers.
     */
    private TinyPath path;
    
    private int currentX; // current x point in path
    private int currentY; // current y point in path
    private int lastControlX; // control point for beziers
    private int lastControlY; // control point for beziers

    /**
     * error is a bit set: helpers OR SVGNumber.error into it and compare it with ERR_OK after each
     * group of numbers.
     */
    public static final int ERR_OK = 0;
    public static final int ERR_FORMAT = 1;

    public int error; // error flags returned by parse to calling function

    /**
     * Set by parsePathData for one parse and read by parseNumberToken to choose integer or
     * fixed-point conversion.
     */
    boolean integerMode;
    
    // parse path data into a path
    protected TinyPath parsePathData(char[] src, int srclen, 
    		boolean integerMode) {
        // Pen and control points start at the origin and the error flag is cleared, so an absolute
        // and a relative first move land on the same point.
        this.integerMode = integerMode;
        setInput(src, srclen);
        
        // init and create start point
        currentX = 0;
        currentY = 0;
        lastControlX = 0;
        lastControlY = 0;
        path = new TinyPath(20);
        error = ERR_OK;
        
        nextChar();
        // Dispatch on the current character: whitespace is skipped, curve and H/V letters go to
        // parseCurveCommand, 'M' and 'm' fall through into the matching line case after the move,
        // 'z' closes the subpath, end of input stops, and any other character skips ahead to the
        // next move.
        MAINLOOP: while (true) {
            switch (currentChar) {
                case 0x20:
                case 0x9:
                case 0xD:
                case 0xA:
                    nextChar();
                    continue MAINLOOP;
                    
                    // Beziers
                case 'C':
                case 'c':
                case 'Q':
                case 'q':
                case 'S':
                case 's':
                case 'T':
                case 't':
                    // Lines
                case 'H':
                case 'h':
                case 'V':
                case 'v':
                    {
                        parseCurveCommand(currentChar);
                        if (error != ERR_OK) {
                            break MAINLOOP;
                        }
                    }
                    continue MAINLOOP;

                case 'M':
                    parseMoveTo('M');
                    // -- On errors, break, otherwise proceed below
                    if (error != ERR_OK) {
                        // No break follows a successful move, so control continues into case 'L'
                        // and any pairs after the move's own become lineTo calls.
                        break MAINLOOP;
                    }

                case 'L':
                    parseLineTo('L');
                    if (error != ERR_OK) {
                        break MAINLOOP;
                    }
                    continue MAINLOOP;

                case 'z':
                case 'Z':
                    nextChar();
                    closePath();
                    continue MAINLOOP;

                case 'm':
                    parseMoveTo('m');
                    // -- On errors, break, otherwise proceed below
                    if (error != ERR_OK) {
                        // As with 'M', a successful relative move continues into case 'l', so
                        // extra pairs become relative lines.
                        break MAINLOOP;
                    }

                case 'l':
                    parseLineTo('l');
                    if (error != ERR_OK) {
                        break MAINLOOP;
                    }
                    continue MAINLOOP;
                    
                // End of input ends the loop without an error.
                case -1:
                    break MAINLOOP;
                    
                default:
                    skipToCommand();
                    continue MAINLOOP;
            }
        }
        
        // -- Skip trailing white space
        skipWhitespace();
        
        // Any number error replaces the whole path with a 256 by 256 rectangle at the origin,
        // discarding the segments already added.
        if (error != ERR_OK) {
            return TinyPath.rectToPath(0, 0, 256, 256);
        } else {
            finishPath();
            return path;
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////
    //
    //  Main parsing of transforms.
    //
    //////////////////////////////////////////////////////////////////////////////
    
    private SVGTransform currentTransform;
    /**
     * Transforms collected by the parse helpers during one parseTransformList call;
     * currentTransform is the one most recently added.
     */
    private TinyVector transforms;

    /**
     * Reads one character per pass and dispatches on it: 's' is followed by a second letter
     * choosing skew or scale, 'm', 't' and 'r' pick matrix, translate and rotate, separators are
     * skipped, and anything else skips to the next ')'. Each helper leaves the cursor on or before
     * the closing parenthesis, which the next pass steps past.
     */
    protected TinyVector parseTransformList(char[] src, int len) {
        transforms = new TinyVector(10);
        
        error = ERR_OK;
        setInput(src, len);

        stop: while (true) {
            nextChar();
            switch (currentChar) {
                case 0xD:
                case 0xA:
                case 0x20:
                case 0x9:
                    // Skip this white space character
                    continue;
                
                case ',':
                    continue;
                    
                case 's':
                    nextChar();
                    switch (currentChar) {
                        case 'k':
                            parseSkew();
                            break;
                        case 'c':
                            parseScale();
                            break;
                        default:
                            skipToCloseParen();
                            break;
                    }
                    break;
                    
                case 'm':
                    parseMatrixTransform();
                    break;
                    
                case 't':
                    parseTranslate();
                    break;
                    
                case 'r':
                    parseRotate();
                    break;
                    
                case -1:
                    break stop;
                    
                default:
                    skipToCloseParen();
            }
            // A number error in any transform stops the loop.
            if (error != ERR_OK) {
                break stop;
            }
        }
        // -- Skip trailing white space
        skipWhitespace();
        // -- On error, no transform
        if (error != ERR_OK) {
            // On error the partial list is dropped and replaced by a single new TinyMatrix, so one
            // bad transform discards all others in the attribute.
            transforms = new TinyVector(1);
            transforms.addElement(new TinyMatrix());
        }
        return transforms;
    }
    
    // Parse a matrix transform
    private void parseMatrixTransform() {
        // has been 'parsed' but not consumed
        nextChar();
        // Flag error if we hit mismatched characters
        error = ERR_OK;
        // Each letter after the 'm' is checked in turn; a mismatch skips to ')' and adds nothing,
        // so a misspelled name is passed over without setting error.
        if (currentChar != 'a') {
            //expecting 'a'
            // skip to ')'
            skipToCloseParen();
            return;
        }
        nextChar();
        if (currentChar != 't') {
            skipToCloseParen();
            return;
            //expected 't'
        }
        nextChar();
        if (currentChar != 'r') {
            skipToCloseParen();
            return;
            //expected 'r';
        }
        nextChar();
        if (currentChar != 'i') {
            skipToCloseParen();
            return;
            //expected 'i';
        }
        nextChar();
        if (currentChar != 'x') {
            skipToCloseParen();
            return;
            //expected 'x'.
        }
        nextChar();
        skipWhitespace();
        
        if (currentChar != '(') {
            skipToCloseParen();
            return;
            //expecting '('
        }
        nextChar();
        skipWhitespace();
        
        // The four linear terms are read with SVGNumber.parseDoubleFix and the two translation
        // terms with parseFix, so they go through different fixed-point conversions; the six
        // numbers fill a, b, c, d, tx and ty in order.
        TinyMatrix matrix = new TinyMatrix();
        matrix.a = parseDoubleNumber();
        skipCommaWhitespace();
        matrix.b = parseDoubleNumber();
        skipCommaWhitespace();
        matrix.c = parseDoubleNumber();
        skipCommaWhitespace();
        matrix.d = parseDoubleNumber();
        skipCommaWhitespace();
        matrix.tx = parseFixedNumber();
        skipCommaWhitespace();
        matrix.ty = parseFixedNumber();
        if (error != ERR_OK) {
            return;
        }
        skipWhitespace();
        // Make sure we have a ')' at end of expression
        if (currentChar != ')') {
            skipToCloseParen();
            return;
        }
        // Only a complete 'matrix(' with all six numbers and a closing parenthesis adds a
        // transform.
        currentTransform = new SVGTransform();
        currentTransform.setMatrix(matrix);
        transforms.addElement(currentTransform);
    }
    
    private void parseRotate() {
        int angle = 0;
        int cx = 0;
        int cy = 0;
        // has been 'parsed' but not consumed
        nextChar();
        // Flag error if we hit mismatched characters
        error = ERR_OK;
        
        if (currentChar != 'o') {
            skipToCloseParen();
            return;
            //expecting 'o'
        }
        nextChar();
        if (currentChar != 't') {
            skipToCloseParen();
            return;
            //expected 't'
        }
        nextChar();
        if (currentChar != 'a') {
            skipToCloseParen();
            return;
            //expected 'a';
        }
        nextChar();
        if (currentChar != 't') {
            skipToCloseParen();
            return;
            //expected 't';
        }
        nextChar();
        if (currentChar != 'e') {
            skipToCloseParen();
            return;
            //expected 'e'.
        }
        nextChar();
        
        skipWhitespace();
        if (currentChar != '(') {
            skipToCloseParen();
            return;
            //expecting '('
        }
        nextChar();
        skipWhitespace();
        
        // The angle is required and an optional centre follows, separated by whitespace or a
        // comma, so 'rotate(45)' rotates about (0, 0) and 'rotate(45, 10, 20)' about (10, 20).
        angle = parseFixedNumber();
        if (error != ERR_OK) {
            return;
        }
        skipWhitespace();
        // Check for optional (cx,cy)
        if (currentChar != ')') {
            if (currentChar == ',') {
                nextChar();
                skipWhitespace();
            }
            cx = parseFixedNumber();
            skipCommaWhitespace();
            cy = parseFixedNumber();
            if (error != ERR_OK) {
                return;
            }
            skipWhitespace();
            
            if (currentChar != ')') {
                skipToCloseParen();
                return;
            }
            currentTransform = new SVGTransform();
            currentTransform.setRotate(angle, cx, cy);
            transforms.addElement(currentTransform);
        } else {
            // was a 1-arg "rotate(angle)" translation
            currentTransform = new SVGTransform();
            currentTransform.setRotate(angle, 0, 0);
            transforms.addElement(currentTransform);
        }
    }
    
    private void parseTranslate() {
        int tx = 0;
        int ty = 0;
        // has been 'parsed' but not consumed
        nextChar();
        // Flag error if we hit mismatched characters
        error = ERR_OK;
        
        if (currentChar != 'r') {
            skipToCloseParen();
            return;
            //expecting 'r'
        }
        nextChar();
        if (currentChar != 'a') {
            skipToCloseParen();
            return;
            //expected 'a'
        }
        nextChar();
        if (currentChar != 'n') {
            skipToCloseParen();
            return;
            //expected 'n';
        }
        nextChar();
        if (currentChar != 's') {
            skipToCloseParen();
            return;
            //expected 's';
        }
        nextChar();
        if (currentChar != 'l') {
            skipToCloseParen();
            return;
            //expected 'l'.
        }
        nextChar();
        if (currentChar != 'a') {
            skipToCloseParen();
            return;
            //expected 'a'
        }
        nextChar();
        if (currentChar != 't') {
            skipToCloseParen();
            return;
            //expected 't'
        }
        nextChar();
        if (currentChar != 'e') {
            skipToCloseParen();
            return;
            //expected 'e'.
        }
        nextChar();
        
        skipWhitespace();
        if (currentChar != '(') {
            skipToCloseParen();
            return;
            //expecting '('
        }
        nextChar();
        skipWhitespace();
        
        // tx is required and ty optional, so 'translate(5)' gives setTranslate(5, 0).
        tx = parseFixedNumber();
        if (error != ERR_OK) {
            return;
        }
        skipWhitespace();
        // Check for optional ty, which defaults to zero
        if (currentChar != ')') {
            if (currentChar == ',') {
                nextChar();
                skipWhitespace();
            }
            ty = parseFixedNumber();
            if (error != ERR_OK) {
                return;
            }
            skipWhitespace();
            if (currentChar != ')') {
                skipToCloseParen();
                return;
            }
            currentTransform = new SVGTransform();
            currentTransform.setTranslate(tx, ty);
            transforms.addElement(currentTransform);
        } else {
            // was a 1-arg "translate" translation
            currentTransform = new SVGTransform();
            currentTransform.setTranslate(tx, 0);
            transforms.addElement(currentTransform);
        }
    }
    
    private void parseScale() {
        int sx = 0;
        int sy = 0;
        // has been 'parsed' but not consumed
        nextChar();
        // Flag error if we hit mismatched characters
        error = ERR_OK;
        
        if (currentChar != 'a') {
            skipToCloseParen();
            return;
            //expecting 'a'
        }
        nextChar();
        if (currentChar != 'l') {
            skipToCloseParen();
            return;
            //expected 'l'
        }
        nextChar();
        if (currentChar != 'e') {
            skipToCloseParen();
            return;
            //expected 'e';
        }
        nextChar();
        
        skipWhitespace();
        if (currentChar != '(') {
            skipToCloseParen();
            return;
            //expecting '('
        }
        nextChar();
        skipWhitespace();
        
        // Scale factors use parseDoubleFix like the matrix terms; a missing sy copies sx, so
        // 'scale(2)' scales both axes by 2.
        sx = parseDoubleNumber();
        if (error != ERR_OK) {
            return;
        }
        skipWhitespace();
        // Check for optional sy, which defaults to sx
        if (currentChar != ')') {
            if (currentChar == ',') {
                nextChar();
                skipWhitespace();
            }
            sy = parseDoubleNumber();
            if (error != ERR_OK) {
                return;
            }
            skipWhitespace();
            if (currentChar != ')') {
                skipToCloseParen();
                return;
            }
            currentTransform = new SVGTransform();
            currentTransform.setScale(sx, sy);
            transforms.addElement(currentTransform);
        } else {
            // was a 1-arg "scale" translation
            currentTransform = new SVGTransform();
            currentTransform.setScale(sx, sx);
            transforms.addElement(currentTransform);
        }
    }
    
    private void parseSkew() {
        // has been 'parsed' but not consumed
        nextChar();
        // Flag error if we hit mismatched characters
        error = ERR_OK;
        if (currentChar != 'e') {
            skipToCloseParen();
            return;
            //expecting 'e'
        }
        nextChar();
        if (currentChar != 'w') {
            skipToCloseParen();
            return;
            //expected 'w'
        }
        nextChar();
        // The letter after 'skew' must be an upper-case 'X' or 'Y'; any other letter skips to ')'
        // without adding a transform.
        boolean isX = false;
        switch (currentChar) {
            case 'X':
                isX = true;
                break;
            case 'Y':
                isX = false;
                break;
            default:
                skipToCloseParen();
                return;
        }
        nextChar();
        
        skipWhitespace();
        if (currentChar != '(') {
            skipToCloseParen();
            return;
            //expecting '('
        }
        nextChar();
        skipWhitespace();
        
        // Skew takes exactly one angle; anything besides whitespace before ')' drops the
        // transform.
        int angle = parseFixedNumber();
        if (error != ERR_OK) {
            return;
        }
        skipWhitespace();
        // Make sure we have a ')' at end of expression
        if (currentChar != ')') {
            skipToCloseParen();
            return;
        }
        if (isX) {
            currentTransform = new SVGTransform();
            currentTransform.setSkewX(angle);
            transforms.addElement(currentTransform);
        } else {
            currentTransform = new SVGTransform();
            currentTransform.setSkewY(angle);
            transforms.addElement(currentTransform);
        }
    }
    
    /**
     * Advances before testing, so a ')' already under the cursor is not matched; the scan stops on
     * the next ')' or at end of input.
     */
    private void skipToCloseParen() {
        while (true) {
            nextChar();
            if (currentChar == ')') {
                return;
            }
            if (currentChar == -1) {
                return;
            }
        }
    }
    
    /**
     * Both transform number readers convert the token gathered by readNumberOnly and OR
     * SVGNumber.error into error right after the conversion.
     */
    private int parseDoubleNumber() {
        readNumberOnly();
        int value = SVGNumber.parseDoubleFix(tokenBuffer, 0, tokenLength);
        error |= SVGNumber.error;
        return value;
    }
    
    private int parseFixedNumber() {
        readNumberOnly();
        int value = SVGNumber.parseFix(tokenBuffer, 0, tokenLength);
        error |= SVGNumber.error;
        return value;
    }

    /**
     * Transform tokens end at whitespace, ')' or ','; signs are not delimiters here, unlike in
     * path data. Reaching end of input inside a number also runs skipToCloseParen, which leaves
     * currentChar at -1 so the list loop then ends.
     */
    private void readNumberOnly() {
        tokenLength = 0;
        appendChar();
        while (true) {
            nextChar();
            switch (currentChar) {
                case ' ':
                case '\t':
                case '\n':
                case '\r':
                case ')':
                case ',':
                    return;
            }
            if (currentChar == -1) {
                skipToCloseParen();
                return;
            }
            appendChar();
        }
    }
}
