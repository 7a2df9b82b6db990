package com.dalnevex.tiny2d;

/**
 * A 2D graphics renderer that draws paths, rectangles, and colors
 * into a {@link TinyPixbuf}. Call the setter methods to configure the
 * drawing state (color, transform matrix, pen width, etc.), then call
 * {@link #renderPath} or {@link #fillRect} to draw. Call {@link #release}
 * when done.
 */
public final class TinyPainter {
    /**
     * Every method except release dereferences this, so none may be called after release.
     */
    private PathRasterizer renderer;

    /** Creates a new painter with default state. */
    public TinyPainter() {
        renderer = new PathRasterizer();
    }

    /** Releases internal resources held by this painter. */
    public final void release() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    /** Returns the pixel buffer this painter renders into. */
    public final TinyPixbuf getPixbuf() {
        return renderer.pixbuf;
    }

    /**
     * Sets the destination pixel buffer for rendering.
     *
     * @param pixbuf the pixel buffer to draw into
     */
    public final void setPixbuf(TinyPixbuf pixbuf) {
        renderer.setPixbuf(pixbuf);
    }

    /**
     * Sets the current drawing color.
     *
     * @param c the color value
     */
    public final void setColor(int c) {
        // Only fillRect uses this color; paths use the fill and stroke colors.
        renderer.color.value = c;
    }

    /** Returns the current drawing color value. */
    public final int getColor() {
        return renderer.color.value;
    }

    /**
     * Enables or disables anti-aliasing for path rendering.
     *
     * @param enabled true for 4x anti-aliased rendering, false for aliased
     */
    public final void setAntiAlias(boolean enabled) {
        renderer.antiAlias = enabled;
    }

    /** Fills a rectangle with the current color. */
    public final void fillRect(TinyRect rect) {
        renderer.fillRect(rect);
    }

    /**
     * Sets the current transform matrix that maps path coordinates to device
     * space.
     *
     * @param matrix the transform to use for path rendering
     */
    public final void setMatrix(TinyMatrix matrix) {
        // Stored by reference; anti-aliased rendering scales this same object by four for the
        // length of one renderPath call.
        renderer.matrix = matrix;
    }

    /**
     * Sets the path bounding box used for clipping during rendering. Paths
     * whose bounds do not intersect the clip box are skipped.
     *
     * @param bounds the path bounding box
     */
    public final void setPathBounds(TinyRect bounds) {
        // Must be set before renderPath, which reads it without a null check.
        renderer.pathBounds = bounds;
    }

    /** Sets the clip box used for clipping during rendering. */
    public final void setClipBox(TinyRect box) {
        // Must be set before renderPath, which reads it without a null check.
        renderer.clipBox = box;
    }

    /** Sets the fill mode (2 = even-odd, otherwise nonzero winding). */
    public final void setMode(int mode) {
        renderer.mode = mode;
    }

    /** Sets the fill color for path rendering. */
    public final void setFillColor(TinyColor color) {
        // TinyColor.NONE or a fill alpha of 0 skips the fill pass.
        renderer.fillColor = color;
    }

    /** Sets the stroke color for path rendering. */
    public final void setStrokeColor(TinyColor color) {
        renderer.strokeColor = color;
    }

    /** Sets the dash pattern array for stroke rendering. */
    public final void setDashArray(int[] array) {
        renderer.dashArray = array;
    }

    /** Sets the dash offset for strokes (8.8). */
    public final void setMiterLimit(int offset) {
        renderer.dashOffset = offset;
    }

    /** Sets the stroke line width for path rendering. */
    public final void setStrokeWidth(int w) {
        renderer.strokeWidth = w;
    }

    /**
     * Sets the line cap passed to the stroker: 2 round, 3 square, any other butt.
     */
    public final void setPenX(int cap) {
        renderer.capStyle = cap;
    }

    /**
     * Sets the line join passed to the stroker: 1 miter, 2 round, any other bevel.
     */
    public final void setPenY(int join) {
        renderer.joinStyle = join;
    }

    /**
     * Sets the miter limit passed to the stroker (8.8).
     */
    public final void setPenWidth(int limit) {
        renderer.miterLimit = limit;
    }

    /**
     * Sets the global alpha multiplier. All rendered coverage values are
     * scaled by {@code alpha / 256} before output.
     *
     * @param alpha alpha value in range 0-256
     */
    public final void setGlobalAlpha(int alpha) {
        renderer.globalAlpha = alpha;
    }

    /** Sets the stroke alpha multiplier (0-256). */
    public final void setStrokeAlpha(int alpha) {
        renderer.strokeAlpha = alpha;
    }

    /** Sets the fill alpha multiplier (0-256). */
    public final void setFillAlpha(int alpha) {
        // Applied as (globalAlpha * alpha) >> 8 for the fill pass only.
        renderer.fillAlpha = alpha;
    }

    /**
     * Computes an expanded bounding rectangle that includes stroke overhang.
     */
    public final TinyRect expandBounds(TinyMatrix matrix, int strokeWidth, TinyRect bounds) {
        TinyPoint pt = new TinyPoint();
        TinyRect r = matrix.transformToDev(bounds);
        PathRasterizer.computePenOffset(pt, strokeWidth, matrix);
        // A zero offset means no stroke width, so the bounds stay as transformed; otherwise each
        // side grows by the rounded offset plus one.
        if (pt.x != 0)
            r = r.grow(TinyUtil.round(pt.x) + 1, TinyUtil.round(pt.y) + 1);
        return r;
    }

    /** Renders a path into the pixel buffer. */
    public final void renderPath(TinyPath path) {
        renderer.renderPath(path);
    }
}
