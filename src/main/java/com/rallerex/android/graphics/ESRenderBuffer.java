/*
 * Wraps a framebuffer and one renderbuffer so a scene can draw off-screen. With no texture, the
 * renderbuffer is the colour target. With a texture, the texture takes colour and the renderbuffer
 * takes depth. The constructor builds and attaches everything, then restores the default
 * framebuffer. Callers bracket drawing with bind and unbind and release both GL names with
 * cleanup, all on the thread that owns the GL context.
 */
package com.rallerex.android.graphics;

import android.opengl.GLES20;

class ESRenderBuffer
{
	private int mFrameBuffer;
	private int mRenderBuffer;
	private ESTextureLoader.Texture mTexture;
	
	private void initialize(int width, int height, ESTextureLoader.Texture texture)
	{
		mTexture = texture;
		
		int[] buffer;
		
		buffer = new int[1];
		
		GLES20.glGenRenderbuffers(1, buffer, 0);
		mRenderBuffer = buffer[0];
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mRenderBuffer);
		// The texture choice decides the storage: null gives an RGBA4 colour store, and otherwise
		// a 16-bit depth store paired with the texture.
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, mTexture == null ? GLES20.GL_RGBA4 : GLES20.GL_DEPTH_COMPONENT16, width, height);
		
		GLES20.glGenFramebuffers(1, buffer, 0);
		mFrameBuffer = buffer[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
		
		if(mTexture == null)
		{
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER, mRenderBuffer);
		}
		else
		{
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTexture.getGLName(), 0);
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mRenderBuffer);
		}
		
		GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		
		// Leaves framebuffer 0 bound, so building a buffer does not redirect later drawing.
		unbind();
	}
	
	public ESRenderBuffer(int width, int height, ESTextureLoader.Texture texture)
	{
		initialize(width, height, texture);
	}
	
	public void bind()
	{
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mRenderBuffer);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
	}
	
	public void cleanup()
	{
		int[] b = new int[1];
		b[0] = mRenderBuffer;
		// Only these two names are deleted here; the texture is not.
		GLES20.glDeleteRenderbuffers(1, b, 0);
		
		b[0] = mFrameBuffer;
		GLES20.glDeleteFramebuffers(1, b, 0);
	}
	
	public void unbind()
	{
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
	
}
