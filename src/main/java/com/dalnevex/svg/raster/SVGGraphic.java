/*
 * Base for drawable nodes. It stores presentation properties (colors, stroke settings, font,
 * visibility, display, transform) under numeric attribute indices and resolves each of them up the
 * parent chain. Unset properties hold sentinels: TinyColor.INHERIT, Integer.MIN_VALUE, null or
 * SVG.STROKEDASHARRAYINHERIT. Each resolve method returns the node's own value or asks its parent,
 * and the root falls back to a fixed value. Subclasses draw in paint and build bounds in
 * createOutline; any attribute write clears outlineValid so that getBounds rebuilds them. Device
 * bounds and hit tests combine those bounds with the transforms of the node and all its ancestors.
 */
package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.PathRasterizer;
import com.dalnevex.tiny2d.TinyColor;
import com.dalnevex.tiny2d.TinyMatrix;
import com.dalnevex.tiny2d.TinyPoint;
import com.dalnevex.tiny2d.TinyRect;
import com.dalnevex.tiny2d.TinyVector;

public abstract class SVGGraphic extends SVGNode {
	public abstract void paint(SVGRaster raster);

	// creates bounds
	public abstract void createOutline();

	/**
	 * Every write clears outlineValid, even a style-only one. Indices 16, 30 and 32 are accepted
	 * and dropped, and unlisted indices go to SVGNode. Values are cast unchecked, so a value of
	 * the wrong type throws ClassCastException. fontStyle and fontWeight have no index here.
	 */
	public int setAttribute(int aIndex, Object aValue) throws Exception {
		outlineValid = false;
		switch (aIndex) {
		case 16:
		case 30:
		case 32:
			break;
		case 63:
			requiredExtensions = (String) aValue;
			break;
		case 64:
			requiredFeatures = (String) aValue;
			break;
		case 81:
			systemLanguage = (String) aValue;
			break;
		case 106:
			xlink_href = (String) aValue;
			break;
		case 15:
			color = (TinyColor) aValue;
			break;
		case 25:
			fill = (TinyColor) aValue;
			break;
		case 74:
			stroke = (TinyColor) aValue;
			break;
		case 26:
			fillRule = ((SVGNumber) aValue).val;
			break;
		case 75:
			strokeDashArray = (int[]) aValue;
			break;
		case 76:
			strokeDashOffset = ((SVGNumber) aValue).val;
			break;
		case 77:
			strokeLineCap = ((SVGNumber) aValue).val;
			break;
		case 78:
			strokeLineJoin = ((SVGNumber) aValue).val;
			break;
		case 79:
			strokeMiterLimit = ((SVGNumber) aValue).val;
			break;
		case 80:
			strokeWidth = ((SVGNumber) aValue).val;
			break;
		case 22:
			display = ((SVGNumber) aValue).val;
			break;
		case 27:
			fontFamily = (String) aValue;
			break;
		case 28:
			fontSize = ((SVGNumber) aValue).val;
			break;
		case 83:
			textAnchor = ((SVGNumber) aValue).val;
			break;
		case 85:
			transform = (SVGTransform) aValue;
			break;
		case 97:
			visibility = ((SVGNumber) aValue).val;
			break;
		default:
			super.setAttribute(aIndex, aValue);
		}
		return 0;
	}

	/**
	 * A null object field, such as an unset fontFamily, returns SVGNumber(0) instead of null, and
	 * so do the dropped indices 16, 30 and 32. Integer fields come back with their sentinels
	 * included, so an unset strokeWidth reads as SVGNumber(Integer.MIN_VALUE).
	 */
	public Object getAttribute(int aIndex) {
		Object obj = null;
		int val = 0;
		switch (aIndex) {
		case 16:
		case 30:
		case 32:
			break;
		case 63:
			obj = requiredExtensions;
			break;
		case 64:
			obj = requiredFeatures;
			break;
		case 81:
			obj = systemLanguage;
			break;
		case 106:
			obj = xlink_href;
			break;
		case 15:
			obj = color;
			break;
		case 25:
			obj = fill;
			break;
		case 74:
			obj = stroke;
			break;
		case 26:
			val = fillRule;
			break;
		case 75:
			obj = strokeDashArray;
			break;
		case 76:
			val = strokeDashOffset;
			break;
		case 77:
			val = strokeLineCap;
			break;
		case 78:
			val = strokeLineJoin;
			break;
		case 79:
			val = strokeMiterLimit;
			break;
		case 80:
			val = strokeWidth;
			break;
		case 22:
			val = display;
			break;
		case 27:
			obj = fontFamily;
			break;
		case 28:
			val = fontSize;
			break;
		case 83:
			val = textAnchor;
			break;
		case 85:
			obj = transform;
			break;
		case 97:
			val = visibility;
			break;
		default:
			return super.getAttribute(aIndex);
		}
		if (obj != null)
			return obj;
		return new SVGNumber(val);
	}

