/*
 * Gives an existing Texture entry its GL texture name and sets linear filtering and clamp-to-edge
 * wrapping on it. No pixels are uploaded here; CommandEndDrawText later fills the texture from its
 * bitmap. An unknown id is ignored.
 */
package net.talveren.asdk.app.webview.lwf;

import javax.microedition.khronos.opengles.GL10;

class CommandCreateTexture extends Command
{
	int mTextureId;
	public CommandCreateTexture( int textureId )
	{
		mTextureId = textureId;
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
		texture.mNativeTexture = textures[0];
		gl.glBindTexture( GL10.GL_TEXTURE_2D, texture.mNativeTexture );
		
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE );
        gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE );
	}
}
