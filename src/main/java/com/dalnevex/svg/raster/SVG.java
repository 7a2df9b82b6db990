/*
 * Each table turns a parsed element, attribute or keyword name into a numeric handle, which is the
 * name's position in that table. The raster and animation classes switch on these handles. Every
 * table is built once, when the class loads, from a literal list.
 */
package com.dalnevex.svg.raster;

/**
 * Handle tables. Each is sorted by char code for SVGNode.search, and an entry's index is its
 * handle: the parsers and setAttribute switches use these numbers.
 */
public final class SVG {
    /**
     * Private, so the class serves only as a holder of static tables.
     */
    private SVG() {
    }

    /**
     * Tag handles: "set" is 26, glyph 15, missing-glyph 20 and switch 28, the numbers that
     * SVGAnimationElem, SVGFontElem and SVGGroupElem test. Inserting a name anywhere but the end
     * shifts the handle of every name after it.
     */
    public static final char[][] ELEMENTS = table(new String[] {
        "a", "animate", "animateColor", "animateMotion", "animateTransform", "circle", "defs",
        "desc", "ellipse", "font", "font-face", "font-face-name", "font-face-src",
        "foreignObject", "g", "glyph", "hkern", "image", "line", "metadata", "missing-glyph",
        "mpath", "path", "polygon", "polyline", "rect", "set", "svg", "switch", "text", "title",
        "use"});

    /**
     * Attribute handles, as the setAttribute switches read them: begin is 11, dur 23, fill 25 and
     * horiz-adv-x 39.
     */
    public static final char[][] ATTRIBUTES = table(new String[] {
        "accent-height", "accumulate", "additive", "alphabetic", "arabic-form", "ascent",
        "attributeName", "attributeType", "baseline", "baseline-shift",
        "bbox", "begin", "by", "calcMode", "cap-height", "color", "color-rendering",
        "contentScriptType", "cx", "cy",
        "d", "descent", "display", "dur", "end", "fill", "fill-rule", "font-family", "font-size",
        "font-stretch",
        "font-style", "font-variant", "font-weight", "from", "g1", "g2", "glyph-name", "hanging",
        "height", "horiz-adv-x",
        "horiz-origin-x", "id", "ideographic", "k", "keyPoints", "keySplines", "keyTimes", "lang",
        "mathematical", "max",
        "min", "name", "origin", "overline-position", "overline-thickness", "panose-1", "path",
        "pathLength", "points", "preserveAspectRatio",
        "r", "repeatCount", "repeatDur", "requiredExtensions", "requiredFeatures", "restart",
        "rotate", "rx", "ry", "slope",
        "stemh", "stemv", "strikethrough-position", "strikethrough-thickness", "stroke",
        "stroke-dasharray", "stroke-dashoffset", "stroke-linecap", "stroke-linejoin",
        "stroke-miterlimit",
        "stroke-width", "systemLanguage", "target", "text-anchor", "to", "transform", "type",
        "u1", "u2", "underline-position",
        "underline-thickness", "unicode", "unicode-range", "units-per-em", "values", "version",
        "viewBox", "visibility", "width", "widths",
        "x", "x-height", "x1", "x2", "xlink:actuate", "xlink:arcrole", "xlink:href",
        "xlink:role", "xlink:show", "xlink:title",
        "xlink:type", "xml:base", "xml:lang", "xml:space", "y", "y1", "y2", "zoomAndPan"});

    /**
     * Keyword handles are what enumerated attributes store: always 9, discrete 20, freeze 23,
     * linear 30, never 34, paced 39, remove 41, replace 42, sum 51 and whenNotActive 54.
     */
    public static final char[][] VALUES = table(new String[] {
        "100", "200", "300", "400", "500", "600", "700", "800", "900", "always",
        "auto", "auto-reverse", "bevel", "bold", "bolder", "butt", "collapse", "currentColor",
        "default", "disable",
        "discrete", "end", "evenodd", "freeze", "hidden", "indefinite", "inherit", "inline",
        "italic", "lighter",
        "linear", "magnify", "middle", "miter", "never", "none", "nonzero", "normal", "oblique",
        "paced",
        "preserve", "remove", "replace", "rotate", "round", "scale", "skewX", "skewY", "spline",
        "square",
        "start", "sum", "translate", "visible", "whenNotActive", "xMidYMid"});

    /** stroke-dasharray left to the parent; compared by identity. */
    public static final int[] STROKEDASHARRAYINHERIT = new int[0];
    /** stroke-dasharray "none", or a value that is no list; compared by identity. */
    public static final int[] STROKEDASHARRAYNONE = new int[0];

    /**
     * Keeps the input order, so entry i holds the characters of names[i] and a name's handle
     * equals its index in the literal list.
     */
    private static char[][] table(String[] names) {
        char[][] t = new char[names.length][];
        for (int i = 0; i < names.length; i++) t[i] = names[i].toCharArray();
        return t;
    }
}
