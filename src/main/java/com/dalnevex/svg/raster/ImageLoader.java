/*
 * Builds TinyBitmap images from a file name or a byte range.
 */
package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyBitmap;

public interface ImageLoader {
	public TinyBitmap createTinyBitmap(String fname);

	public TinyBitmap createTinyBitmap(byte[] data, int off, int len);
}
