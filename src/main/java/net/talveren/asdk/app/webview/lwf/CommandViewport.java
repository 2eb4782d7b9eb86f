/*
 * Records a viewport given from the top-left and, when run, makes it the renderer's viewport,
 * scissor box and 2D orthographic projection.
 */
package net.talveren.asdk.app.webview.lwf;

import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;

class CommandViewport extends Command {
	Viewport mViewport;
	
	public CommandViewport( final int x, final int y, final int w, final int h ) {
		mViewport = new Viewport( x, y, w, h );
	}
	
	@Override
	public void Exec(GL10 gl, GLRenderer renderer) {
		renderer.mViewport = mViewport;
		
		final int x = mViewport.mX;
		// GL measures y from the bottom edge, so the rectangle's bottom is flipped: with surface
		// height 800, y 100 and h 200, the GL y is 800 - 300 = 500.
		final int y = renderer.mSurfaceHeight - ( mViewport.mY + mViewport.mH );
		final int w = mViewport.mW;
		final int h = mViewport.mH;

		gl.glViewport( x, y, w, h );
		gl.glScissor( x, y, w, h );

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The projection maps x to 0..w and y to -h..0.
		GLU.gluOrtho2D(gl, 0f, w, -h, 0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

}
