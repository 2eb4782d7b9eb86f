/*
 * Removes the buffer entry from renderer.mBufferMap, then deletes its three GL buffers. The map
 * entry is removed even if it was absent; only an id with no stored Buffer skips the GL delete.
 */
package net.talveren.asdk.app.webview.lwf;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class CommandDeleteBuffer extends Command
{
	int mBufferId;
	public CommandDeleteBuffer( int bufferId )
	{
		mBufferId = bufferId;
	}
	
	@Override
	public void Exec(GL10 baseGl, GLRenderer renderer) 
	{
		GL11 gl = (GL11)baseGl;
		Integer bufferId = new Integer( mBufferId );
		Buffer buffer = renderer.mBufferMap.get( bufferId );
		renderer.mBufferMap.remove( bufferId );
		if ( buffer == null )
		{
			return;
		}
		int[] buffers = { buffer.mVertexBuffer, 
				buffer.mUVBuffer, 
				buffer.mIndexBuffer };
		gl.glDeleteBuffers( 3, buffers, 0 );
	}
}
