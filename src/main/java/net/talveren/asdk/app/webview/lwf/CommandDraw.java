/*
 * Draws one textured quad. It looks up the texture and the buffers by id and switches the
 * renderer's mask state when this command's mask mode differs from the current one. It then sets
 * colour and alpha, builds a 2D affine transform with a Y flip, and binds the texture and blend
 * function only when they changed since the last draw. Nothing is drawn if either id is unknown.
 * The renderer fields it reads and writes (mMaskMode, mMasked, mLastNativeTexture, mBlendMode)
 * carry state between draw commands.
 */
package net.talveren.asdk.app.webview.lwf;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

class CommandDraw extends Command
{
	int mTextureId;
	int mBufferId;
	GLRenderer.BlendMode mBlendMode;
	GLRenderer.MaskMode mMaskMode;
	float mAlpha;
	float mScaleX;
	float mScaleY;
	float mSkew0;
	float mSkew1;
	float mTranslateX;
	float mTranslateY;
	public CommandDraw(int textureId, int bufferId, int blendMode, int maskMode, float alpha,
			float scaleX, float scaleY, float skew0, float skew1, 
			float translateX, float translateY)
	{
		mTextureId = textureId;
		mBufferId = bufferId;
		mAlpha = alpha;
		mScaleX = scaleX;
		mScaleY = scaleY;
		mSkew0 = skew0;
		mSkew1 = skew1;
		mTranslateX = translateX;
		mTranslateY = translateY;
		// Blend code 1 means ADD; any other value falls back to NORMAL.
		switch( blendMode )
		{
		case 1:
			mBlendMode = GLRenderer.BlendMode.ADD;
			break;
		default:
			mBlendMode = GLRenderer.BlendMode.NORMAL;
		}
		// Mask codes: 1 is ERASE, 2 is LAYER, 3 is MASK, and anything else is NORMAL.
		switch( maskMode )
		{
		case 1:
			mMaskMode = GLRenderer.MaskMode.ERASE;
			break;
		case 2:
			mMaskMode = GLRenderer.MaskMode.LAYER;
			break;
		case 3:
			mMaskMode = GLRenderer.MaskMode.MASK;
			break;
		default:
			mMaskMode = GLRenderer.MaskMode.NORMAL;
		}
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
		Buffer buffer = renderer.mBufferMap.get( new Integer( mBufferId ) );
		if ( buffer == null )
		{
			return;
		}
		//マスクモードの変更
		if ( renderer.mMaskMode != mMaskMode )
		{
			GL11ExtensionPack glext = (GL11ExtensionPack)gl;
			renderer.generateMask( baseGl );
			switch ( mMaskMode )
			{
			case NORMAL:
				// Leaving a LAYER pass while a mask exists composites it through renderMask;
				// otherwise drawing goes straight back to the default framebuffer, 0.
				if ( renderer.mMaskMode == GLRenderer.MaskMode.LAYER && renderer.mMasked )
				{
					renderer.renderMask( baseGl );
				}
				else
				{
					glext.glBindFramebufferOES( GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0 );
				}
				break;
				
			case ERASE:
			case MASK:
				renderer.mMasked = true;
				
				// ERASE uses one minus the destination alpha, so drawing shows where the mask is
				// empty. MASK uses the destination alpha, so drawing shows where the mask is
				// filled.
				renderer.mSrcFactor = mMaskMode == GLRenderer.MaskMode.ERASE
									? GL10.GL_ONE_MINUS_DST_ALPHA
									: GL10.GL_DST_ALPHA;
				
				//マスク用フレームバッファのバインド
				glext.glBindFramebufferOES( GL11ExtensionPack.GL_FRAMEBUFFER_OES, 
					renderer.mMaskFrameBuffer );
			
				// The mask target starts fully transparent each time this mode is entered.
				gl.glClearColor(0, 0, 0, 0);
				gl.glClear( GL10.GL_COLOR_BUFFER_BIT );
				
				break;
				
			case LAYER:
				// A layer gets its own cleared framebuffer only when a mask was drawn earlier;
				// without one, it draws directly to the screen.
				if ( renderer.mMasked )
				{
					glext.glBindFramebufferOES( GL11ExtensionPack.GL_FRAMEBUFFER_OES, 
							renderer.mLayerFrameBuffer );
					gl.glClearColor(0, 0, 0, 0);
					gl.glClear( GL10.GL_COLOR_BUFFER_BIT );
				}
				else
				{
					glext.glBindFramebufferOES( GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0 );
				}
				break;
			}
			renderer.mMaskMode = mMaskMode;
		}
		
		// Premultiplied textures scale every channel by alpha. Others keep full colour and fade
		// through the alpha channel alone.
		if ( texture.mPremultipliedAlpha )
		{
			gl.glColor4f( mAlpha, mAlpha, mAlpha, mAlpha );
		}
		else
		{
			gl.glColor4f( 1, 1, 1, mAlpha );
		}
		// The matrix is column-major, so x' = scaleX*x + skew0*y + tx and y' = skew1*x + scaleY*y
		// + ty.
		float[] matrix4 = {mScaleX, mSkew1, 0, 0,
				mSkew0, mScaleY, 0, 0, 
				0, 0, 1, 0, 
				mTranslateX, mTranslateY, 0, 1};

		gl.glLoadIdentity();
		// The flip is applied after the transform. With scale 2 and translation (10,5), the point
		// (1,1) becomes (12,7) and then (12,-7).
		gl.glScalef( 1, -1, 1 );
		gl.glMultMatrixf( matrix4, 0 );

		// Skips rebinding when both the texture and the blend mode match the previous draw. Blend
		// factors depend on the texture's premultiplied flag, which stays the same for a given
		// texture.
		if ( renderer.mLastNativeTexture != texture.mNativeTexture ||
			 renderer.mBlendMode != mBlendMode )
		{
			renderer.mLastNativeTexture = texture.mNativeTexture;
			renderer.mBlendMode = mBlendMode;
			switch ( mBlendMode )
			{
			case NORMAL:
				gl.glBlendFunc( texture.mPremultipliedAlpha ? GL10.GL_ONE : GL10.GL_SRC_ALPHA, 
						GL10.GL_ONE_MINUS_SRC_ALPHA ); 
				break;
			case ADD:
				gl.glBlendFunc( texture.mPremultipliedAlpha ? GL10.GL_ONE : GL10.GL_SRC_ALPHA, GL10.GL_ONE ); 
				break;
			}
			
			//指定のテクスチャバインド
			gl.glBindTexture( GL10.GL_TEXTURE_2D, texture.mNativeTexture );
		}
		
		//BindBuffer
		gl.glBindBuffer( GL11.GL_ARRAY_BUFFER, buffer.mVertexBuffer );
		// With a buffer bound, the final 0 is a byte offset into that buffer rather than a client
		// pointer.
		gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, 0 );
		
		gl.glBindBuffer( GL11.GL_ARRAY_BUFFER, buffer.mUVBuffer );
		gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, 0 );
		
		gl.glBindBuffer( GL11.GL_ELEMENT_ARRAY_BUFFER, buffer.mIndexBuffer );
		
		//DrawElements
		gl.glDrawElements( GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_BYTE, 0 );
	}
}
