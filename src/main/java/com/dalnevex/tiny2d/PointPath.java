/*
 * Stores a growable sequence of integer points in two parallel coordinate arrays, with count
 * marking how many leading entries are valid, and can close the outline by repeating the first
 * point.
 */
package com.dalnevex.tiny2d;

/**
 * Simple point array usually for polygon and other shapes
 * This class is not error-checked
 *
 */

final class PointPath
{
	int[] xs, ys;
	int count;
	
	PointPath(int size)
	{
		xs = new int[size];
		ys = new int[size];
		count = 0;
	}
	
	public void clear()
	{
		count = 0;
	}
	
	PointPath(int[] x, int[] y, int size, int pcount)
	{
		count = size;
		xs = new int[pcount];
		ys = new int[pcount];
		
		System.arraycopy(x, 0, xs, 0, count);
		System.arraycopy(y, 0, ys, 0, count);
	}
	
	public void add(int x, int y)
	{
		ensureCapacity(1);
		
		xs[count] = x;
		ys[count] = y;
		
		count++;
	}
	
	public void close()
	{
		// With points (0,0),(5,0),(5,5), close appends (0,0) and count becomes 4; a single point
		// is left unchanged.
		if (!isClosed() && count > 1)
			add(xs[0], ys[0]);
	}
	
	public boolean isClosed()
	{
		return count > 1 && xs[count-1] == xs[0] && ys[count-1] == ys[0];
	}
	
	private void ensureCapacity(int size)
	{
		// No capacity remain resize please
		if (count+size > xs.length)
		{
			size = TinyUtil.max(size, 512);
			int[] d = new int[count+size];
			System.arraycopy(xs, 0, d, 0, count);
			xs = d;
			d = new int[count+size];
			System.arraycopy(ys, 0, d, 0, count);
			ys = d;
		}
	}
}
