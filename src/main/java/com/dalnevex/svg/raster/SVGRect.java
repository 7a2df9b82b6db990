package com.dalnevex.svg.raster;

/**
 * A rectangle in 8.8 units: the root's viewBox, and the player's view in pixels << 8.
 */
public class SVGRect {
    public int x, y, width, height;

    public SVGRect() {
    }

    public SVGRect(SVGRect r) {
        x = r.x;
        y = r.y;
        width = r.width;
        height = r.height;
    }
}
