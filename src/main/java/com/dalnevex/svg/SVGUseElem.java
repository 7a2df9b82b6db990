/*
 * Resolves the fragment part of this element's reference to a path element in the owning document,
 * then sets that element's path on the parent animation under attribute index 56.
 */
package com.dalnevex.svg;

import com.dalnevex.svg.raster.SVGDocument;
import com.dalnevex.svg.raster.SVGNode;
import com.dalnevex.svg.raster.SVGPathElem;

class SVGUseElem extends SVGPathElem {
	public SVGUseElem(SVGDocument doc) {
		super(doc);
	}

	public SVGUseElem(SVGUseElem elem) {
		super(elem);
	}

	public SVGNode copyNode() {
		return new SVGUseElem(this);
	}

	// Looks up the referenced path element and passes its path to the parent animation
	public void init() {
		SVGAnimationElem anim = (SVGAnimationElem) parent;
		if (anim != null && xlink_href != null && xlink_href.length() > 0) {
			// Only the text after the first '#' is used, so "a.svg#p1" gives the id "p1", and a
			// reference with no '#' does nothing.
			int i = xlink_href.indexOf('#');
			if (i != -1) {
				String id = xlink_href.substring(i + 1, xlink_href.length());
				SVGPathElem pathElem = (SVGPathElem) ownerDocument.getRootElement()
						.getNodeById(id);
				if (pathElem != null) {
					try {
						anim.setAttribute(56, pathElem.path);
					} catch (Exception ex) {
					}
				}
			}
		}
	}

}
