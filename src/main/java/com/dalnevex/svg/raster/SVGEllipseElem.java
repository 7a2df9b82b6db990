/*
 * Ellipse node that stores its center and radii as integers and builds its outline as an oval path
 * on top of the path element it extends, which also receives any attribute not listed here.
 */
package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyPath;

public class SVGEllipseElem extends SVGPathElem {
	public SVGEllipseElem(SVGDocument doc) {
		super(doc);
	}

	public SVGEllipseElem(SVGEllipseElem elem) {
		super(elem);
		this.tagID = elem.tagID;
		this.cx = elem.cx;
		this.cy = elem.cy;
		this.rx = elem.rx;
		this.ry = elem.ry;
	}

	public SVGNode copyNode() {
		return new SVGEllipseElem(this);
	}

	public int cx;
	public int cy;

	public int rx;
	public int ry;

	public int setAttribute(int aIndex, Object aValue) throws Exception {
		// Any write marks the outline stale, so the oval is rebuilt from the new values.
		outlineValid = false;
		switch (aIndex) {
		case 18:
			cx = ((SVGNumber) aValue).val;
			break;
		case 19:
			cy = ((SVGNumber) aValue).val;
			break;
		case 60:
			// Index 60 sets both radii at once, so reading index 60 back returns only rx.
			rx = ry = ((SVGNumber) aValue).val;
			break;
		case 67:
			rx = ((SVGNumber) aValue).val;
			break;
		case 68:
			ry = ((SVGNumber) aValue).val;
			break;
		default:
			super.setAttribute(aIndex, aValue);
			break;
		}
		return 0;
	}

	public Object getAttribute(int aIndex) {
		int val = 0;
		switch (aIndex) {
		case 18:
			val = cx;
			break;
		case 19:
			val = cy;
			break;
		case 60:
			val = rx;
			break;
		case 67:
			val = rx;
			break;
		case 68:
			val = ry;
			break;
		default:
			return super.getAttribute(aIndex);
		}
		return new SVGNumber(val);
	}

	public void createOutline() {
		// The oval's box spans center minus radius to center plus radius, so cx 10 and rx 4 give x
		// 6 and width 8. fillRule is set before the inherited outline step runs.
		setPath(TinyPath.ovalToPath(cx - rx, cy - ry, 2 * rx, 2 * ry));
		super.fillRule = 2;
		super.createOutline();
	}

}
