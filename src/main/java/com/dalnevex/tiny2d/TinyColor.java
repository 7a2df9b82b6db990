/*
 * Describes a paint as either a plain color value or a bitmap with its matrix, marked by kind.
 * applyMatrix resets visible and, for bitmap paints, sets value to a fixed constant and stores the
 * inverse of the given matrix in bmInvMat.
 */
package com.dalnevex.tiny2d;

/**
 * The color class.
 * 
 */
public class TinyColor {

	static final int KIND_COLOR = 0;
	static final int KIND_GRADIENT = 1;
	static final int KIND_URL = 2;
	static final int KIND_BITMAP = 3;

	public static final TinyColor NONE = new TinyColor(0);
	public static final TinyColor CURRENT = new TinyColor(0);
	public static final TinyColor INHERIT = new TinyColor(0);

	public int visible;
	int kind;
	public int value;
	public TinyMatrix matrix;
	public TinyBitmap bitmap;
	public TinyMatrix bmInvMat;

	public TinyColor(int value) {
		this.kind = KIND_COLOR;
		this.value = value;
	}
	
	public TinyColor(TinyBitmap bitmap,TinyMatrix matrix){
		this.kind = KIND_BITMAP;
		this.bitmap = bitmap;
		this.matrix = matrix;
	}
	
	void applyMatrix(TinyMatrix matrix){
		visible=0;
		if (kind==KIND_BITMAP) {
			value=0xffffff00;
			bmInvMat = matrix.inverse();
		}
	}

}
