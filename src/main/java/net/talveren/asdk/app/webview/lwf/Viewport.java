package net.talveren.asdk.app.webview.lwf;

/**
 * The viewport the page set last, in the page's coordinates (y from the top).
 */
class Viewport {
	public int mX;
	public int mY;
	public int mW;
	public int mH;

	public Viewport( int x, int y, int w, int h ) {
		mX = x;
		mY = y;
		mW = w;
		mH = h;
	}
}
