package com.dalnevex.svg.raster;

/**
 * The document node holds the root element and the renderer that creates elements.
 */
public class SVGDocument extends SVGNode {
	int viewportWidth;
	int viewportHeight;
	SVGSVGElem rootElement;

	SVGDocument(SVGDocument doc) {
		super(doc);
	}

	public void init() {};

	/**
	 * Returns this same document, not a new one.
	 */
	public SVGNode copyNode() {
		return this;
	}

	public SVGRaster renderer;

	public SVGSVGElem getRootElement() {
		return this.rootElement;
	}

	public void setRootElement(SVGSVGElem rootElement) {
		// Setting the current root again does nothing. A new root is bound to this document and
		// given no parent; null clears the root.
		if (rootElement != getRootElement()) {
			this.rootElement = rootElement;
			if (rootElement != null) {
				this.rootElement.ownerDocument = this;
				this.rootElement.parent = null;
			}
		}
	}

	public SVGNode getNodeById(String id) {
		SVGSVGElem r = getRootElement();
		// Returns null while no root element is set.
		return r == null ? null : r.getNodeById(id);
	}

	public SVGNode createElement(String tag) {
		int aTID = getElementHandle(tag.toCharArray(), 0, tag.length());
		SVGNode e = renderer.createElement(this, aTID);
		return e;
	}
}
