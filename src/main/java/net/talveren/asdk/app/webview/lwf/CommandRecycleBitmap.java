/*
 * Holds a bitmap until the renderer runs the command, then recycles it and drops the reference.
 */
package net.talveren.asdk.app.webview.lwf;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

class CommandRecycleBitmap extends Command {
	Bitmap mBitmap;
	
	public CommandRecycleBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}
	
	@Override
	public void Exec(GL10 gl, GLRenderer renderer) {
		mBitmap.recycle();
		mBitmap = null;
	}

}
