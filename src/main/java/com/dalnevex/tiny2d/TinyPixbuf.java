package com.dalnevex.tiny2d;

/**
 * contains pixel data in ARGB 32bit
 *
 */
public class TinyPixbuf
{
	/**
	 * Row-major layout: pixelSize is width*height, e.g. 4x3 gives 12 ints, one ARGB value per
	 * pixel.
	 */
	public int width;
	public int height;
	public int[] pixels32;
	
	public int pixelSize; // total pixels
	public int pixelOffset;
	
	public TinyPixbuf(int w, int h)
	{
		width = w;
		height = h;
		pixelSize = width*height;
		pixels32 = new int[pixelSize];
	}
	
	// Blends pixels x1..x2-1 (relative to pixelOffset) with paint c at opacity;
	// y is the row used for the bitmap lookup
	void blendRow(TinyColor c, int opacity, int x1, int x2, int y)
	{
		int a = 0;
		int count = x2-x1;
		int alpha = opacity;
		int p = x1 + pixelOffset;
		int na;
		
		// Paint kinds other than bitmap and color leave the row untouched.
		switch (c.kind)
		{
			case TinyColor.KIND_BITMAP:
			{
				TinyPoint uv = new TinyPoint();
				TinyMatrix mat = c.bmInvMat;
				
				for (int i=0;count > 0; i++, count--)
				{
					// Coordinates carry 8 fraction bits through the inverse matrix, then shift
					// back to whole bitmap pixels.
					uv.x = (x1 + i) << 8;
					uv.y = y << 8;
					mat.transform(uv);
					a = c.bitmap.getPixel(uv.x>>8, uv.y>>8);
					
					// Reset for every pixel, since each bitmap pixel has its own alpha.
					alpha = opacity;
					// A translucent source scales the opacity, e.g. opacity 255 and na 128 give
					// 127.
					if ((na = a >>> 24) != 255)
						alpha = (opacity * na) >> 8;
						
					// 255 is reached only when both opacity and the source alpha are 255, so the
					// copied pixel is opaque.
					if (alpha == 255)
						pixels32[p++] = a;
					else
					{
						int dr = pixels32[p];
						
						int ra = dr >> 16 & 255;
						int ga = dr >> 8 & 255;
						int ba = dr & 255;
						
						// Rounded lerp toward the source, e.g. dst 0, src 255, alpha 128 gives
						// 128; the channel stays in 0..255.
						ra += (((a >> 16 & 255) - ra) * alpha + 128 >> 8);
						ga += (((a >> 8 & 255) - ga) * alpha + 128 >> 8);
						ba += (((a & 255) - ba) * alpha + 128 >> 8);
						
						// The result is always written as fully opaque.
						a = (0xff000000) + (ra << 16) + (ga << 8) + (ba);
						pixels32[p++] = a;
					}
				}
			}
			break;
			
			case TinyColor.KIND_COLOR:
			{
				a = c.value;
				
				if ((na = a >>> 24) != 255)
					alpha = (opacity * na) >> 8;
					
				if (alpha == 255)
				{
					while (count-- > 0)
						pixels32[p++] = a;
				}
				else
				{
					while (count-- > 0)
					{
						int dr = pixels32[p];
						
						int ra = dr >> 16 & 255;
						int ga = dr >> 8 & 255;
						int ba = dr & 255;
						
						ra += (((a >> 16 & 255) - ra) * alpha + 128 >> 8);
						ga += (((a >> 8 & 255) - ga) * alpha + 128 >> 8);
						ba += (((a & 255) - ba) * alpha + 128 >> 8);
						
						pixels32[p++] = (0xff000000) + (ra << 16) + (ga << 8) + (ba);
					}
				}
			}
			
		}
	}
}
