/*
 * Font-face node that holds a family name and integer metrics with fixed defaults (Helvetica, 1024
 * units per em, ascent 1024), read and written by numeric attribute index, with unknown indices
 * passed to SVGNode.
 */
package com.dalnevex.svg.raster;

public class SVGFontFaceElem extends SVGNode {
	public SVGFontFaceElem(SVGDocument doc) {
		super(doc);
	}

	public SVGNode copyNode() {
		SVGFontFaceElem e = new SVGFontFaceElem(ownerDocument);
		// fontFamily must not be null here, since new String(null) throws NullPointerException,
		// and index 27 can store null.
		e.fontFamily = new String(fontFamily);
		e.unitsPerEm = unitsPerEm;
		e.ascent = ascent;
		e.descent = descent;
		e.baseline = baseline;
		return e;
	}

	public void init() {
	}

	public String fontFamily = "Helvetica";
	public int unitsPerEm = 1024;
	public int ascent = 1024;
	public int descent = 0;
	public int baseline = 0;

	public int setAttribute(int aIndex, Object aValue) throws Exception {
		switch (aIndex) {
		case 5:
			ascent = ((SVGNumber) aValue).val;
			break;
		case 21:
			descent = ((SVGNumber) aValue).val;
			break;
		case 27:
			fontFamily = (String) aValue;
			break;
		case 8:
			baseline = ((SVGNumber) aValue).val;
			break;
		case 93:
			unitsPerEm = ((SVGNumber) aValue).val;
			break;
		default:
			super.setAttribute(aIndex, aValue);
			break;
		}
		return 0;
	}

	public Object getAttribute(int aIndex) {
		String str = null;
		int val = 0;
		switch (aIndex) {
		case 5:
			val = ascent;
			break;
		case 21:
			val = descent;
			break;
		case 27:
			str = fontFamily;
			break;
		case 8:
			val = baseline;
			break;
		case 93:
			val = unitsPerEm;
			break;
		default:
			return super.getAttribute(aIndex);
		}
		// A null fontFamily makes index 27 return SVGNumber(0) instead of null.
		if (str != null)
			return str;
		return new SVGNumber(val);
	}

}
