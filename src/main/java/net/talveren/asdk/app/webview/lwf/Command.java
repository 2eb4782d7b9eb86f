/*
 * Base of the render commands; each subclass overrides Exec to act on the GL context and the
 * renderer's shared state.
 */
package net.talveren.asdk.app.webview.lwf;

import javax.microedition.khronos.opengles.GL10;

class Command
{
	public void Exec( GL10 gl, GLRenderer renderer )
	{
	}
}
