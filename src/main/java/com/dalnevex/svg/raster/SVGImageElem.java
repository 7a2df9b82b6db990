/*
 * Places a raster image, given by an href string, into the SVG tree as a rectangle filled with
 * that image. setAttribute stores position, size and href and marks the outline stale. paint then
 * calls createOutline, which loads the bitmap through the static ImageLoader (decoding base64 data
 * URIs with decodeBase64 first), adds a path child whose fill is the bitmap, and scales and
 * translates it into the target box. Nothing is shown until setImageLoader has been called, and
 * the bitmap is reloaded only when the href differs from the last one that loaded successfully.
 */
package com.dalnevex.svg.raster;

import com.dalnevex.tiny2d.TinyBitmap;
import com.dalnevex.tiny2d.TinyColor;
import com.dalnevex.tiny2d.TinyMatrix;
import com.dalnevex.tiny2d.TinyPath;
import com.dalnevex.tiny2d.TinyUtil;

public class SVGImageElem extends SVGGroupElem
{
	public int x, y, width, height;
	public String imgHref;
	
	private SVGPathElem outline;
	private TinyBitmap bitmap;
	private String loadedHref;
	
	/**
	 * Shared by every instance; while it is null, createOutline returns without loading anything
	 * or marking the outline valid.
	 */
	private static ImageLoader imageLoader;
	
	private static String jpgPrefix = "data:image/jpg;base64,";
	private static String pngPrefix = "data:image/png;base64,";
	
	
    public SVGImageElem(SVGDocument ownerDocument)
    {
        super(ownerDocument );
        outline= null;
        bitmap= null;
        loadedHref= "";
    }
    
    /**
     * The bitmap reference is shared with the source element, but loadedHref is reset, so the
     * copy's first createOutline loads the image again unless its href is the empty string.
     */
    public SVGImageElem(SVGImageElem elem)
    {
    	super(elem);
        tagID= elem.tagID;
        x= elem.x;
        y= elem.y;
        width= elem.width;
        height= elem.height;
        imgHref= elem.imgHref;
        bitmap= elem.bitmap;
        loadedHref= "";
    }
    
    public SVGNode copyNode()
    {
    	return new SVGImageElem(this);
    }
    
    public static void setImageLoader( ImageLoader isl )
    {
    	imageLoader= isl;
    }

    public int setAttribute(int handle, Object value) throws Exception
    {
        // Any attribute change, whether handled here or by the superclass, clears outlineValid so
        // the next paint rebuilds the outline.
        outlineValid= false;
        switch (handle) {
            case 38: // height
                height= ((SVGNumber)value).val;
                break;
            case 98: // width
                width= ((SVGNumber)value).val;
                break;
            case 114: // y
                y= ((SVGNumber)value).val;
                break;
            case 100: // x
                x= ((SVGNumber)value).val;
                break;
            case 106: // href
                imgHref= (String)value;
                break;
            default:
                super.setAttribute(handle, value);
        }
        return 0;
    }

    public Object getAttribute(int handle)
    {
        Object res= null;
        int num= 0;
        String str= null;
        switch (handle) {
            case 38: // height
                num= height;
                break;
            case 98: // width
                num= width;
                break;
            case 114: // y
                num= y;
                break;
            case 100: // x
                num= x;
                break;
            case 106: // href
                str= imgHref;
                break;
            default:
                return super.getAttribute( handle );
        }
        
        // If href is requested while imgHref is null, str stays null and an SVGNumber of 0 is
        // returned instead.
        if( str!= null ) res= str; else res= new SVGNumber(num);
        return res;
    }

    
    public void init()
    {
    }

