package com.dalnevex.svg;

import com.dalnevex.svg.raster.SVGDocument;
import com.dalnevex.svg.raster.SVGGraphic;
import com.dalnevex.svg.raster.SVGNode;
import com.dalnevex.svg.raster.SVGNumber;
import com.dalnevex.svg.raster.SVGTransform;
import com.dalnevex.tiny2d.TinyColor;
import com.dalnevex.tiny2d.TinyPath;
import com.dalnevex.tiny2d.TinyPoint;
import com.dalnevex.tiny2d.TinyUtil;
import com.dalnevex.tiny2d.TinyVector;

/**
 * animate and set (value type 128), animateColor (64), animateMotion (32, or 33 and 34 with
 * rotate auto and auto-reverse) and animateTransform (16 to 20 by type). init joins the element
 * to its target's AttributeAnimation for the attribute; the player then asks animatedValue() on
 * each step, which reads the root's clock (4 ms ticks), keeps the current interval and posts the
 * id.begin and id.end events. Times parsed from the document are 8.8 seconds, -1 for indefinite.
 */
public class SVGAnimationElem extends SVGNode {
    private static final int UNRESOLVED = Integer.MAX_VALUE;

    int attributeKind;
    int valueType;
    char[] transformName;
    /** 42 replace, 51 sum. */
    int additive = 42;
    /** 20 discrete, 30 linear, 39 paced, 48 spline. */
    int calcMode;
    /** 23 freeze, 41 remove. */
    int fill = 41;
    /** 9 always, 34 never, 54 whenNotActive. */
    int restart = 9;
    int begin, dur = -1, end = -1;
    /** 0 when not given. */
    int repeatCount, repeatDur;
    String beginTrigger, endTrigger;
    Object from, to, by;
    TinyVector values, keyTimes, keySplines;
    TinyPath path;
    /** path made of lines, flattened when it is first needed. */
    private TinyPath pathPoints;
    String href;

    /** The current interval in ticks; beginTime is UNRESOLVED while none is known. */
    int beginTime = UNRESOLVED;
    private int endTime;
    /** Set once the current interval has no more changes to show without a new begin. */
    boolean finished;
    private boolean begun, ended;
    private Object frozen;
    private AttributeAnimation attribute;

    public SVGAnimationElem(SVGDocument doc, int valueType) {
        super(doc);
        this.valueType = valueType;
        calcMode = valueType == 32 ? 39 : 30;
        if (valueType == 16) transformName = "translate".toCharArray();
    }

    public SVGAnimationElem(SVGAnimationElem e) {
        super(e.ownerDocument);
        tagID = e.tagID;
        attributeKind = e.attributeKind;
        valueType = e.valueType;
        transformName = e.transformName;
        additive = e.additive;
        calcMode = e.calcMode;
        fill = e.fill;
        restart = e.restart;
        begin = e.begin;
        dur = e.dur;
        end = e.end;
        repeatCount = e.repeatCount;
        repeatDur = e.repeatDur;
        beginTrigger = e.beginTrigger;
        endTrigger = e.endTrigger;
        from = e.from;
        to = e.to;
        by = e.by;
        values = e.values;
        keyTimes = e.keyTimes;
        keySplines = e.keySplines;
        path = e.path;
        href = e.href;
    }

    public SVGNode copyNode() {
        return new SVGAnimationElem(this);
    }