	/**
	 * Every inheritable property starts at its sentinel, so the resolvers defer to the parent
	 * until an attribute is set.
	 */
	public SVGGraphic(SVGDocument doc) {
		super(doc);
		color = TinyColor.INHERIT;
		fill = TinyColor.INHERIT;
		fillRule = Integer.MIN_VALUE;
		stroke = TinyColor.INHERIT;
		strokeDashArray = SVG.STROKEDASHARRAYINHERIT;
		strokeDashOffset = Integer.MIN_VALUE;
		strokeLineCap = Integer.MIN_VALUE;
		strokeLineJoin = Integer.MIN_VALUE;
		strokeMiterLimit = Integer.MIN_VALUE;
		strokeWidth = Integer.MIN_VALUE;
		visibility = Integer.MIN_VALUE;
		display = Integer.MIN_VALUE;
		fontFamily = null;
		fontSize = Integer.MIN_VALUE;
		fontStyle = Integer.MIN_VALUE;
		fontWeight = Integer.MIN_VALUE;
		textAnchor = Integer.MIN_VALUE;
		transform = new SVGTransform();
	}

	/**
	 * Colors and strings are shared with the source, while transform gets a new copy. bounds and
	 * outlineValid are not copied, so the copy starts with outlineValid false. animatedVals is
	 * copied only when it holds entries.
	 */
	public SVGGraphic(SVGGraphic source) {
		super(source.ownerDocument);
		this.color = source.color;
		this.fill = source.fill;
		this.stroke = source.stroke;
		this.fillRule = source.fillRule;
		// A dash array gets a fresh array, so edits to the copy don't reach the source. The
		// sentinels are kept as they are, since they are compared by identity.
		this.strokeDashArray = source.strokeDashArray;
		if (source.strokeDashArray != null && source.strokeDashArray != SVG.STROKEDASHARRAYINHERIT
				&& source.strokeDashArray != SVG.STROKEDASHARRAYNONE) {
			this.strokeDashArray = new int[source.strokeDashArray.length];
			System.arraycopy(source.strokeDashArray, 0, this.strokeDashArray, 0,
					this.strokeDashArray.length);
		}
		this.strokeDashOffset = source.strokeDashOffset;
		this.strokeWidth = source.strokeWidth;
		this.strokeLineCap = source.strokeLineCap;
		this.strokeLineJoin = source.strokeLineJoin;
		this.strokeMiterLimit = source.strokeMiterLimit;
		this.textAnchor = source.textAnchor;
		this.fontFamily = source.fontFamily;
		this.fontSize = source.fontSize;
		this.fontStyle = source.fontStyle;
		this.fontWeight = source.fontWeight;
		this.requiredFeatures = source.requiredFeatures;
		this.requiredExtensions = source.requiredExtensions;
		this.systemLanguage = source.systemLanguage;
		this.xlink_href = source.xlink_href;
		this.transform = new SVGTransform(source.transform);
		this.visibility = source.visibility;
		this.display = source.display;
		this.ownerDocument = source.ownerDocument;
		if (source.animatedVals != null) {
			if (source.animatedVals.count != 0) {
				this.animatedVals = new TinyVector(source.animatedVals);
			}
		}
	}

