/*
 * A mutable integer point; the copy constructor takes both coordinates from another point.
 */
package com.dalnevex.tiny2d;

final class IntPoint {
    public int x, y;
    IntPoint() {
    }
    IntPoint(IntPoint other) {
        x = other.x;
        y = other.y;
    }
}
