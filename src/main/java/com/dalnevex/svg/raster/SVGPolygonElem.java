package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyPath;

/**
 * Polygon (tag 23), which closes its points, and polyline (tag 24), which leaves them open.
 */
public class SVGPolygonElem extends SVGPathElem {
	/** The points as parsed: a move and lines. */
	public TinyPath points;

	public SVGPolygonElem(SVGDocument doc) {
		super(doc);
	}

	public SVGPolygonElem(SVGPolygonElem elem) {
		super(elem);
		points = elem.points;
	}

	public SVGNode copyNode() {
		return new SVGPolygonElem(this);
	}

	public int setAttribute(int aIndex, Object aValue) throws Exception {
		if (aIndex == 58) {
			outlineValid = false;
			points = (TinyPath) aValue;
			return 0;
		}
		return super.setAttribute(aIndex, aValue);
	}

	public Object getAttribute(int aIndex) {
		if (aIndex == 58 && points != null)
			return points;
		return super.getAttribute(aIndex);
	}

	public void createOutline() {
		TinyPath p = null;
		if (points != null) {
			p = new TinyPath(points);
			if (tagID == 23)
				p.closePath();
		}
		setPath(p);
		super.createOutline();
	}
}
