package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyMatrix;

/**
 * Use element: paints a copy of the element that xlink:href names by id, as its only child, so
 * the copy inherits the use's style and transform; x and y translate the copy. The reference is
 * no link: it is kept in href, not xlink_href.
 */
public class SVGUseElem extends SVGGroupElem {
	public int x, y;
	public String href;
	/** The href, x and y the current copy was made for; null until one is made. */
	private String copiedHref;
	private int copiedX, copiedY;

	public SVGUseElem(SVGDocument doc) {
		super(doc);
	}

	public SVGUseElem(SVGUseElem elem) {
		super(elem);
		x = elem.x;
		y = elem.y;
		href = elem.href;
		copiedHref = elem.copiedHref;
		copiedX = elem.copiedX;
		copiedY = elem.copiedY;
	}

	public SVGNode copyNode() {
		return new SVGUseElem(this);
	}

	/** Copies an element defined before the use now, so animations joined to it reach the copy. */
	public void init() {
		createOutline();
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
		case 106:
			href = (String) aValue;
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
		case 106:
			return href != null ? href : new SVGNumber(0);
		default:
			return super.getAttribute(aIndex);
		}
	}

	/**
	 * Makes the copy again when href, x or y changed since the last one; an id that is not found
	 * yet is looked up again at the next paint.
	 */
	public void createOutline() {
		outlineValid = true;
		if (href == null || !href.startsWith("#"))
			return;
		if (href.equals(copiedHref) && x == copiedX && y == copiedY)
			return;
		SVGNode target = ownerDocument.getNodeById(href.substring(1));
		if (!(target instanceof SVGGraphic))
			return;
		while (length > 0)
			removeChild(length - 1);
		SVGGraphic copy = (SVGGraphic) target.copyNode();
		TinyMatrix m = new TinyMatrix(copy.transform.matrix);
		m.translate(x, y);
		copy.transform.setMatrix(m);
		addChild(copy, -1);
		copiedHref = href;
		copiedX = x;
		copiedY = y;
	}
}
