package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyMatrix;
import com.dalnevex.tiny2d.TinyUtil;

/**
 * The root svg element. Its transform is the viewBox mapped onto the pixel buffer, followed by
 * the camera that setCamera sets (currentScale, then currentTranslate), so getGlobalTransform of
 * any element ends in device pixels.
 */
public class SVGSVGElem extends SVGGroupElem {
	public int x, y, width, height;
	/** null when the document has none. */
	public SVGRect viewBox;
	/** 55 xMidYMid or 35 none. */
	public int preserveAspectRatio = 55;
	/** 31 magnify or 19 disable. */
	public int zoomAndPan = 31;
	public String version;
	/** 16.16. */
	private int currentScale = 0x10000;
	/** 8.8 device pixels. */
	private int translateX, translateY;
	private TinyMatrix viewboxTransform = new TinyMatrix();

	public SVGSVGElem(SVGDocument doc) {
		super(doc);
	}

	public SVGSVGElem(SVGSVGElem elem) {
		super(elem);
		x = elem.x;
		y = elem.y;
		width = elem.width;
		height = elem.height;
		viewBox = elem.viewBox == null ? null : new SVGRect(elem.viewBox);
		preserveAspectRatio = elem.preserveAspectRatio;
		zoomAndPan = elem.zoomAndPan;
		version = elem.version;
		currentScale = elem.currentScale;
		translateX = elem.translateX;
		translateY = elem.translateY;
		viewboxTransform = new TinyMatrix(elem.viewboxTransform);
		updateTransform();
	}

	public SVGNode copyNode() {
		return new SVGSVGElem(this);
	}

	public void init() {
		recalculateViewboxToViewportTransform();
	}

	public int setAttribute(int aIndex, Object aValue) throws Exception {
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
		case 96:
			viewBox = (SVGRect) aValue;
			break;
		case 59:
			preserveAspectRatio = ((SVGNumber) aValue).val;
			break;
		case 117:
			zoomAndPan = ((SVGNumber) aValue).val;
			break;
		case 95:
			version = (String) aValue;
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
		case 96:
			return viewBox != null ? viewBox : new SVGNumber(0);
		case 59:
			return new SVGNumber(preserveAspectRatio);
		case 117:
			return new SVGNumber(zoomAndPan);
		case 95:
			return version != null ? version : new SVGNumber(0);
		default:
			return super.getAttribute(aIndex);
		}
	}

	public int getCurrentScale() {
		return currentScale;
	}

	public void setCurrentScale(int scale) {
		currentScale = scale;
		updateTransform();
	}

	public void setCurrentTranslate(int tx, int ty) {
		translateX = tx;
		translateY = ty;
		updateTransform();
	}

	/**
	 * Maps the viewBox onto the pixel buffer, whose size the owner document holds in viewportWidth
	 * and viewportHeight. xMidYMid scales both axes by the smaller factor and centres the box; none
	 * stretches each axis on its own. Without a viewBox a user unit is a pixel.
	 */
	public void recalculateViewboxToViewportTransform() {
		TinyMatrix m = new TinyMatrix();
		if (viewBox != null && viewBox.width > 0 && viewBox.height > 0) {
			int portWidth = ownerDocument.viewportWidth << 8;
			int portHeight = ownerDocument.viewportHeight << 8;
			int sx = TinyUtil.div(portWidth, viewBox.width);
			int sy = TinyUtil.div(portHeight, viewBox.height);
			if (preserveAspectRatio != 35)
				sx = sy = TinyUtil.min(sx, sy);
			m.a = sx;
			m.d = sy;
			m.tx = (portWidth - TinyUtil.mul(viewBox.width, sx)) / 2 - TinyUtil.mul(viewBox.x, sx);
			m.ty = (portHeight - TinyUtil.mul(viewBox.height, sy)) / 2 - TinyUtil.mul(viewBox.y, sy);
		}
		viewboxTransform = m;
		updateTransform();
	}

	private void updateTransform() {
		TinyMatrix m = new TinyMatrix(viewboxTransform);
		m.scale(currentScale, currentScale);
		m.translate(translateX, translateY);
		transform.setMatrix(m);
	}
}
