/*
 * Releases the renderer's GL resources: the mask, then every buffer and texture in its maps, then
 * empties the buffer map, the texture map and the cache.
 */
package net.talveren.asdk.app.webview.lwf;

import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class CommandPurge extends Command {
	
	@Override
	public void Exec(GL10 gl, GLRenderer renderer) {
		GL11 g = (GL11)gl;
		renderer.deleteMask(gl);
		for( Buffer b: renderer.mBufferMap.values() ) {
			// Each Buffer holds three GL buffer names, so all three go in one delete call.
			int[] buf = new int[] { b.mVertexBuffer, b.mUVBuffer, b.mIndexBuffer };
			g.glDeleteBuffers( 3, buf, 0 );
		}
		renderer.mBufferMap.clear();

		for( Texture texture: renderer.mTextureMap.values() ) {
			// A value of -1 means no GL texture was ever assigned, as set by Texture's no-argument
			// constructor, so there is nothing to delete.
			if( texture.mNativeTexture != -1 ) {
				int[] tex = new int[]{ texture.mNativeTexture };
				g.glDeleteTextures( 1, tex, 0 );
			}
		}

		renderer.mTextureMap.clear();
		renderer.mCache.clear();
	}

}
