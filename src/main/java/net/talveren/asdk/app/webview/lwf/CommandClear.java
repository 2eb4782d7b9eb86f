/*
 * Clears the colour buffer using the current clear colour, which CommandDraw may have left at
 * transparent black.
 */
package net.talveren.asdk.app.webview.lwf;

import javax.microedition.khronos.opengles.GL10;

class CommandClear extends Command 
{

	@Override
	public void Exec(GL10 gl, GLRenderer renderer) 
	{
		gl.glClear( GL10.GL_COLOR_BUFFER_BIT );
	}

}
