package com.rallerex.android.graphics;

/*
 * ESPreviewTexturesCubeObject
 * 
 * ESPreviewTexturesCubeObject is a specialized cube object that can be fed 
 * with a 1536x256 texture.
 */
class ESPreviewTexturesCubeObject extends ESCubeObject {
	private static final float TOTAL_LENGTH = 1536.0f;
	/**
	 * 256 / 1536 = 1/6, the share of the texture taken by each of the six faces.
	 */
	private static final float FACE_RATIO = 0.16666667f;
	private static final float FACE_LENGTH = 256.0f;
	/**
	 * Default size; the vertices below span -1 to 1, an edge of 2.
	 */
	private static final float SIZE = 2.0f;
	
	/**
	 * Every face uses the full S range; faces differ only in their T band.
	 */
	private static final float FACE_LEFT_S = 0.0f;
	private static final float FACE_RIGHT_S = 1.0f;
	
	/**
	 * T bands in sixths: left 0 to 1/6, back 1/6 to 2/6, right 2/6 to 3/6, front 3/6 to 4/6, top
	 * 4/6 to 5/6, bottom 5/6 to 1.
	 */
	private static final float BACK_LOWER_T = 0.33333334f;
	private static final float BACK_UPPER_T = 0.16666667f;

	private static final float BOTTOM_LOWER_T = 1.0f;
	private static final float BOTTOM_UPPER_T = 0.8333334f;

	private static final float FRONT_UPPER_T = 0.5f;
	private static final float FRONT_LOWER_T = 0.6666667f;

	private static final float LEFT_LOWER_T = 0.16666667f;
	private static final float LEFT_UPPER_T = 0.0f;

	private static final float TOP_LOWER_T = 0.8333334f;
	private static final float TOP_UPPER_T = 0.6666667f;

	private static final float RIGHT_LOWER_T = 0.5f;
	private static final float RIGHT_UPPER_T = 0.33333334f;	
	
	public ESPreviewTexturesCubeObject(Desc description) {
		this(description, SIZE);
	}
	
	public ESPreviewTexturesCubeObject(Desc description, float size) {
		super(description, size);
	}

	/*
	 * createIndices -- virtual, allow an object to create its own indices.
	 */
	@Override
	public short[] createIndices() {
	    // Six faces, two triangles, three vertices
	    short[] indices = new short[] { 0, 1, 3, 1, 2, 3, 4, 5, 7, 5, 6, 7, 8, 9, 11, 9, 10, 11,
	    								12, 13, 15, 13, 14, 15, 16, 17, 19, 17, 18, 19, 20, 21 , 23, 21, 22, 23};
	    
	    return indices;
	}

	@Override
	protected float[] createVertices() {
		// Five floats per vertex: x, y, z, then s, t. Six faces of 4 vertices give 120 floats, in
		// the same face order the indices assume.
		float[] data = new float[] {
		// LEFT			
		-1, 1, 1,		0, LEFT_UPPER_T,
		-1, 1, -1,		1, LEFT_UPPER_T,
		-1, -1, -1,		1, LEFT_LOWER_T,
		-1, -1, 1,		0, LEFT_LOWER_T,
		
		// BACK
		-1, 1, -1,		0, BACK_UPPER_T,
		1, 1, -1,		1, BACK_UPPER_T,
		1, -1, -1,		1, BACK_LOWER_T,
		-1, -1, -1,		0, BACK_LOWER_T,
		
		// RIGHT
		1, 1, -1,		0, RIGHT_UPPER_T,
		1, 1, 1,		1, RIGHT_UPPER_T,
		1, -1, 1,		1, RIGHT_LOWER_T,
		1, -1, -1,		0, RIGHT_LOWER_T,
		
		// FRONT
		1, 1, 1,		0, FRONT_UPPER_T,
		-1, 1, 1,		1, FRONT_UPPER_T,
		-1, -1, 1,		1, FRONT_LOWER_T,
		1, -1, 1,		0, FRONT_LOWER_T,
		
		// TOP
		-1, 1, 1,		0, TOP_UPPER_T,
		1, 1, 1,		1, TOP_UPPER_T,
		1, 1, -1,		1, TOP_LOWER_T,
		-1, 1, -1,		0, TOP_LOWER_T,

		// BOTTOM
		-1, -1, -1,		0, BOTTOM_UPPER_T,
		1, -1, -1,		1, BOTTOM_UPPER_T,
		1, -1, 1,		1, BOTTOM_LOWER_T,
		-1, -1, 1,		0, BOTTOM_LOWER_T
		};
		
		return data;
	}
	

	/**
	 * Gets the texture associated with this object.
	 * @return the current texture, or null
	 */
	public ESTextureLoader.Texture getTexture() {
		return this.mTexture;
	}
	
	/**
	 * Set the texture for this object.
	 * @param texture
	 */
	public void setTexture(ESTextureLoader.Texture texture) {
		this.mTexture = texture;
		// Active only while a texture is set.
		this.setActive(null != texture);
	}
}