	public TinyColor color;
	public TinyColor fill;
	public int fillRule;
	public TinyColor stroke;
	public int[] strokeDashArray;
	public int strokeDashOffset;
	public int strokeLineCap;
	public int strokeLineJoin;
	public int strokeMiterLimit;
	public int strokeWidth;
	public int visibility;
	public int display;
	public String fontFamily;
	public int fontSize;
	public int fontStyle;
	public int fontWeight;
	public int textAnchor;
	public SVGTransform transform;
	public TinyVector animatedVals;
	String requiredFeatures;
	String requiredExtensions;
	String systemLanguage;
	public String xlink_href;
	boolean cacheable;
	TinyRect bounds;
	boolean outlineValid;

	/**
	 * Walks up the parents until one has a color other than INHERIT; the root returns INHERIT
	 * itself. Every ancestor must be an SVGGraphic, because parent is cast without a check.
	 */
	TinyColor resolveColor() {
		return (this.color != TinyColor.INHERIT ? this.color
				: this.parent == null ? TinyColor.INHERIT : ((SVGGraphic) this.parent)
						.resolveColor());
	}

	/**
	 * CURRENT takes this node's own resolved color. So a fill of CURRENT on a node whose color is
	 * INHERIT, under a parent with a set color, yields the parent's color.
	 */
	TinyColor resolveFill() {
		return (this.fill == TinyColor.CURRENT ? resolveColor()
				: this.fill != TinyColor.INHERIT ? this.fill
						: this.parent == null ? TinyColor.INHERIT : ((SVGGraphic) this.parent)
								.resolveFill());
	}

	/**
	 * An unset chain gives 36 at the root. The resolvers below follow the same pattern, each with
	 * its own root default.
	 */
	int resolveFillRule() {
		return (this.fillRule != Integer.MIN_VALUE ? this.fillRule
				: this.parent == null ? 36
						: ((SVGGraphic) this.parent).resolveFillRule());
	}

	TinyColor resolveStroke() {
		return (this.stroke == TinyColor.CURRENT ? resolveColor()
				: this.stroke != TinyColor.INHERIT ? this.stroke
						: this.parent == null ? TinyColor.INHERIT : ((SVGGraphic) this.parent)
								.resolveStroke());
	}

	/**
	 * The sentinel is compared by identity, so an array with equal contents never counts as
	 * inherit. An unset chain ends in SVG.STROKEDASHARRAYNONE.
	 */
	int[] resolveStrokeDashArray() {
		return (this.strokeDashArray != SVG.STROKEDASHARRAYINHERIT ? this.strokeDashArray
				: this.parent == null ? SVG.STROKEDASHARRAYNONE
						: ((SVGGraphic) this.parent).resolveStrokeDashArray());
	}

	int resolveStrokeDashOffset() {
		return (this.strokeDashOffset != Integer.MIN_VALUE ? this.strokeDashOffset
				: this.parent == null ? 0 : ((SVGGraphic) this.parent)
						.resolveStrokeDashOffset());
	}

	int resolveStrokeLineCap() {
		return (this.strokeLineCap != Integer.MIN_VALUE ? this.strokeLineCap
				: this.parent == null ? 1 : ((SVGGraphic) this.parent)
						.resolveStrokeLineCap());
	}

	int resolveStrokeLineJoin() {
		return (this.strokeLineJoin != Integer.MIN_VALUE ? this.strokeLineJoin
				: this.parent == null ? 1 : ((SVGGraphic) this.parent)
						.resolveStrokeLineJoin());
	}

	int resolveStrokeMiterLimit() {
		return (this.strokeMiterLimit != Integer.MIN_VALUE ? this.strokeMiterLimit
				: this.parent == null ? 1024 : ((SVGGraphic) this.parent)
						.resolveStrokeMiterLimit());
	}

	int resolveStrokeWidth() {
		return (this.strokeWidth != Integer.MIN_VALUE ? this.strokeWidth
				: this.parent == null ? 256 : ((SVGGraphic) this.parent).resolveStrokeWidth());
	}

	int resolveDisplay() {
		return (this.display != Integer.MIN_VALUE ? this.display
				: this.parent == null ? 27 : ((SVGGraphic) this.parent).resolveDisplay());
	}

