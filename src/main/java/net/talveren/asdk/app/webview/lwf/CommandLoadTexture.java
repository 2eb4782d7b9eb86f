/*
 * Turns a decoded bitmap into a GL texture. It runs only if an entry already exists under the id,
 * and it replaces that entry with a new Texture built from the bitmap's size and the given content
 * size. The new Texture is also added to the per-URL list in renderer.mCache, so several textures
 * can share one URL. CommandDeleteTexture later drops the whole list for that URL.
 */
package net.talveren.asdk.app.webview.lwf;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class CommandLoadTexture extends Command
{
	int mTextureId;
	int mContentWidth;
	int mContentHeight;
	String mURL;
	Bitmap mBitmap;
	boolean mPremultipliedAlpha;
	public CommandLoadTexture( int textureId, int contentWidth, int contentHeight,
								String url, Bitmap bitmap, boolean premultipliedAlpha )
	{
		mTextureId = textureId;
		mContentWidth = contentWidth;
		mContentHeight = contentHeight;
		mURL = url;
		mBitmap = bitmap;
		mPremultipliedAlpha = premultipliedAlpha;
	}
	
	@Override
	public void Exec(GL10 gl, GLRenderer renderer) 
	{
		Texture texture = renderer.mTextureMap.get( new Integer( mTextureId ) );
		if ( texture == null )
		{
			return;
		}
		int[] textures = new int[1];
		gl.glGenTextures( 1, textures, 0 );
		int nativeTexture = textures[0];
		// A new object replaces the looked-up one, so any state held only by the old Texture is
		// not carried over.
		texture = new Texture( mURL, nativeTexture, mPremultipliedAlpha, mBitmap.getWidth(), mBitmap.getHeight(), mContentWidth, mContentHeight );
		renderer.mTextureMap.put( new Integer( mTextureId ), texture );
		
		ArrayList<Texture> list = renderer.mCache.get(mURL);
		if ( list == null )
		{
			list = new ArrayList<Texture>();
			renderer.mCache.put( mURL, list);
		}
		list.add( texture );
		
		gl.glBindTexture( GL10.GL_TEXTURE_2D, nativeTexture );
		
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
        
        // Uploads the bitmap as mip level 0, then clears this command's reference to it.
        GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, mBitmap, 0 );
        mBitmap = null;
	}

}
