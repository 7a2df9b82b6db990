package com.dalnevex.tiny2d;

/**
 * The hash table implementation.
 * 
 */
public class TinyHash {

	private int count;
	/**
	 * Entry count that triggers a rehash, 75% of the bucket count: 11 buckets gives 8.
	 */
	private int threshold;
	private ChainNode[] buckets;

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param capacity
	 *            initial table size
	 */
	public TinyHash(int capacity) {
		// Zero or negative capacity falls back to 11 buckets.
		if (capacity < 0 || capacity == 0) {
			capacity = 11;
		}
		buckets = new ChainNode[capacity];
		threshold = capacity * 75 / 100;
	}

	/**
	 * Fetches the value for the given key.
	 * 
	 * @param key
	 *            object to be fetched
	 * @return requested object if the key has been found, null otherwise
	 */
	public Object get(Object key) {
		if (key == null) {
			return null;
		}
		ChainNode[] table = buckets;
		int hash = key.hashCode();
		// Masking the sign bit keeps the bucket index non-negative for negative hash codes.
		ChainNode chain = table[(hash & 0x7fffffff) % table.length];
		while (chain != null) {
			// The stored hash is compared first, so equals runs only on hash matches.
			if (chain.hash == hash && chain.key.equals(key)) {
				return chain.value;
			}
			chain = chain.next;
		}
		return null;
	}

	/**
	 * Inserts a key-value pair into this hash table
	 * 
	 * @param key
	 *            key identifying an object to be inserted
	 * @param val
	 *            object to be inserted
	 * @return 0 if insertion was successful, -1 otherwise
	 */
	public int put(Object key, Object val) {
		// Null keys and values are rejected, so a null from get always means the key is absent.
		if (val == null || key == null) {
			return -1;
		}
		ChainNode[] table = buckets;
		int hash = key.hashCode();
		int index = (hash & 0x7fffffff) % table.length;

		ChainNode chain = table[index];
		while (chain != null) {
			if (chain.hash == hash && chain.key.equals(key)) {
				chain.value = val;
				return 0;
			}
			chain = chain.next;
		}

		// Growth is checked only for new keys; replacing a value never rehashes. The retry
		// recomputes the index against the new table.
		if (count >= threshold) {
			// Rehash the table if the threshold is reached
			rehash();
			return put(key, val);
		}

		// Creates a new entry.
		ChainNode entry = new ChainNode();
		entry.hash = hash;
		entry.key = key;
		entry.value = val;
		entry.next = table[index];
		table[index] = entry;
		count++;
		return 0;
	}

	/**
	 * Removes the value for the given key from this hash table
	 * 
	 * @param key
	 *            object to be removed
	 * @return 0 if removal was successful, -1 otherwise
	 */
	public int remove(Object key) {
		if (key == null) {
			return -1;
		}

		ChainNode[] table = buckets;
		int hash = key.hashCode();
		int index = (hash & 0x7fffffff) % table.length;

		ChainNode chain = table[index];
		ChainNode previous = null;
		while (chain != null) {
			if (chain.hash == hash && chain.key.equals(key)) {
				if (previous != null) {
					previous.next = chain.next;
				} else {
					table[index] = chain.next;
				}
				count--;
				return 0;
			}
			previous = chain;
			chain = chain.next;
		}
		return -1;
	}

	private void rehash() {
		int oldCapacity = buckets.length;
		ChainNode[] oldMap = buckets;

		// Capacity grows to 2n+1, so 11 becomes 23, then 47, keeping sizes odd.
		int newCapacity = (oldCapacity * 2) + 1;
		ChainNode[] newMap = new ChainNode[newCapacity];

		threshold = (newCapacity * 75) / 100;
		buckets = newMap;

		for (int i = oldCapacity; i-- > 0;) {
			for (ChainNode old = oldMap[i]; old != null;) {
				ChainNode e = old;
				old = old.next;

				// Nodes are moved, not copied, and their order within a bucket is reversed.
				int index = (e.hash & 0x7fffffff) % newCapacity;
				e.next = newMap[index];
				newMap[index] = e;
			}
		}
	}
}
