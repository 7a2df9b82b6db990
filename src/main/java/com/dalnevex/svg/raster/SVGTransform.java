package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyMatrix;
import com.dalnevex.tiny2d.TinyVector;

/**
 * One transform of a transform list. type and values keep what the setter was given, so an
 * animation can interpolate them: type 16 translate, 17 scale, 18 rotate, 19 skewX, 20 skewY
 * (the animateTransform value types), 0 for a plain matrix. Translations and angles are 8.8
 * (angles in degrees), scale factors 16.16.
 */
public class SVGTransform {
    public TinyMatrix matrix;
    public int type;
    public int[] values;

    public SVGTransform() {
        matrix = new TinyMatrix();
        values = new int[0];
    }

    public SVGTransform(SVGTransform t) {
        matrix = new TinyMatrix(t.matrix);
        type = t.type;
        values = t.values.clone();
    }

    /** Keeps the given matrix itself. */
    public void setMatrix(TinyMatrix m) {
        matrix = m;
        type = 0;
        values = new int[0];
    }

    public void setTranslate(int tx, int ty) {
        set(16, new int[] {tx, ty});
        matrix.tx = tx;
        matrix.ty = ty;
    }

    public void setScale(int sx, int sy) {
        set(17, new int[] {sx, sy});
        matrix.a = sx;
        matrix.d = sy;
    }

    /** Rotation by angle about (cx, cy): translate(cx, cy) rotate(angle) translate(-cx, -cy). */
    public void setRotate(int angle, int cx, int cy) {
        set(18, new int[] {angle, cx, cy});
        double r = Math.toRadians(angle / 256.0);
        double cos = Math.cos(r), sin = Math.sin(r);
        matrix.a = matrix.d = (int) Math.round(cos * 0x10000);
        matrix.b = (int) Math.round(sin * 0x10000);
        matrix.c = -matrix.b;
        matrix.tx = (int) Math.round(cx - cos * cx + sin * cy);
        matrix.ty = (int) Math.round(cy - sin * cx - cos * cy);
    }

    public void setSkewX(int angle) {
        set(19, new int[] {angle});
        matrix.c = tan(angle);
    }

    public void setSkewY(int angle) {
        set(20, new int[] {angle});
        matrix.b = tan(angle);
    }

    private void set(int type, int[] values) {
        matrix = new TinyMatrix();
        this.type = type;
        this.values = values;
    }

    private static int tan(int angle) {
        return (int) Math.round(Math.tan(Math.toRadians(angle / 256.0)) * 0x10000);
    }

    /**
     * Folds a parsed list into one matrix. The items, SVGTransforms or a bare TinyMatrix, apply
     * as in SVG: the last one in source order first.
     */
    public static TinyMatrix getTinyMatrix(TinyVector list) {
        TinyMatrix m = new TinyMatrix();
        for (int i = 0; i < list.count; i++) {
            Object item = list.data[i];
            m.preConcatenate(item instanceof SVGTransform ? ((SVGTransform) item).matrix
                    : (TinyMatrix) item);
        }
        return m;
    }
}
