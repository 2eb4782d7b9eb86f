/*
 * Holds one texture's GL name, size, content size, alpha mode and reference count, plus bitmap,
 * canvas, paint, margins and alignment fields for content drawn into a bitmap.
 */
package net.talveren.asdk.app.webview.lwf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class Texture {
	public enum Align {
		LEFT, CENTER, RIGHT,
	}

	public String mURL;
	public int mNativeTexture;
	public boolean mPremultipliedAlpha;
	public int mRefCount;
	public float mWidth;
	public float mHeight;
	public int mContentWidth;
	public int mContentHeight;
	
	public Bitmap mBitmap;
	public Canvas mCanvas;
	public Paint mPaint;
	public float mLeftMargin;
	public float mRightMargin;
	public Align mAlign;
	
	public Texture() {
		// -1 marks a texture with no GL name yet, and CommandPurge skips deleting such entries.
		mNativeTexture = -1;
	}
	
	public Texture( String url, int nativeTexture, boolean premultipliedAlpha, float width, float height, int contentWidth, int contentHeight ) {
		mURL = url;
		mNativeTexture = nativeTexture;
		mPremultipliedAlpha = premultipliedAlpha;
		mWidth = width;
		mHeight = height;
		mContentWidth = contentWidth;
		mContentHeight = contentHeight;
		// A texture built around an existing GL name starts with one reference.
		mRefCount = 1;
	}
}
