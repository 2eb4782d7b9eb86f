/*
 * Starts a dedicated HandlerThread named "BGThread<id>" as soon as it is built, and pairs it with
 * a Handler that posts work onto that thread's looper. HandlerThread.getLooper waits until the
 * thread's looper exists, so the Handler is ready when the constructor returns.
 */
package net.talveren.asdk.app.webview.lwf;

import android.os.Handler;
import android.os.HandlerThread;

class BGThreadContext 
{
	public int mId;
	public HandlerThread mThread;
	public Handler mHandler;
	public int mCounts;
	
	public BGThreadContext( int id )
	{
		mId = id;
		mCounts = 0;
		mThread = new HandlerThread( String.format("BGThread%d", id ) );
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}
}
