package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyColor;
import com.dalnevex.tiny2d.TinyMatrix;
import com.dalnevex.tiny2d.TinyPath;
import com.dalnevex.tiny2d.TinyPoint;
import com.dalnevex.tiny2d.TinyRect;

/**
 * Group element: g, a, defs, switch, and the base of svg, image and use. It paints the children
 * whose conditions hold, in order; a switch (tag 28) paints only the first of them.
 */
public class SVGGroupElem extends SVGGraphic {
	/** When set, paint outlines the group's device bounds, as a focus highlight. */
	public boolean showBounds;

	private static final TinyColor HIGHLIGHT = new TinyColor(0xff0000ff);

	public SVGGroupElem(SVGDocument doc) {
		super(doc);
	}

	/**
	 * Copies the children too, each with copyNode.
	 */
	public SVGGroupElem(SVGGroupElem elem) {
		super(elem);
		tagID = elem.tagID;
		for (int i = 0; i < elem.length; i++)
			addChild(elem.children[i].copyNode(), -1);
	}

	public SVGNode copyNode() {
		return new SVGGroupElem(this);
	}

	public void init() {
	}

	/**
	 * A group keeps no outline of its own; its children build theirs when they paint.
	 */
	public void createOutline() {
		outlineValid = true;
	}

	/**
	 * Whether paint draws this child: a graphic whose conditional attributes hold and, in a
	 * switch, the first such child.
	 */
	boolean paints(SVGNode child) {
		if (!(child instanceof SVGGraphic) || !((SVGGraphic) child).matchUserAgent())
			return false;
		if (tagID != 28)
			return true;
		for (int i = 0; i < length; i++)
			if (children[i] instanceof SVGGraphic && ((SVGGraphic) children[i]).matchUserAgent())
				return children[i] == child;
		return false;
	}

	public void paint(SVGRaster raster) {
		if (!isDisplay())
			return;
		if (!outlineValid)
			createOutline();
		for (int i = 0; i < length; i++)
			if (paints(children[i]))
				((SVGGraphic) children[i]).paint(raster);
		if (showBounds)
			paintBounds(raster);
	}

	/**
	 * Strokes a two-pixel frame just inside the device bounds, so a repaint of those bounds
	 * covers it.
	 */
	private void paintBounds(SVGRaster raster) {
		TinyRect r = getDevBounds(raster);
		if (r.isEmpty())
			return;
		SVGPathElem frame = new SVGPathElem(ownerDocument);
		frame.path = TinyPath.rectToPath((r.xmin << 8) + 256,
				(r.ymin << 8) + 256, (r.xmax - r.xmin - 2) << 8, (r.ymax - r.ymin - 2) << 8);
		frame.transform.setMatrix(new TinyMatrix());
		frame.fill = TinyColor.NONE;
		frame.stroke = HIGHLIGHT;
		frame.strokeWidth = 512;
		frame.paint(raster);
	}

	/**
	 * The union of the children's device bounds.
	 */
	public TinyRect getDevBounds(SVGRaster r) {
		TinyRect dr = new TinyRect();
		for (int i = 0; i < length; i++)
			if (children[i] instanceof SVGGraphic)
				dr.union(((SVGGraphic) children[i]).getDevBounds(r));
		return dr;
	}

	/**
	 * The topmost painted child under the point: children are searched from the last.
	 */
	public SVGGraphic nodeHitAt(SVGRaster r, TinyPoint dc) {
		if (!isDisplay())
			return null;
		for (int i = length - 1; i >= 0; i--) {
			if (!paints(children[i]))
				continue;
			SVGGraphic hit = ((SVGGraphic) children[i]).nodeHitAt(r, dc);
			if (hit != null)
				return hit;
		}
		return null;
	}
}
