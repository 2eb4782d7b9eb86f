/*
 * Creates the three GL buffers for one textured quad and records them in renderer.mBufferMap under
 * the caller's id. The quad's size comes from the given width and height, and its texture
 * coordinates come from a source rectangle measured in texels. If the texture id is unknown, no
 * buffers are made and no map entry is added.
 */
package net.talveren.asdk.app.webview.lwf;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

class CommandCreateBuffer extends Command
{
	int mBufferId;
	int mTextureId;
	float mU;
	float mV;
	float mW;
	float mH;
	
	public CommandCreateBuffer( int bufferId, int textureId, float u, float v, float w, float h )
	{
		mBufferId = bufferId;
		mTextureId = textureId;
		mU = u;
		mV = v;
		mW = w;
		mH = h;
	}
	
	@Override
	public void Exec(GL10 baseGl, GLRenderer renderer) 
	{
		GL11 gl = (GL11)baseGl;
		Texture texture = renderer.mTextureMap.get( new Integer( mTextureId ) );
		if ( texture == null )
		{
			return;
		}
		int[] buffers = new int[3];
		gl.glGenBuffers( 3, buffers, 0 );
		int vertexBuffer = buffers[0];
		int uvBuffer = buffers[1]; 
		int indexBuffer = buffers[2];
		
		Buffer buffer = new Buffer( vertexBuffer, uvBuffer, indexBuffer );
		renderer.mBufferMap.put( new Integer( mBufferId ), buffer );
		
		// Four corners in triangle-strip order: (w,h), (w,0), (0,h), (0,0), each with z=0. That is
		// 12 floats, or 48 bytes, matching the size given to glBufferData.
		float[] vb = {mW, mH, 0, mW, 0, 0, 0, mH, 0, 0, 0, 0};
		FloatBuffer vfb = FloatBuffer.wrap( vb );
		gl.glBindBuffer( GL11.GL_ARRAY_BUFFER, vertexBuffer );
		gl.glBufferData( GL11.GL_ARRAY_BUFFER, 4 * 4 * 3, vfb, GL11.GL_STATIC_DRAW );
		
		float w = texture.mWidth;
		float h = texture.mHeight;
		// Converts texel coordinates to the 0-1 range. With a 256x256 texture and u=64, v=0, w=32,
		// h=32, this gives lu=0.25, lv=0, ru=0.375 and rv=0.125.
		float lu = mU / w;
		float lv = mV / h;
		float ru = ( mU + mW ) / w;
		float rv = ( mV + mH ) / h;
		// The UV pairs follow the vertex order above, so (ru,rv) maps to the corner (w,h). The 4
		// pairs of 4-byte floats make 32 bytes.
		float[] uvb = {ru,rv,ru,lv,lu,rv,lu,lv};
		FloatBuffer uvfb = FloatBuffer.wrap( uvb );
		gl.glBindBuffer( GL11.GL_ARRAY_BUFFER, uvBuffer );
		gl.glBufferData( GL11.GL_ARRAY_BUFFER, 4 * 2 * 4, uvfb, GL11.GL_STATIC_DRAW );

		// Four one-byte indices, drawn by CommandDraw as GL_UNSIGNED_BYTE in a triangle strip.
		byte[] indexb = { 0, 1, 2, 3 };
		ByteBuffer ifb = ByteBuffer.wrap(indexb);
		gl.glBindBuffer( GL11.GL_ELEMENT_ARRAY_BUFFER, indexBuffer );
		gl.glBufferData( GL11.GL_ELEMENT_ARRAY_BUFFER, 4, ifb, GL11.GL_STATIC_DRAW );
	}
}