    public void paint(SVGRaster ren)
    {
        if (isDisplay() && isVisible()) {
            if (! outlineValid ) {
                createOutline();
            }
            // outline is non-null here: outlineValid is set only at the end of createOutline, which
            // creates outline first.
            outline.paint(ren);
        }
    }

    
    public void createOutline()
    {
        if (outline == null) outline= new SVGPathElem(ownerDocument);
        // The index check keeps repeated calls from adding the same path child twice.
        if (getIndexOf(outline) == -1) addChild(outline, -1);
        
        // Returning before outlineValid is set makes every paint retry, so a loader or href set
        // later still takes effect.
        if( imageLoader== null || imgHref== null ) return;
        
        // The image is loaded only on the first call or when the href has changed since the last
        // successful load; otherwise the cached bitmap is reused.
        if( bitmap== null || !imgHref.equals(loadedHref) )
        {
        	bitmap= null;
        	// Clearing the bitmap and fill first means a failed load paints nothing rather than
        	// the previous image.
        	outline.fill= TinyColor.NONE;
        	
        	if( imgHref.startsWith(jpgPrefix) || imgHref.startsWith(pngPrefix) )
            {
        		// handle embedded image data (both prefixes have the same length)
	            final byte[] pngData = decodeBase64(imgHref.substring(pngPrefix.length()).toCharArray());
	            // A malformed payload returns before outlineValid is set, the same way a failed
	            // load does.
	            if( pngData== null ) return;
				bitmap= imageLoader.createTinyBitmap( pngData, 0, pngData.length );
            }
            else
            {
            	bitmap = imageLoader.createTinyBitmap( imgHref );
            }
        	
            // A failed or empty bitmap returns before outlineValid is set, so the load is retried
            // on each paint.
            if( bitmap== null || bitmap.height<= 0 || bitmap.width<= 0 ) return;
            // This is recorded only once a usable bitmap exists, so a failed href is tried again
            // instead of being treated as loaded.
            loadedHref= imgHref;
        }
        
        outline.fill= new TinyColor(bitmap, new TinyMatrix());
        // create rectangle outline
        TinyPath path= new TinyPath(6);
        path.moveTo(0, 0);
        // Corner coordinates are the bitmap's pixel size shifted left 8 bits: a 100 by 50 bitmap
        // gives a rectangle from (0,0) to (25600,12800).
        path.lineTo(bitmap.width<< 8, 0 );
        path.lineTo( bitmap.width<< 8, bitmap.height<< 8 );
        path.lineTo(0, bitmap.height<< 8 );
        path.closePath();
        outline.setPath(path);
        outline.fillRule= 2;
        outline.createOutline();

        // set the transformation
        TinyMatrix matrix= new TinyMatrix();
        // fit svg image to target size
        int scale= TinyUtil.min( TinyUtil.div( width, bitmap.width<< 8 ), 
        		TinyUtil.div( height, bitmap.height<< 8) );
        // Using one factor on both axes keeps the image's aspect ratio, and the smaller of the
        // width and height ratios sets it.
        matrix.scale(scale, scale );
        // translate svg image to target position
        TinyMatrix translation= new TinyMatrix();
        translation.translate(x, y);
        matrix.concatenate(translation);
        outline.transform.setMatrix(matrix);
        
        outlineValid= true;
    } 
    
	// Base64 decoding
	private static final char[] base64Alphabet= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	/**
	 * Lookup table indexed by character code: -1 for characters outside the alphabet, 0 to 63 for
	 * alphabet characters, and 0 for '=' so that padding counts as a symbol carrying zero bits.
	 */
	private static final int[] base64Values= new int[256];
	static
	{
		for( int i= 0; i< 256; i++)
		{
			base64Values[ i ]= -1;
		}
		for( int i= 0; i< 64; i++ )
		{
			base64Values[ base64Alphabet[ i ] ]= i;
		}
		base64Values[ '=' ]= 0;
	}
	
	private static int base64Value( final char c )
	{
		return c< base64Values.length ? base64Values[ c ] : -1;
	}
	
	static final byte[] decodeBase64( final char[] base64 )
	{
		if( base64== null || base64.length== 0 ) return new byte[ 0 ];

		// -----------------------------------------------------
		// Count length
		// -----------------------------------------------------
		int length= base64.length;
		int paddingCount= 0;
		int skipped= 0;
		for( int i= 0; i< length; i++ )
		{
			final char c= base64[ i ];
			if( c== '=' ) paddingCount++;
			// Characters that map to -1, such as whitespace, are skipped; '=' counts as padding
			// but is not skipped.
			if( base64Value( c )< 0 ) skipped++;
		}
		length-= skipped;
		if( length% 4!= 0 ) return null;

		// -----------------------------------------------------
		// Collect bytes
		// -----------------------------------------------------
		length= ( length* 6>> 3 )- paddingCount;
		if( length< 0 ) return null;
		final byte[] bytes= new byte[ length ];
		for( int i= 0, bi, bj= 0; bj< length; )
		{
			bi= 0;
			// Gathers four valid symbols into the 24-bit value bi, most significant first; an
			// invalid symbol decrements j so that position is filled from the next character.
			for( int j= 0, k; j< 4; j++ )
			{
				k= base64Value( base64[ i++ ] );
				if( k>= 0 ) bi|=  k<< ( 6* ( 3- j ) );
				else j--;
			}
			bytes[ bj++ ]= (byte)( bi>> 16 );
			// The byte count caps how many of the three bytes are stored, so a padded final group
			// yields only 1 or 2 bytes.
			if( bj< length )
			{
				bytes[ bj++ ]= (byte)( bi>> 8 );
				if( bj< length ) bytes[ bj++ ]= (byte)bi;
			}
		}

		return bytes;
	}

}
