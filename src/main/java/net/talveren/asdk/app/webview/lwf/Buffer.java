/*
 * Holds the three OpenGL buffer names for one quad: vertex positions, texture coordinates and
 * indices. CommandCreateBuffer fills them, CommandDraw binds them and CommandDeleteBuffer frees
 * them.
 */
package net.talveren.asdk.app.webview.lwf;

class Buffer
{
	public int mVertexBuffer;
	public int mUVBuffer;
	public int mIndexBuffer;
	
	public Buffer( int vertexBuffer, int uvBuffer, int indexBuffer )
	{
		mVertexBuffer = vertexBuffer;
		mUVBuffer = uvBuffer;
		mIndexBuffer = indexBuffer;
	}
}
