package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyPath;

/**
 * Text element: its characters drawn with the glyphs of an SVG font of the document, found by
 * font-family or else the first font. createOutline lays the glyph outlines out as one path,
 * which paints like any shape; a document without a font draws no text.
 */
public class SVGTextElem extends SVGPathElem {
	public int x, y;
	public String text = "";

	public SVGTextElem(SVGDocument doc) {
		super(doc);
	}

	public SVGTextElem(SVGTextElem elem) {
		super(elem);
		x = elem.x;
		y = elem.y;
		text = elem.text;
		xmlSpace = elem.xmlSpace;
	}

	public SVGNode copyNode() {
		return new SVGTextElem(this);
	}

	public void setText(char[] chars, int ofs, int len) {
		outlineValid = false;
		text = new String(chars, ofs, len);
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
		default:
			return super.getAttribute(aIndex);
		}
	}

	/**
	 * The characters to draw: with xml:space preserve (40) each white space character becomes a
	 * space; otherwise runs of white space become one space and the ends are trimmed.
	 */
	String getDisplayText() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c > ' ')
				sb.append(c);
			else if (xmlSpace == 40 || sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ')
				sb.append(' ');
		}
		if (xmlSpace != 40 && sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ')
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Glyph outlines, y up in font units, scale by font-size / units-per-em from the pen
	 * position, which starts at x less the anchor's share of the whole advance (none for start,
	 * half for middle, all for end) and moves on by each glyph's advance. Missing-glyph paths were
	 * parsed in 8.8, the others in whole units.
	 */
	public void createOutline() {
		SVGFontElem font = SVGFontElem.findFont(ownerDocument.getRootElement(), resolveFontFamily());
		TinyPath p = null;
		if (font != null) {
			String s = getDisplayText();
			long size = resolveFontSize();
			long units = font.getFontFace().unitsPerEm;
			long width = 0;
			for (int i = 0; i < s.length(); i++)
				width += font.getAdvance(font.getGlyph(s.charAt(i)));
			int anchor = resolveTextAnchor();
			long pen = (long) x << 8;
			if (anchor == 32)
				pen -= width * size / units * 128;
			else if (anchor == 21)
				pen -= width * size / units * 256;
			p = new TinyPath(16);
			for (int i = 0; i < s.length(); i++) {
				SVGGlyphElem glyph = font.getGlyph(s.charAt(i));
				if (glyph != null && glyph.path != null)
					appendGlyph(p, glyph.path, (int) (pen >> 8), size,
							glyph.tagID == 20 ? units << 8 : units);
				pen += font.getAdvance(glyph) * size * 256 / units;
			}
		}
		setPath(p);
		super.createOutline();
	}

	private void appendGlyph(TinyPath p, TinyPath glyph, int penX, long size, long units) {
		int n = glyph.numPoints();
		int[] xs = new int[n], ys = new int[n];
		for (int i = 0; i < n; i++) {
			xs[i] = penX + (int) (glyph.xcoords[i] * size / units);
			ys[i] = y - (int) (glyph.ycoords[i] * size / units);
		}
		for (int i = 0; i < n; i++) {
			switch (glyph.types[i]) {
			case 1:
				p.moveTo(xs[i], ys[i]);
				break;
			case 3:
				p.curveTo(xs[i], ys[i], xs[i + 1], ys[i + 1]);
				i += 1;
				break;
			case 4:
				p.curveToCubic(xs[i], ys[i], xs[i + 1], ys[i + 1], xs[i + 2], ys[i + 2]);
				i += 2;
				break;
			case 5:
				p.closePath();
				break;
			default:
				p.lineTo(xs[i], ys[i]);
			}
		}
	}
}
