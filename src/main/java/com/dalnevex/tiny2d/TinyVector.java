/*
 * Keeps objects in a backing array whose first count slots are in use, shifting entries on insert
 * and remove and growing the array when more room is needed. Index methods return -1 for not found
 * or out of range, while insert and remove return 0 on success.
 */
package com.dalnevex.tiny2d;

/**
 * Simple growable object array
 */
public class TinyVector
{
	public Object[] data;
	public int count;
	
	public TinyVector(int size)
	{
		if (size <= 0)
			size = 10;
		
		data = new Object[size];
		count = 0; // add elem ptr
	}
	
	public TinyVector(TinyVector v)
	{
		count = v.count;
		data = new Object[v.data.length];
		
		System.arraycopy(v.data, 0, data, 0, data.length);
	}
	
	public void copyInto(Object[] array)
	{
		int i = count;
		
		while (i-->0)
			array[i] = data[i];
	}
	
	public int indexOf(Object obj, int index)
	{
		if (obj == null) return -1;
		for (int i = index;i<count;i++)
			if (obj.equals(data[i]))
				return i;
				
		return -1;
	}
	
	public int lastIndexOf(Object obj, int index)
	{
		if (index >= count) return -1;
		for (int i = index;i>=0;i--)
			if (obj.equals(data[i]))
				return i;
				
		return -1;
	}
	
	public int removeElementAt(int index)
	{
		if (index < count && index >= 0)
		{
			int j = count-index-1;
			
			if (j>0)
				System.arraycopy(data, index+1, data, index, j);
			
			count--;
			// Clearing the vacated last slot drops the array's reference to the shifted-out
			// object.
			data[count] = null;
			
			return 0;
		}
		
		return -1;
	}
	
	public int insertElementAt(Object obj, int index)
	{
		int newSize = count + 1;
		
		// An index equal to count appends at the end, and anything beyond returns -1.
		if (index >= newSize)
			return -1;

		if (newSize > data.length)
			grow(newSize);

		System.arraycopy(data, index, data, index + 1, count-index);
		
		data[index] = obj;
		count++;
		
		return 0;
	}
	
	public void addElement(Object obj)
	{
		int newSize = count + 1;
		
		if (newSize > data.length)
			grow(newSize);
		
		data[count++] = obj;
	}
	
	private void grow(int minCapacity)
	{
		int oldCapacity = data.length;
		Object[] oldData = data;
		// For example, capacity 10 holding 10 entries grows to 20, and minCapacity is used only
		// when doubling falls short.
		int newCapacity = oldCapacity * 2;
		if (newCapacity < minCapacity)
		    newCapacity = minCapacity;
		    
		data = new Object[newCapacity];
		
		System.arraycopy(oldData, 0, data, 0, count);
	}
}
