package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.PathRasterizer;
import com.dalnevex.tiny2d.TinyColor;
import com.dalnevex.tiny2d.TinyPath;
import com.dalnevex.tiny2d.TinyRect;

/**
 * Path element, and the base of every shape: the shape builds its path in createOutline, and
 * paint hands it with the resolved style to the raster's PathRasterizer.
 */
public class SVGPathElem extends SVGGraphic {
	/** The outline in 8.8 user units; null draws nothing. */
	public TinyPath path;

	/** Fill INHERIT at the root means black. */
	private static final TinyColor BLACK = new TinyColor(0xff000000);

	public SVGPathElem(SVGDocument doc) {
		super(doc);
	}

	public SVGPathElem(SVGPathElem elem) {
		super(elem);
		tagID = elem.tagID;
		path = elem.path;
	}

	public SVGNode copyNode() {
		return new SVGPathElem(this);
	}

	public void init() {
	}

	public void setPath(TinyPath path) {
		this.path = path;
	}

	public int setAttribute(int aIndex, Object aValue) throws Exception {
		if (aIndex == 20) {
			outlineValid = false;
			path = (TinyPath) aValue;
			return 0;
		}
		return super.setAttribute(aIndex, aValue);
	}

	public Object getAttribute(int aIndex) {
		if (aIndex == 20 && path != null)
			return path;
		return super.getAttribute(aIndex);
	}

	/**
	 * Bounds are the box of all path points, control points included; no path gives an empty box.
	 */
	public void createOutline() {
		bounds = new TinyRect();
		if (path != null && path.numPoints() > 0) {
			bounds.xmin = bounds.xmax = path.xcoords[0];
			bounds.ymin = bounds.ymax = path.ycoords[0];
			for (int i = 1; i < path.numPoints(); i++) {
				bounds.xmin = Math.min(bounds.xmin, path.xcoords[i]);
				bounds.xmax = Math.max(bounds.xmax, path.xcoords[i]);
				bounds.ymin = Math.min(bounds.ymin, path.ycoords[i]);
				bounds.ymax = Math.max(bounds.ymax, path.ycoords[i]);
			}
		}
		outlineValid = true;
	}

	/**
	 * The stroke fields take the raster's codes: cap 1 butt, 2 round, 3 square; join 1 miter,
	 * 2 round, 3 bevel; mode 1 nonzero, 2 even-odd.
	 */
	public void paint(SVGRaster raster) {
		if (!isDisplay() || !isVisible())
			return;
		if (!outlineValid)
			createOutline();
		if (path == null)
			return;
		TinyColor fillColor = resolveFill();
		TinyColor strokeColor = resolveStroke();
		if (fillColor == TinyColor.INHERIT)
			fillColor = BLACK;
		if (strokeColor == TinyColor.INHERIT)
			strokeColor = TinyColor.NONE;
		if (fillColor == TinyColor.NONE && strokeColor == TinyColor.NONE)
			return;
		PathRasterizer canvas = raster.pixelCanvas;
		canvas.clipBox = raster.clipRect;
		canvas.pathBounds = getDevBounds(raster);
		canvas.matrix = getGlobalTransform();
		canvas.antiAlias = raster.isAntialiased;
		canvas.fillColor = fillColor;
		canvas.strokeColor = strokeColor;
		canvas.mode = resolveFillRule() == 36 ? 1 : 2;
		canvas.strokeWidth = resolveStrokeWidth();
		int cap = resolveStrokeLineCap();
		canvas.capStyle = cap == 44 ? 2 : cap == 49 ? 3 : 1;
		int join = resolveStrokeLineJoin();
		canvas.joinStyle = join == 44 ? 2 : join == 12 ? 3 : 1;
		canvas.miterLimit = resolveStrokeMiterLimit();
		canvas.dashOffset = resolveStrokeDashOffset();
		int[] dashes = resolveStrokeDashArray();
		canvas.dashArray = dashes == SVG.STROKEDASHARRAYNONE ? null : dashes;
		canvas.renderPath(path);
	}
}
