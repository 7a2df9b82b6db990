package com.dalnevex.tiny2d;

/**
 * Mutable point; 8.8 user coordinates or whole device pixels, as its user decides.
 */
public class TinyPoint {
    public int x, y;

    public TinyPoint() {
    }

    public TinyPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
