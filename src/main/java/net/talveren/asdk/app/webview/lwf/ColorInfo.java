/*
 * Plain value holder for a textured rectangle. It records the texture id and size, a colour
 * operation from Op, a packed RGBA colour, a rotated flag, UV offset and size, and a position. All
 * fields are public and are set only by the constructor.
 */
package net.talveren.asdk.app.webview.lwf;

class ColorInfo
{
	public enum Op
	{
		RGB,
		RGBA,
		ADD,
	}
	public int mTextureId;
	public int mTW;
	public int mTH;
	public Op mOp;
	public int mRGBA;
	public boolean mRotated;
	public float mU;
	public float mV;
	public float mW;
	public float mH;
	public float mX;
	public float mY;
	
	public ColorInfo( int textureID, int tw, int th, Op op, int rgba, boolean rotated, float u, float v, float w, float h, float x, float y )
	{
		mTextureId = textureID;
		mTW = tw;
		mTH = th;
		mOp = op;
		mRGBA = rgba;
		mRotated = rotated;
		mU = u;
		mV = v;
		mW = w;
		mH = h;
		mX = x;
		mY = y;
	}
}