	int resolveVisibility() {
		return (this.visibility != Integer.MIN_VALUE ? this.visibility
				: this.parent == null ? 53 : ((SVGGraphic) this.parent).resolveVisibility());
	}

	/**
	 * Both checks compare against the root default, so a node whose whole chain is unset counts as
	 * visible and displayed.
	 */
	public boolean isVisible() {
		return resolveVisibility() == 53;
	}

	public boolean isDisplay() {
		return resolveDisplay() == 27;
	}

	/**
	 * The first non-null test decides the result. systemLanguage must be exactly "en", so "en-US"
	 * fails; any requiredFeatures passes; any requiredExtensions fails. With systemLanguage "en"
	 * and requiredExtensions set, the result is true.
	 */
	public boolean matchUserAgent() {
		if (systemLanguage != null)
			return systemLanguage.equals("en");
		if (requiredFeatures != null)
			return true;
		if (requiredExtensions != null)
			return false;
		return true;
	}

	/* Text Properties */
	int resolveFontSize() {
		return (this.fontSize != Integer.MIN_VALUE ? this.fontSize
				: this.parent == null ? 3072 : ((SVGGraphic) this.parent).resolveFontSize());
	}

	String resolveFontFamily() {
		return (this.fontFamily != null ? this.fontFamily : this.parent == null
				? "Helvetica"
				: ((SVGGraphic) this.parent).resolveFontFamily());
	}

	/* Text Content Properties */
	int resolveTextAnchor() {
		return this.textAnchor != Integer.MIN_VALUE ? this.textAnchor
				: this.parent == null ? 50 : ((SVGGraphic) this.parent).resolveTextAnchor();
	}

	/**
	 * Unlike the field, this inherits the reference from the nearest ancestor that has one, and
	 * returns null if none does.
	 */
	public String getXlinkHref() {
		return (this.xlink_href != null ? this.xlink_href : this.parent == null
				? null
				: ((SVGGraphic) this.parent).getXlinkHref());
	}

	/**
	 * createOutline runs whenever outlineValid is false, so the cache holds only if that method
	 * sets both bounds and outlineValid.
	 */
	public TinyRect getBounds() {
		if (!outlineValid)
			createOutline();
		return bounds;
	}

	/**
	 * This reads the bounds field, not getBounds, so the outline must already be built. The low 16
	 * bits of the pen offset are dropped: an x offset of 0x30000 grows the box by 3.
	 */
	public TinyRect getDevBounds(SVGRaster r) {
		TinyPoint dd = new TinyPoint();
		TinyMatrix m = getGlobalTransform();
		TinyRect dr = m.transformToDev(bounds);
		PathRasterizer.computePenOffset(dd, resolveStrokeWidth(), m);
		return dr.grow(dd.x >> 16, dd.y >> 16);
	}

	/**
	 * Only the stroke-padded device box is tested, so a point in a box corner outside an ellipse
	 * still counts.
	 */
	public boolean contains(SVGRaster r, TinyPoint p) {
		TinyRect dr = getDevBounds(r);
		if (dr != null && dr.contains(p))
			return true;
		return false;
	}

	public boolean intersects(SVGRaster r, TinyRect rect) {
		TinyRect dr = getDevBounds(r);
		if (dr == null)
			return false;
		return dr.intersects(rect);
	}

	/**
	 * A hit needs visibility, a resolved fill other than NONE, and the point inside the device
	 * box; display and stroke are not checked.
	 */
	public SVGGraphic nodeHitAt(SVGRaster r, TinyPoint dc) {
		if (!isVisible())
			return null;
		if (resolveFill() == TinyColor.NONE)
			return null;
		if (contains(r, dc))
			return this;
		return null;
	}

	/**
	 * Concatenates matrices from this node up to the root, skipping null transforms, and returns a
	 * new matrix on each call.
	 */
	public TinyMatrix getGlobalTransform() {
		TinyMatrix m = new TinyMatrix();
		for (SVGGraphic node = this; node != null; node = (SVGGraphic) node.parent)
			if (node.transform != null)
				m.concatenate(node.transform.matrix);
		return m;
	}
}
