package com.rallerex.android.graphics;

/**
 * Description of a renderable object
 *
 */
abstract class ESRenderObject extends ESSceneObject
{
	
	/**
	 * The description for this render object
	 *
	 */
	public static class Desc
	{
		public ESOpenGL2Renderer mRenderer;
		public int mVertexShader;
		public int mFragmentShader;
		public int mTexture;
		public String mVertexInfo;
		public String mElementInfo;
		
		public Desc(ESOpenGL2Renderer renderer, int vertexShader, int fragmentShader, int texture, String vertexInfo, String elementInfo)
		{
			mRenderer = renderer;
			mVertexShader = vertexShader;
			mFragmentShader = fragmentShader;
			mTexture = texture;
			mVertexInfo = vertexInfo;
			mElementInfo = elementInfo;
		}
	}
	
	/**
	 * The description
	 */
	protected Desc mDescription;
	
	/**
	 * @brief Constructor for base render objects
	 * @param desc The description for the new object
	 */
	public ESRenderObject(Desc desc)
	{
		// desc must be non-null, since the renderer is read from it first.
		super(desc.mRenderer);
		
		mDescription = desc;
	}
}
