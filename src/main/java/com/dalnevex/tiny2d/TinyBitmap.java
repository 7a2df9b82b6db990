/*
 * Stores a row-major 32-bit pixel image; getPixel clamps out-of-range coordinates to the nearest
 * edge pixel.
 */
package com.dalnevex.tiny2d;

/**
 * The image class.
 * 
 */
public class TinyBitmap {

    public int width;
    
    public int height;
    
    public int[] pixels32;
	
	public boolean loaded;
	    
	int getPixel(int x, int y){
		int ret;
		if (x<0) x=0;
		if (y<0) y=0;
		if (y>=height) y=height-1;
		if (x>=width) x=width-1;
		ret=pixels32[y*width+x];
		return ret;
	}
    
}