    public int setAttribute(int handle, Object value) throws Exception {
        switch (handle) {
            case 2: additive = ((SVGNumber) value).val; break;
            case 6: attributeKind = ((SVGNumber) value).val; break;
            case 11:
                if (value instanceof String) {
                    beginTrigger = (String) value;
                    begin = -1;
                } else {
                    begin = ((SVGNumber) value).val;
                }
                break;
            case 12: by = value; break;
            case 13: calcMode = ((SVGNumber) value).val; break;
            case 23: dur = ((SVGNumber) value).val; break;
            case 24:
                if (value instanceof String) endTrigger = (String) value;
                else end = ((SVGNumber) value).val;
                break;
            case 25: fill = ((SVGNumber) value).val; break;
            case 33: from = value; break;
            case 45: keySplines = (TinyVector) value; break;
            case 46: keyTimes = (TinyVector) value; break;
            case 56: path = (TinyPath) value; pathPoints = null; break;
            case 61: repeatCount = ((SVGNumber) value).val; break;
            case 62: repeatDur = ((SVGNumber) value).val; break;
            case 65: restart = ((SVGNumber) value).val; break;
            case 66: valueType = ((SVGNumber) value).val; break;
            case 84: to = value; break;
            case 86:
                valueType = ((SVGNumber) value).val;
                String[] names = {"translate", "scale", "rotate", "skewX", "skewY"};
                transformName = names[valueType - 16].toCharArray();
                break;
            case 94: values = (TinyVector) value; break;
            case 106: href = (String) value; break;
            default: return super.setAttribute(handle, value);
        }
        return 0;
    }

    /**
     * Joins this animation to its target, the element that xlink:href names or else the parent:
     * the target's animatedVals gets one AttributeAnimation per attribute, holding the base
     * value. Motion and transform animations share the transform (85). A clock begin starts the
     * first interval.
     */
    public void init() {
        SVGNode node = parent;
        if (href != null && href.startsWith("#")) {
            SVGNode n = ownerDocument.getNodeById(href.substring(1));
            if (n != null) node = n;
        }
        if (!(node instanceof SVGGraphic)) return;
        SVGGraphic target = (SVGGraphic) node;
        int kind = (valueType & 0x30) != 0 ? 85 : attributeKind;
        if (target.animatedVals == null) target.animatedVals = new TinyVector(4);
        for (int i = 0; i < target.animatedVals.count; i++) {
            AttributeAnimation a = (AttributeAnimation) target.animatedVals.data[i];
            if (a.kind == kind) attribute = a;
        }
        if (attribute == null) {
            attribute = new AttributeAnimation(kind, category(kind));
            attribute.base = target.getAttribute(kind);
            target.animatedVals.addElement(attribute);
        }
        if (tagID == 26) calcMode = 20;
        attribute.addAnimation(this);
        if (beginTrigger == null && begin >= 0) startInterval(ticks(begin));
    }

    /** 5 transforms, 3 colours, 4 keywords and strings (only discrete), 2 the rest. */
    private static int category(int kind) {
        switch (kind) {
            case 85: return 5;
            case 15: case 25: case 74: return 3;
            case 22: case 26: case 27: case 77: case 78: case 83: case 97: case 106: return 4;
            default: return 2;
        }
    }

    /** 8.8 seconds to 4 ms ticks. */
    private static int ticks(int fix) {
        return (int) ((long) fix * 250 >> 8);
    }

    private int now() {
        return ((ASVGSVGElem) ownerDocument.getRootElement()).getCurrentTime();
    }

    /**
     * The active duration in ticks: dur, or repeatCount times dur, or repeatDur, the smaller of
     * the last two when both are given; UNRESOLVED for indefinite.
     */
    private long activeDuration() {
        long simple = dur < 0 ? UNRESOLVED : ticks(dur);
        long byCount = repeatCount == 0 ? -1
                : repeatCount < 0 || simple == UNRESOLVED ? UNRESOLVED : simple * repeatCount >> 8;
        long byDur = repeatDur == 0 ? -1 : repeatDur < 0 ? UNRESOLVED : ticks(repeatDur);
        if (byCount < 0 && byDur < 0) return simple;
        if (byCount < 0) return byDur;
        if (byDur < 0) return byCount;
        return Math.min(byCount, byDur);
    }

    private void startInterval(int t) {
        long e = t + activeDuration();
        if (end >= 0 && ticks(end) >= t) e = Math.min(e, ticks(end));
        beginTime = t;
        endTime = (int) Math.min(e, UNRESOLVED);
        begun = ended = finished = false;
    }

    /**
     * Begins a new interval offset (8.8 seconds) from now, as restart allows: never once one was
     * had, whenNotActive not while active.
     */
    void beginElementAt(int offset) {
        int t = now();
        boolean active = beginTime <= t && t < endTime;
        if (active && restart != 9 || restart == 34 && beginTime != UNRESOLVED) return;
        startInterval(t + ticks(offset));
    }

