package com.dalnevex.tiny2d;

// SpanNode: linked list node for sub-pixel span accumulation
// Tracks coverage intervals in 4x sub-pixel units per scanline.

final class SpanNode {
    int start; // position in 4x sub-pixel units
    int end; // end position
    /**
     * Sub-rows that covered this interval since the last flush; 4 means full.
     */
    int count; // overlap count
    SpanNode next;
}
