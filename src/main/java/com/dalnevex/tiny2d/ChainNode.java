package com.dalnevex.tiny2d;

/**
 * Chain node
 *
 */
final class ChainNode
{
	/**
	 * A node with a key, a value and an index; next is the following node in its chain.
	 */
	Object key;
	Object value;
	
	int index;
	
	ChainNode next;
}
