/*
 * Glyph node that holds a code point, a horizontal advance (default 1024) and an outline path,
 * read and written by numeric attribute index; a copy gets its own TinyPath built from the
 * source's.
 */
package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyPath;

public class SVGGlyphElem extends SVGNode {
	public SVGGlyphElem(SVGDocument doc) {
		super(doc);
	}

	public SVGNode copyNode() {
		SVGGlyphElem e = new SVGGlyphElem(ownerDocument);
		e.unicode = unicode;
		e.horizAdvX = horizAdvX;
		e.path = new TinyPath(path);
		return e;
	}

	public void init() {
	}

	public int unicode = 0;
	public int horizAdvX = 1024;
	public TinyPath path;

	public int setAttribute(int aIndex, Object aValue) throws Exception {
		switch (aIndex) {
		case 91:
			unicode = ((SVGNumber) aValue).val;
			break;
		case 20:
			// The TinyPath object itself is stored, not a copy.
			path = (TinyPath) aValue;
			break;
		case 39:
			horizAdvX = ((SVGNumber) aValue).val;
			break;
		default:
			super.setAttribute(aIndex, aValue);
			break;
		}
		return 0;
	}

	public Object getAttribute(int aIndex) {
		int val = 0;
		TinyPath path = null;
		switch (aIndex) {
		case 91:
			val = unicode;
			break;
		case 20:
			path = this.path;
			break;
		case 39:
			val = horizAdvX;
			break;
		default:
			return super.getAttribute(aIndex);
		}
		// When path is null, index 20 returns SVGNumber(0) instead of null.
		if (path != null)
			return path;
		return new SVGNumber(val);
	}

}
