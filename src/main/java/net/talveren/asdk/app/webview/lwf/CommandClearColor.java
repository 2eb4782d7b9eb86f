/*
 * Holds a clear colour and, when Exec runs, sets it as the GL context's clear colour; the renderer
 * is not used.
 */
package net.talveren.asdk.app.webview.lwf;

import javax.microedition.khronos.opengles.GL10;

class CommandClearColor extends Command
{
	float mR;
	float mG;
	float mB;
	float mA;

	public CommandClearColor( float r, float g, float b, float a )
	{
		mR = r;
		mG = g;
		mB = b;
		mA = a;
	}

	@Override
	public void Exec(GL10 gl, GLRenderer renderer)
	{
		gl.glClearColor( mR, mG, mB, mA );
	}
}
