/*
 * Releases a reference to a texture. Only when the reference count drops to zero or below is the
 * texture forgotten: its URL's whole cache list is removed, its map entry is removed, and its GL
 * name is deleted if one was assigned (-1 means none). For example, a count of 2 becomes 1 and the
 * method returns without freeing anything.
 */
package net.talveren.asdk.app.webview.lwf;

import javax.microedition.khronos.opengles.GL10;

class CommandDeleteTexture extends Command
{
	int mTextureId;
	public CommandDeleteTexture( int textureId )
	{
		mTextureId = textureId;
	}
	@Override
	public void Exec(GL10 gl, GLRenderer renderer) 
	{
		Integer textureId = new Integer( mTextureId );
		Texture texture = renderer.mTextureMap.get( textureId );
		if ( texture == null )
		{
			return;
		}
		--texture.mRefCount;
		if ( texture.mRefCount > 0 )
		{
			return;
		}
		if ( texture.mURL != null )
		{
			renderer.mCache.remove( texture.mURL );
		}
		
		renderer.mTextureMap.remove( textureId );
		if ( texture.mNativeTexture != -1 )
		{
			int[] textures = { texture.mNativeTexture };
			gl.glDeleteTextures( 1, textures, 0 );
		}
	}
}
