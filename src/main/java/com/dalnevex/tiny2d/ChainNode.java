package com.dalnevex.tiny2d;

/**
 * Chain node
 *
 */
final class ChainNode
{
	/**
	 * A node with a key, a value and the key's hash code; next is the following node in its chain.
	 */
	Object key;
	Object value;
	
	int hash;
	
	ChainNode next;
}
