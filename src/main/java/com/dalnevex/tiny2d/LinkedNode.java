package com.dalnevex.tiny2d;

// Singly-linked list node

final class LinkedNode {
    /**
     * An int key with two object slots; next links to the following node.
     */
    int key;
    Object value;
    Object extra;
    LinkedNode next;
}
