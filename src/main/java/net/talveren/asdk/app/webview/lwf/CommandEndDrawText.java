/*
 * Uploads a Texture's bitmap into the GL texture that CommandCreateTexture already named, then
 * drops the paint and canvas and recycles the bitmap. It skips the upload if the id is unknown, no
 * GL name is assigned (-1), or the bitmap is already gone, which makes a repeated call a no-op.
 */
package net.talveren.asdk.app.webview.lwf;

import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

class CommandEndDrawText extends Command
{
	int mTextureId;
	public CommandEndDrawText( int textureId )
	{
		mTextureId = textureId;
	}
	@Override
	public void Exec(GL10 gl, GLRenderer renderer) 
	{
		Texture texture = renderer.mTextureMap.get( new Integer( mTextureId ) );
		if ( texture == null || texture.mNativeTexture == -1 || texture.mBitmap == null )
		{
			return;
		}
		
		gl.glBindTexture( GL10.GL_TEXTURE_2D, texture.mNativeTexture );
		GLUtils.texImage2D( GL10.GL_TEXTURE_2D, 0, texture.mBitmap, 0 );
		
		texture.mPaint = null;
		texture.mCanvas = null;
		texture.mBitmap.recycle();
		texture.mBitmap = null;
	}
}
