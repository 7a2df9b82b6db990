package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyPath;

/**
 * Rect element. With rx or ry the corners are quarter ellipses; one radius alone serves both,
 * and each is cut to half the side it lies on.
 */
public class SVGRectElem extends SVGPathElem {
	public int x, y, width, height, rx, ry;

	public SVGRectElem(SVGDocument doc) {
		super(doc);
	}

	public SVGRectElem(SVGRectElem elem) {
		super(elem);
		x = elem.x;
		y = elem.y;
		width = elem.width;
		height = elem.height;
		rx = elem.rx;
		ry = elem.ry;
	}

	public SVGNode copyNode() {
		return new SVGRectElem(this);
	}

	public int setAttribute(int aIndex, Object aValue) throws Exception {
		outlineValid = false;
		switch (aIndex) {
		case 100:
			x = ((SVGNumber) aValue).val;
			break;
		case 114:
			y = ((SVGNumber) aValue).val;
			break;
		case 98:
			width = ((SVGNumber) aValue).val;
			break;
		case 38:
			height = ((SVGNumber) aValue).val;
			break;
		case 67:
			rx = ((SVGNumber) aValue).val;
			break;
		case 68:
			ry = ((SVGNumber) aValue).val;
			break;
		default:
			return super.setAttribute(aIndex, aValue);
		}
		return 0;
	}

	public Object getAttribute(int aIndex) {
		switch (aIndex) {
		case 100:
			return new SVGNumber(x);
		case 114:
			return new SVGNumber(y);
		case 98:
			return new SVGNumber(width);
		case 38:
			return new SVGNumber(height);
		case 67:
			return new SVGNumber(rx);
		case 68:
			return new SVGNumber(ry);
		default:
			return super.getAttribute(aIndex);
		}
	}

	public void createOutline() {
		int rx = this.rx > 0 ? this.rx : this.ry;
		int ry = this.ry > 0 ? this.ry : this.rx;
		rx = Math.min(rx, width / 2);
		ry = Math.min(ry, height / 2);
		if (rx <= 0 || ry <= 0) {
			setPath(TinyPath.rectToPath(x, y, width, height));
		} else {
			// Each corner is a cubic from the end of one side to the start of the next, its
			// controls 0.4477 of the radius short of the corner (1 - 0.5523 in 16.16 is 29341).
			int kx = (int) ((long) rx * 29341 >> 16), ky = (int) ((long) ry * 29341 >> 16);
			int r = x + width, b = y + height;
			TinyPath p = new TinyPath(18);
			p.moveTo(x + rx, y);
			p.lineTo(r - rx, y);
			p.curveToCubic(r - kx, y, r, y + ky, r, y + ry);
			p.lineTo(r, b - ry);
			p.curveToCubic(r, b - ky, r - kx, b, r - rx, b);
			p.lineTo(x + rx, b);
			p.curveToCubic(x + kx, b, x, b - ky, x, b - ry);
			p.lineTo(x, y + ry);
			p.curveToCubic(x, y + ky, x + kx, y, x + rx, y);
			p.closePath();
			setPath(p);
		}
		super.createOutline();
	}
}
