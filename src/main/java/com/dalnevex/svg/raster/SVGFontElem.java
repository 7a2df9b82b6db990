package com.dalnevex.svg.raster;

/**
 * An SVG font: its font-face, glyph and missing-glyph children, and horiz-adv-x, the advance of
 * a glyph that keeps the default of its own (1024).
 */
public class SVGFontElem extends SVGNode {
	public int horizAdvX = 1024;

	public SVGFontElem(SVGDocument doc) {
		super(doc);
	}

	/** Copies the children too, each with copyNode. */
	public SVGNode copyNode() {
		SVGFontElem e = new SVGFontElem(ownerDocument);
		e.tagID = tagID;
		e.horizAdvX = horizAdvX;
		for (int i = 0; i < length; i++)
			e.addChild(children[i].copyNode(), -1);
		return e;
	}

	public void init() {
	}

	public int setAttribute(int aIndex, Object aValue) throws Exception {
		if (aIndex == 39) {
			horizAdvX = ((SVGNumber) aValue).val;
			return 0;
		}
		return super.setAttribute(aIndex, aValue);
	}

	public Object getAttribute(int aIndex) {
		if (aIndex == 39)
			return new SVGNumber(horizAdvX);
		return super.getAttribute(aIndex);
	}

	/** The font-face child; without one the font-face defaults serve. */
	public SVGFontFaceElem getFontFace() {
		for (int i = 0; i < length; i++)
			if (children[i] instanceof SVGFontFaceElem)
				return (SVGFontFaceElem) children[i];
		return new SVGFontFaceElem(ownerDocument);
	}

	/** The glyph (tag 15) for the character, else the missing-glyph (tag 20), else null. */
	public SVGGlyphElem getGlyph(char c) {
		SVGGlyphElem missing = null;
		for (int i = 0; i < length; i++) {
			if (!(children[i] instanceof SVGGlyphElem))
				continue;
			SVGGlyphElem g = (SVGGlyphElem) children[i];
			if (g.tagID == 15 && g.unicode == c)
				return g;
			if (g.tagID == 20 && missing == null)
				missing = g;
		}
		return missing;
	}

	/** A glyph's advance in font units. */
	public int getAdvance(SVGGlyphElem glyph) {
		return glyph == null || glyph.horizAdvX == 1024 ? horizAdvX : glyph.horizAdvX;
	}

	/**
	 * The font in the tree under node whose font-face names the family, else the first font
	 * there, else null.
	 */
	public static SVGFontElem findFont(SVGNode node, String family) {
		SVGFontElem first = null;
		if (node instanceof SVGFontElem) {
			first = (SVGFontElem) node;
			if (first.getFontFace().fontFamily.equals(family))
				return first;
		}
		for (int i = 0; i < node.length; i++) {
			SVGFontElem f = findFont(node.children[i], family);
			if (f != null && f.getFontFace().fontFamily.equals(family))
				return f;
			if (first == null)
				first = f;
		}
		return first;
	}
}