    /** Ends the current interval offset (8.8 seconds) from now, if it is active then. */
    void endElementAt(int offset) {
        int t = now() + ticks(offset);
        if (beginTime <= t && t < endTime) endTime = t;
    }

    private void post(int event, String suffix) {
        if (id != null && ownerDocument.renderer instanceof SVGPlayer) {
            ((SVGPlayer) ownerDocument.renderer).postEvent(new SVGEvent(event, id + suffix));
        }
    }

    /**
     * The value at the current time, or null for no effect: before the interval and after it
     * with fill remove. After it with fill freeze the value at its end stays.
     */
    Object animatedValue() {
        int t = now();
        if (beginTime == UNRESOLVED || t < beginTime) {
            finished = beginTime == UNRESOLVED;
            return frozen;
        }
        if (!begun) {
            begun = true;
            post(SVGEvent.EVENT_BEGIN, ".begin");
        }
        if (t < endTime) {
            finished = false;
            return valueAt(t - beginTime, false);
        }
        if (!ended) {
            ended = true;
            post(SVGEvent.EVENT_END, ".end");
        }
        finished = true;
        frozen = fill == 23 ? valueAt(endTime - beginTime, true) : null;
        return frozen;
    }

    /**
     * The value elapsed ticks into the interval. The simple duration repeats; an interval that
     * ends on a repeat boundary ends at the simple duration's last value.
     */
    private Object valueAt(int elapsed, boolean atEnd) {
        int f = 0;
        if (dur > 0) {
            int d = Math.max(1, ticks(dur));
            f = elapsed % d == 0 && atEnd && elapsed > 0 ? 0x10000
                    : (int) (((long) (elapsed % d) << 16) / d);
        }
        Object v = (valueType & 0x20) != 0 && path != null ? alongPath(f) : valueAtFraction(f);
        if ((valueType & 0x10) != 0 && !(v instanceof SVGTransform)) return null;
        return v;
    }

    /** values, or the list from, to and by make; a missing from is the base value. */
    private TinyVector valueList() {
        if (values != null) return values;
        TinyVector v = new TinyVector(2);
        if (tagID == 26) {
            v.addElement(to);
            return v;
        }
        Object a = from != null ? from : (valueType & 0x20) != 0 ? new TinyPoint() : attribute.base;
        v.addElement(a);
        if (to != null) v.addElement(to);
        else if (by != null) v.addElement(combine(a, by, 0x10000, 0x10000));
        return v;
    }

    /** The value at fraction f (16.16) of the simple duration, by calcMode. */
    private Object valueAtFraction(int f) {
        TinyVector v = valueList();
        int n = v.count;
        if (n == 0) return null;
        int i, local;
        if (calcMode == 20 || n == 1) {
            i = keyTimes != null && keyTimes.count == n ? keyIndex(f, n - 1)
                    : Math.min(n - 1, (int) ((long) f * n >> 16));
            return between(v.data[i], v.data[Math.min(i + 1, n - 1)], 0);
        }
        long[] dist = calcMode == 39 ? distances(v) : null;
        if (dist != null && dist[n - 1] > 0) {
            long target = dist[n - 1] * f >> 16;
            i = 0;
            while (i < n - 2 && dist[i + 1] <= target) i++;
            long span = dist[i + 1] - dist[i];
            local = span == 0 ? 0 : (int) (((target - dist[i]) << 16) / span);
        } else if (keyTimes != null && keyTimes.count == n) {
            i = keyIndex(f, n - 2);
            int k0 = key(i), k1 = key(i + 1);
            local = k1 == k0 ? 0 : TinyUtil.div(f - k0, k1 - k0);
        } else {
            long s = (long) f * (n - 1);
            i = (int) Math.min(s >> 16, n - 2);
            local = (int) (s - ((long) i << 16));
        }
        local = Math.max(0, Math.min(0x10000, local));
        if (calcMode == 48 && keySplines != null && i < keySplines.count) {
            local = spline((TinyPath) keySplines.data[i], local);
        }
        return between(v.data[i], v.data[i + 1], local);
    }

