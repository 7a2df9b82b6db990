package com.dalnevex.svg.raster;

/**
 * An element the raster does not draw, such as title or desc. It keeps its id and xml:space.
 */
public class SVGUnknownElem extends SVGNode {
	public SVGUnknownElem(SVGDocument doc) {
		super(doc);
	}

	public SVGNode copyNode() {
		SVGUnknownElem e = new SVGUnknownElem(ownerDocument);
		e.tagID = tagID;
		return e;
	}

	public void init() {
	}
}