    /** keyTimes entry i in 16.16. */
    private int key(int i) {
        return ((SVGNumber) keyTimes.data[i]).val << 8;
    }

    /** The last keyTimes index at or before f, at most max. */
    private int keyIndex(int f, int max) {
        int i = 0;
        while (i < max && key(i + 1) <= f) i++;
        return i;
    }

    /**
     * Between a and b at local: a motion of points, or the combined value, or for values that
     * do not combine a when local is under one half, else b.
     */
    private Object between(Object a, Object b, int local) {
        if ((valueType & 0x20) != 0) {
            TinyPoint p = (TinyPoint) a, q = (TinyPoint) b;
            return motion(mix(p.x, q.x, 0x10000 - local, local), mix(p.y, q.y, 0x10000 - local, local),
                    q.x - p.x, q.y - p.y);
        }
        Object r = combine(a, b, 0x10000 - local, local);
        return r != null ? r : local < 0x8000 ? a : b;
    }

    /** Cumulative distances between the values, for paced timing; null when they have none. */
    private static long[] distances(TinyVector v) {
        long[] d = new long[v.count];
        for (int i = 1; i < v.count; i++) {
            Object a = v.data[i - 1], b = v.data[i];
            long step;
            if (a instanceof SVGNumber && b instanceof SVGNumber) {
                step = Math.abs(((SVGNumber) b).val - ((SVGNumber) a).val);
            } else if (a instanceof TinyPoint && b instanceof TinyPoint) {
                step = TinyUtil.hypot(((TinyPoint) b).x - ((TinyPoint) a).x, ((TinyPoint) b).y - ((TinyPoint) a).y);
            } else if (a instanceof SVGTransform && b instanceof SVGTransform
                    && ((SVGTransform) a).values.length == ((SVGTransform) b).values.length) {
                int[] va = ((SVGTransform) a).values, vb = ((SVGTransform) b).values;
                step = TinyUtil.hypot(vb[0] - va[0], va.length > 1 ? vb[1] - va[1] : 0);
            } else {
                return null;
            }
            d[i] = d[i - 1] + step;
        }
        return d;
    }

    private static int mix(int a, int b, int wa, int wb) {
        return (int) (((long) a * wa + (long) b * wb) >> 16);
    }

    /**
     * a * wa + b * wb (weights 16.16) for numbers, points, plain colours (each channel held to
     * 0..255), transforms of one type and paths of one shape; null for anything else.
     */
    private static Object combine(Object a, Object b, int wa, int wb) {
        if (a instanceof SVGNumber && b instanceof SVGNumber) {
            return new SVGNumber(mix(((SVGNumber) a).val, ((SVGNumber) b).val, wa, wb));
        }
        if (a instanceof TinyPoint && b instanceof TinyPoint) {
            TinyPoint p = (TinyPoint) a, q = (TinyPoint) b;
            return new TinyPoint(mix(p.x, q.x, wa, wb), mix(p.y, q.y, wa, wb));
        }
        if (a instanceof TinyColor && b instanceof TinyColor && plain((TinyColor) a) && plain((TinyColor) b)) {
            int ca = ((TinyColor) a).value, cb = ((TinyColor) b).value, c = 0xff000000;
            for (int shift = 0; shift < 24; shift += 8) {
                int ch = mix(ca >> shift & 0xff, cb >> shift & 0xff, wa, wb);
                c |= Math.max(0, Math.min(255, ch)) << shift;
            }
            return new TinyColor(c);
        }
        if (a instanceof SVGTransform && b instanceof SVGTransform) {
            SVGTransform s = (SVGTransform) a, t = (SVGTransform) b;
            if (s.type == 0 || s.type != t.type || s.values.length != t.values.length) return null;
            int[] v = new int[s.values.length];
            for (int i = 0; i < v.length; i++) v[i] = mix(s.values[i], t.values[i], wa, wb);
            return transform(s.type, v);
        }
        if (a instanceof TinyPath && b instanceof TinyPath) {
            TinyPath p = (TinyPath) a, q = (TinyPath) b;
            if (p.numPoints() != q.numPoints()) return null;
            TinyPath r = new TinyPath(p);
            for (int i = 0; i < p.numPoints(); i++) {
                if (p.types[i] != q.types[i]) return null;
                r.xcoords[i] = mix(p.xcoords[i], q.xcoords[i], wa, wb);
                r.ycoords[i] = mix(p.ycoords[i], q.ycoords[i], wa, wb);
            }
            return r;
        }
        return null;
    }

    private static boolean plain(TinyColor c) {
        return c != TinyColor.NONE && c != TinyColor.CURRENT && c != TinyColor.INHERIT && c.bitmap == null;
    }

    /** A transform of value type 16 to 20 from its values. */
    private static SVGTransform transform(int type, int[] v) {
        SVGTransform t = new SVGTransform();
        switch (type) {
            case 16: t.setTranslate(v[0], v[1]); break;
            case 17: t.setScale(v[0], v[1]); break;
            case 18: t.setRotate(v[0], v[1], v[2]); break;
            case 19: t.setSkewX(v[0]); break;
            default: t.setSkewY(v[0]); break;
        }
        return t;
    }

    /**
     * The y of a flattened keySpline (both axes 16.16, from 0,0 to 1,1) at x.
     */
    private static int spline(TinyPath pts, int x) {
        for (int k = 1; k < pts.numPoints(); k++) {
            int x0 = pts.xcoords[k - 1], x1 = pts.xcoords[k];
            if (x <= x1 || k == pts.numPoints() - 1) {
                int y0 = pts.ycoords[k - 1], y1 = pts.ycoords[k];
                return x1 == x0 ? y1 : y0 + (int) ((long) (y1 - y0) * (x - x0) / (x1 - x0));
            }
        }
        return x;
    }

    /** The point at fraction f of the motion path's length, turned along the path there. */
    private Object alongPath(int f) {
        if (pathPoints == null) pathPoints = TinyPath.pathToPoints(path);
        TinyPath pts = pathPoints;
        long total = 0;
        for (int k = 1; k < pts.numPoints(); k++) {
            if (pts.types[k] != 1) total += segment(pts, k);
        }
        long target = total * f >> 16;
        int last = 0;
        for (int k = 1; k < pts.numPoints(); k++) {
            if (pts.types[k] == 1) continue;
            last = k;
            long len = segment(pts, k);
            if (target <= len) {
                int local = len == 0 ? 0 : (int) ((target << 16) / len);
                return motion(mix(pts.xcoords[k - 1], pts.xcoords[k], 0x10000 - local, local),
                        mix(pts.ycoords[k - 1], pts.ycoords[k], 0x10000 - local, local),
                        pts.xcoords[k] - pts.xcoords[k - 1], pts.ycoords[k] - pts.ycoords[k - 1]);
            }
            target -= len;
        }
        if (pts.numPoints() == 0) return null;
        return motion(pts.xcoords[last], pts.ycoords[last],
                last > 0 ? pts.xcoords[last] - pts.xcoords[last - 1] : 0,
                last > 0 ? pts.ycoords[last] - pts.ycoords[last - 1] : 0);
    }

    private static long segment(TinyPath pts, int k) {
        return TinyUtil.hypot(pts.xcoords[k] - pts.xcoords[k - 1], pts.ycoords[k] - pts.ycoords[k - 1]);
    }

    /**
     * A motion value for computeTransform: the translation to (x, y) first, then the rotation
     * applied before it, which follows the direction (dx, dy) for rotate auto (33) and turns it
     * round for auto-reverse (34).
     */
    private Object motion(int x, int y, int dx, int dy) {
        SVGTransform move = new SVGTransform();
        move.setTranslate(x, y);
        SVGTransform turn = new SVGTransform();
        if (valueType == 33 || valueType == 34) {
            double angle = Math.toDegrees(Math.atan2(dy, dx)) + (valueType == 34 ? 180 : 0);
            turn.setRotate((int) Math.round(angle * 256), 0, 0);
        }
        return new Object[] {move, turn};
    }
}
