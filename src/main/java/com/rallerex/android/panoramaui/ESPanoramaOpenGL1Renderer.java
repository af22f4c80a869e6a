/*
 * Draws a panorama with OpenGL ES 1.x, plus a floor grid routine and the animated link markers
 * placed in the scene. The model supplies the camera, view state and markers. Textures sit in two
 * banks, source and destination, and _textureNameBias picks which bank counts as the source.
 * Finishing a morph swaps the two banks instead of reloading textures. Other threads queue texture
 * loads through updateFullTileTexture and loadPreviewTexture, and the process methods drain those
 * queues on the GL thread. GLSurfaceView drives the rest: onSurfaceCreated sets up GL state and
 * textures, onSurfaceChanged sets the viewport and projection, and onDrawFrame renders; setModel
 * must come first because clearing and drawing use _model.
 */
package com.rallerex.android.panoramaui;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.rallerex.android.base.ESConstants;
import com.rallerex.android.base.ESGeneralUtils;
import com.rallerex.android.base.ESGeometry;
import com.rallerex.android.base.ESLinearAlgebra;
import com.rallerex.android.base.ESUtilities;
import com.rallerex.android.base.datatype.ESVector3f;
import com.rallerex.android.base.datatype.Tuple3f;
import com.rallerex.android.base.textdata.S_32_1;
import com.rallerex.android.base.textdata.S_32_2;
import com.rallerex.android.base.textdata.S_32_3;
import com.rallerex.android.download.ESDownloadManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

@Deprecated
class ESPanoramaOpenGL1Renderer implements GLSurfaceView.Renderer, ESPanoramaRenderer{

    
    public static final String SLINK_IMAGE_NAME_PVR = "slink.pvr";
    public static final String SLINK_IMAGE_NAME_ETC = "slink.pkm";    // ETC1 compressed texture 4 bits per pixel

    public static final String SLINK_IMAGE_NAME = "slink";
    
    
	/**
	 * Surface size from the last resize; it feeds the projection aspect ratio.
	 */
	private int _backingWidth;
	private int _backingHeight;
   private int[] _framebuffers; 
    private int[] _depthRenderBuffers;
    
	private GL10 _gl;
	/**
	 * Set in onSurfaceCreated; deleteBuffers only deletes the framebuffer and renderbuffer when
	 * this is true.
	 */
	private boolean _ContextSupportsFrameBufferObject;
	
	private ESPanoramaViewModel _model;
	
	// All GL textures are held in these texName buffers.
	private IntBuffer _fullTextureLoaded, _fullTextureNames;
	private int[] _slinkTextureName;
	private int[] _previewTextureNames; // two: src & dst
	/**
	 * Either 0 or 1. It indexes the source preview name and the source tile bank; (bias + 1) % 2
	 * is the destination.
	 */
	private int _textureNameBias;
	private boolean _srcPreviewTextureLoaded, _dstPreviewTextureLoaded;
	private Bitmap _slinkImage;
	private int[] _viewport;
	private float[] _clearColor;
	
	/**
	 * Set by cancelRender and reset at the end of onSurfaceCreated; while set, queued preview and
	 * tile loads and the link image load are skipped.
	 */
	private boolean _isCanceled;
	/**
	 * Makes initializeTextures and deleteTextures run only once per create/delete cycle.
	 */
	private boolean _texInit = false;

	
	/**
	 * Draws one bank (pano 0 or 1): first the preview texture as 16 triangle strips of 34
	 * vertices, then every loaded high-resolution tile over it. Vertex data is interleaved as 5
	 * floats (x, y, z, s, t), so the stride is 20 bytes, and the texture-coordinate buffer is the
	 * same data starting at float 3.
	 */
	public void _renderPanorama(GL10 gl, int pano)
	{
		GL11 gl11 = (GL11)gl;
		
		// The two preview buffers are built once and reused on every later frame.
		if (_previewBuffer == null) {
			_previewBuffer = ESUtilities.wrapDirectFloatBuffer
				(ESConstants.s_previewTexturePoints, 0);
		}
		if (_previewDrawBuffer == null) {
			_previewDrawBuffer = ESUtilities.wrapDirectFloatBuffer
				(ESConstants.s_previewTexturePoints, 3);
		}
		gl11.glVertexPointer(3, GL10.GL_FLOAT, 20, _previewBuffer);	        		
		gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 20, _previewDrawBuffer);
		gl11.glBindTexture(GL10.GL_TEXTURE_2D, _previewTextureNames[pano]);
		int strip;
		for (strip = 0; strip < 16; strip += 1) {
			gl11.glDrawArrays(GL10.GL_TRIANGLE_STRIP, strip * 34, 34);
		}
		
		// draw the high resolution pieces.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 20, _tilePoints);
		if (_tilePointBuffer == null) {
			_tilePointBuffer = ESUtilities.getFloatBufferFromOffset(_tilePoints, 3);
		}
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 20, _tilePointBuffer);
		
		// Tile flags for bank pano start at _totalTiles * pano, so with 32 tiles bank 1 reads
		// flags 32..63.
		int total_tiles = _totalTiles * pano;
		char last_char[] = new char[_totalTiles + 1];
		last_char[_totalTiles] = 0x00;
		for (strip = 0; strip < _totalTiles; strip += 1) {
				if(_fullTextureLoaded.get(total_tiles + strip)!= 0)
				{
					gl.glBindTexture(GL10.GL_TEXTURE_2D, _fullTextureNames.get(total_tiles + strip));
					// Each tile is drawn as _tileDivisors strips of (_tileDivisors + 1) * 2
					// vertices. At quality 32 that is 8 strips of 18 vertices, 144 in all, which
					// equals _tileTotalPoints. Tile 2, strip 3 therefore starts at vertex 2*144 +
					// 3*18 = 342.
					for (int xStrip = 0;
					 xStrip < _tileDivisors;
					 xStrip += 1) 
					{
						gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, (strip * _tileTotalPoints) + (xStrip * (_tileDivisors + 1) * 2), (_tileDivisors + 1) * 2);
					}
					
				}
			}
		}
		
		/**
		 * Copies the unloaded-panorama points into a native-order direct buffer, which GL vertex
		 * pointers need. It is called from onSurfaceCreated, before the grey fallback in renderGL
		 * can draw.
		 */
		private void prepareBuffer(){
				ByteBuffer vbb = ByteBuffer.allocateDirect(ESConstants.s_unloadedTexturePoints.length * 4);
				vbb.order(ByteOrder.nativeOrder());
				s_unloadedTexturePointsBuffer = vbb.asFloatBuffer();
				for (int i = 0; i < ESConstants.s_unloadedTexturePoints.length; i += 1) {
					s_unloadedTexturePointsBuffer.put(ESConstants.s_unloadedTexturePoints[i]);
				}
				// Rewinds so GL reads from the first float.
				s_unloadedTexturePointsBuffer.position(0);
		}
		
		private void readDataFromArray(int type, FloatBuffer fb)
		{
			switch(type)
			{
				case 32:
					concat(S_32_1.s_32_1, S_32_2.s_32_2, S_32_3.s_32_3,fb);
					break;	
				default:
					break;
			}
		}

		/**
		 * Allocates room for size floats (4 bytes each) and fills it for the given resolution.
		 * Only resolution 3 loads data, from the three concatenated arrays; for other values the
		 * buffer stays zero.
		 */
		private FloatBuffer readTexturePoint(int resolution, int size)
		{
			ByteBuffer tbb = ByteBuffer.allocateDirect(size * 4);
			tbb.order(ByteOrder.nativeOrder());
			FloatBuffer fb = tbb.asFloatBuffer();
			switch (resolution) {
				case 3:
					readDataFromArray(32, fb);
					break;
				case 1:
					readDataFromArray(2, fb);
					break;
				default:
					break;
			}
			return fb;
		}
		
		private void concat(float[] s_32_1,float[] s_32_2, float[] s_32_3, FloatBuffer target){
			target.put(s_32_1);
			target.put(s_32_2);
			target.put(s_32_3);
			// Rewinds after the three puts; without it the buffer position would sit past the data
			// and GL would read from there.
			target.position(0);
		}
		
		/**
		 * Each division line pair takes 8 vertices of 3 floats (24 floats), plus 12 floats for the
		 * two axis lines. For 10 divisions: 11 * 24 + 12 = 276.
		 */
		private int gGridSize(int divisionsPerAxis)
		{
			// grid lines plus the two axis lines
			return (divisionsPerAxis + 1) * 6 * 4 + 12;
		}
		
		
		
		/**
		 * Builds a 20 by 20 unit grid on the y = 0 plane. Each pass of the loop writes 4 lines:
		 * two run along x at z = -u and z = +u, and two run along z at x = -u and x = +u. The y
		 * coordinates stay 0 from array initialisation.
		 */
		public void _renderGrid(GL10 glContext)
		{
			float[] grid = new float[gGridSize(10)];
			for (int u = 0; u <= 10; u += 1) {
				grid[23 + (u * 24)] = 10;
				grid[20 + (u * 24)] = -10;
				grid[17 + (u * 24)] = 10;
				grid[14 + (u * 24)] = -10;
				grid[11 + (u * 24)] = u;	
				grid[8 + (u * 24)] = u;
				grid[5 + (u * 24)] = -u;
				grid[2 + (u * 24)] = -u;
				grid[9 + (u * 24)] = 10;
				grid[6 + (u * 24)] = -10;
				grid[3 + (u * 24)] = 10;
				grid[0 + (u * 24)] = -10;
				grid[21 + (u * 24)] = u;
				grid[18 + (u * 24)] = u;
				grid[15 + (u * 24)] = -u;
				grid[12 + (u * 24)] = -u;
			}
			// make the x,z axes stand out.
			grid[267] = +20;			// x axis
			grid[275] = -20;			// z axis
			FloatBuffer buffer = ESUtilities.wrapDirectFloatBuffer(grid, 0);

			glContext.glDisable(GL10.GL_TEXTURE_2D);
			glContext.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
			
			float[] loc = ESConstants.DEFAULT_PANORAMA_LOCATION;
			// Shifts the grid by the negated default panorama location; the matching translate at
			// the end undoes it, so the modelview matrix comes back unchanged.
			glContext.glTranslatef(-loc[0],-loc[1], -loc[2]);
			
			glContext.glLineWidth(1);
			glContext.glColor4f(0.5f, 0.5f, 0.5f, 0.3f);
			// 11 * 8 = 88 vertices, the 44 grey grid lines. The axis draws start right after them
			// at vertex 88.
			glContext.glDrawArrays(GL10.GL_LINES, 0, (10 + 1) * 8);
			
			glContext.glLineWidth(5);
			glContext.glColor4f(1, 0, 0, 0.8f);
			glContext.glDrawArrays(GL10.GL_LINES, (10 + 1) * 8, 2);
			
			glContext.glColor4f(0, 0, 1, 0.8f);
			glContext.glDrawArrays(GL10.GL_LINES, ((10 + 1) * 8) + 2, 2);
			
			glContext.glTranslatef(loc[0],loc[1], loc[2]);
		}
	
	/**
	 * Throws a RuntimeException carrying the GL error code in hex, so a failing GL call stops
	 * rendering at that point instead of going unnoticed.
	 */
	static void checkGLError(GL10 glContext) {
		int error = glContext.glGetError();
		if (error != GL10.GL_NO_ERROR) {
			throw new RuntimeException("GLError 0x" +
				Integer.toHexString(error));
		}
	}
	
	/**
	 * Swaps the banks: the destination bank becomes the source, and the source loaded flag takes
	 * the destination's value. No texture data moves.
	 */
	public void _modelFinishedMorphing()
	{
		_textureNameBias = (_textureNameBias + 1) % 2;
		_srcPreviewTextureLoaded = _dstPreviewTextureLoaded;
	}

	
	public boolean _initializeMainBuffer(GL10 gl)
	{
		return true;
    }
    
	
	TextureLoader _loader;

        
    private FloatBuffer s_unloadedTexturePointsBuffer;
	
	
	private int _totalTiles;
	private int _tileWidth;
	private int _tileDivisors;
	private int _tileTotalPoints;
	private FloatBuffer _tilePoints;
	private FloatBuffer _tilePointBuffer = null;
	private FloatBuffer _previewBuffer, _previewDrawBuffer;	  

   
	interface TextureLoader {
	 void load(GL10 gl, String filename, IntBuffer texName);
	}
	
	/**
	 * Texture names are not generated here because that needs a GL context; initializeTextures
	 * does it in onSurfaceCreated. The one-entry _fullTextureLoaded is a placeholder until
	 * initializeTextures allocates 64 flags.
	 */
	public ESPanoramaOpenGL1Renderer(TextureLoader loader)
	{
		_previewTextureNames = new int[2];
		_fullTextureNames = null;
        _slinkTextureName = new int[1];
        _framebuffers = new int[1];
        _depthRenderBuffers = new int[1];
        _viewport = new int[4];
        _clearColor = new float[4];
        _isCanceled = false;
        _fullTextureLoaded = IntBuffer.wrap(new int[1]);
        
        _loader = loader;
        ESDownloadManager.sharedManager();  // call sharedManager to activate download manager
        // Default quality; it also fills the shared tile point data the first time any renderer is
        // built.
        setTileQuality(32);
        	
		_texInit = false;
        
        setClearColor(0,0,0,1);
	}

	
	
	/**
	 * Static, so every instance shares and advances the same bob phase.
	 */
	private static float slinkYaw;
	
	private FloatBuffer sLinkPointBuf;
	private FloatBuffer sLinkPointOffsetBuf;
	
	/**
	 * Builds the projection with the near plane at 0.01. The half-height there is tan(fov/2) *
	 * 0.01; with fov 60 that gives about 0.00577. In landscape (aspect 1.78) the half-width
	 * becomes about 0.01026 and the vertical range stays ±0.00577. In portrait the half-width
	 * stays 0.00577 and the vertical range grows to ±x/aspect, so there the fov applies
	 * horizontally.
	 */
	private void _updateCameraProjection(GL10 glContext)
	{
		float width	 = _backingWidth;
		float height = _backingHeight;
		float aspectRatio = (width/height);
		
		float maxCameraRangeX;
		float maxCameraRangeY;
		
		float cameraFov = _model.getCameraFov();
		double valueToDegrees = Math.PI / 180.0;
		maxCameraRangeY = (float) ((Math.tan(cameraFov * valueToDegrees/2.0) * 0.01f));
		
		// for landscape mode, extend width, for portrait mode, keeps same size
		// without modifying fov.
		if( aspectRatio > 1.0f )
		{
			maxCameraRangeX = aspectRatio * maxCameraRangeY;
		}
		else
		{
			maxCameraRangeX = maxCameraRangeY;
		}
		
		glContext.glMatrixMode(GL10.GL_PROJECTION);
	    glContext.glLoadIdentity();
		
	    glContext.glFrustumf(-maxCameraRangeX, 
				maxCameraRangeX,
				(-maxCameraRangeX / aspectRatio),
				(maxCameraRangeX / aspectRatio) ,
				0.01f, 
				1000.0f);

		// Pitch and yaw go into the projection matrix, so renderGL's glLoadIdentity on the
		// modelview does not reset the camera direction.
		glContext.glRotatef(_model.getCameraPitch(), -1, 0, 0.0f);
	    glContext.glRotatef(_model.getCameraYaw(), 0, 1, 0.0f);	    
	    glContext.glMatrixMode(GL10.GL_MODELVIEW);
	}
	
	/**
	 * Stores the size, sets viewport and scissor to the full surface, and rebuilds the projection;
	 * resizeFromLayer does the same steps and also returns true.
	 */
	private void adjustSize(GL10 glContext, int width, int height)
	{
		
		_backingHeight = height;
		_backingWidth  = width;
		
		_viewport[0] = _viewport[1] = 0;
		_viewport[2] = width; 
		_viewport[3] = height;
		
		glContext.glViewport(0, 0,width,height);
		glContext.glScissor(0, 0, width, height);
		_updateCameraProjection(glContext);
	}
	
	public boolean resizeFromLayer(GL10 glContext, int width, int height)
	{
		_backingHeight = height;
		_backingWidth  = width;
		
		_viewport[0] = _viewport[1] = 0;
		_viewport[2] = width; 
		_viewport[3] = height;
		
		glContext.glViewport(0, 0, width, height);
		glContext.glScissor(0 , 0, width, height);
		_updateCameraProjection(glContext);
		return true;
	}
	
	@Override
	public void setTileQuality(int quality)
	{
		// Each case makes _tileDivisors strips of (_tileDivisors + 1) * 2 vertices add up to
		// _tileTotalPoints. For 8: 16 * 34 = 544. For 2: 32 * 66 = 2112. Only the 32 case assigns
		// _tilePoints; the other cases leave it as it was.
		switch(quality)
		{
		case 2:
				_totalTiles = 2;
				_tileWidth = 2;
				_tileDivisors = 32;
				_tileTotalPoints = (_tileDivisors + 1) * 4 * 8 * 2;
				break;
		case 8:
				_totalTiles = 8; 
				_tileWidth = 4;
				_tileDivisors = 16;
				_tileTotalPoints = (_tileDivisors + 1) * 2 * 4 * 4; 
				break;
		case 32:
		default:
			_totalTiles = 32; 
			_tileWidth = 8;
			_tileDivisors = 8;
			_tileTotalPoints = (_tileDivisors + 1) * 4 * 4; 
			// 5 floats per point: x, y, z, s, t
			if(ESConstants.s_32fullTexturePoints == null){ESConstants.s_32fullTexturePoints= readTexturePoint(3,_totalTiles * _tileTotalPoints * 5);
			}
			_tilePoints = ESConstants.s_32fullTexturePoints;
			break;
		}

	}

	private boolean checkIfContextSupportsFrameBufferObject(GL10 gl)
	{
		
		// Spaces are added on both sides so only a whole extension name matches; a longer name
		// that merely begins with this one is not counted.
		String extensions = " "+gl.glGetString(GL10.GL_EXTENSIONS)+" ";
		boolean did_support = extensions.indexOf(" GL_OES_framebuffer_object ") >= 0;
		
		return did_support;

	}
	
	private boolean checkIfContextSupportsExtension(GL10 gl, String name)
	{
		String extensions = " "+gl.glGetString(GL10.GL_EXTENSIONS)+" ";
		boolean did_support = extensions.indexOf(" "+name+" ") >= 0;
		
		return did_support;
	}
	
	
	
	@Override
	public boolean initializeBuffers(GL10 glContext)
	{
        return _initializeMainBuffer(glContext);
	}
	
	@Override
	public void deleteBuffers(GL10 glContext)
	{
		try{
			// The cast throws ClassCastException if the context lacks the extension pack; that
			// exception is caught and ignored below.
			GL11ExtensionPack gl11ep = (GL11ExtensionPack) glContext;
			
			if( _ContextSupportsFrameBufferObject )
			{
			
			gl11ep.glDeleteRenderbuffersOES(1, _depthRenderBuffers, 0);
		    gl11ep.glDeleteFramebuffersOES(1, _framebuffers, 0);
		    
			}
		}catch (ClassCastException exception) {
			// default implementation ignores the error
	    }
	}


	/**
	 * Sets alpha blending, which the morph cross-fade and the translucent link markers and grid
	 * need. It turns on the vertex array but leaves texturing off; renderGL enables texturing per
	 * pass.
	 */
	public void initializeGL(GL10 glContext)
	{
		glContext.glDisable(GL10.GL_TEXTURE_2D);
		glContext.glDisable(GL10.GL_DEPTH_TEST);
		glContext.glEnable(GL10.GL_BLEND);
		glContext.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		glContext.glShadeModel(GL10.GL_FLAT);
		glContext.glClearColor(_clearColor[0], _clearColor[1], _clearColor[2], _clearColor[3]);

		glContext.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		checkGLError(glContext);
	}

	@Override
	public void initializeTextures(GL10 glContext)
	{
		if (_texInit) {
			return;
		}
		
		// Uses the _gl stored by onSurfaceCreated rather than the parameter; onSurfaceCreated
		// stores it before calling this method.
		GL10 gl = _gl;

		_textureNameBias = 0;
		
		ArrayList<Integer> tex = new ArrayList<Integer>();
		// deleteTextures nulls these arrays, so they are rebuilt here when the surface is created
		// again.
		if (_previewTextureNames == null) {
			_previewTextureNames = new int[2];
		}
		gl.glGenTextures(2, _previewTextureNames, 0);
		int pt = _previewTextureNames[0];
		tex.add(Integer.valueOf(pt));
		pt = _previewTextureNames[1];
		tex.add(Integer.valueOf(pt));

		gl.glGenTextures(1, _slinkTextureName, 0);
		pt = _slinkTextureName[0];
		tex.add(Integer.valueOf(pt));

		checkGLError(gl);

		if (_fullTextureNames == null) {
			_fullTextureNames = ESUtilities.allocateDirectIntBuffer(64);
		}
		gl.glGenTextures(64, _fullTextureNames);
		for (int i = 0; i < 64; i++) {
			pt = _fullTextureNames.get(i);
			tex.add(Integer.valueOf(pt));
		}
		checkGLError(gl);

		for (Integer t : tex) {
			pt = t.intValue();
			gl.glBindTexture(GL10.GL_TEXTURE_2D, pt);
			GL11 gl11 = (GL11) gl;
			gl11.glTexParameteri(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

			// Preview textures repeat horizontally so the panorama wraps around at its seam. Tiles
			// and the link texture clamp so neighbouring texels do not bleed across the edge.
			boolean is_preview = pt == _previewTextureNames[0]
					|| pt == _previewTextureNames[1];
			gl11.glTexParameteri(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_S, is_preview ? GL10.GL_REPEAT
							: GL10.GL_CLAMP_TO_EDGE);
			gl11.glTexParameteri(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		}
		checkGLError(gl);

		if (!_isCanceled) {
			loadTextureFromDisk(gl, SLINK_IMAGE_NAME, _slinkTextureName[0]);
		}
		checkGLError(gl);

		// Fresh zeroed flags for both banks; the two clear calls then also reset the loaded states
		// and the model's connection flag.
		_fullTextureLoaded = ESUtilities.allocateDirectIntBuffer(64);
		checkGLError(gl);
		clearLoadedSrcPanorama();
		clearLoadedDstPanorama();

		_texInit = true;
	}
	
	@Override
	public void loadDstPreviewTexture(GL10 glContext, String name)
	{
		// Loads into the destination slot: with bias 0 the position is 1. The loader gets the name
		// through the buffer's current position, and the position is reset to 0 afterwards.
		int pt = _textureNameBias + 1;
		pt = pt % 2;
		IntBuffer ptb = IntBuffer.wrap(_previewTextureNames);
		ptb.position(pt);
		loadPVRTextureFromDisk(glContext, name, ptb);
		ptb.position(0);
		_dstPreviewTextureLoaded = true;
	}
	
	@Override
	public void loadPreviewTexture(GL10 glContext, String name)
	{
		// A null context falls back to the stored _gl.
		if( glContext == null)
		{
			glContext = this._gl;
		}
		// ETC data goes through loadTextureFromDisk, which binds the name first. Other formats
		// pass the name to the loader as a buffer positioned at the source slot.
		if(ESConstants.defaultType == ESConstants.TextureCompressedType.ETC)
		{
			loadTextureFromDisk(glContext, name, _previewTextureNames[_textureNameBias]);
		}
		else
		{
			IntBuffer ptb = IntBuffer.wrap(_previewTextureNames);
			ptb.position(_textureNameBias);
			loadPVRTextureFromDisk(glContext, name, ptb);
			ptb.position(0);
		}
		_srcPreviewTextureLoaded = true;
		
	}
	
	@Override
	public void loadFullTileTexture(String name, int column, int row)
	{
		// Row and column are 1-based. At quality 32 with bias 1, row 2 and column 3 give 32 + 8 +
		// 2 = 42.
		int pt = (_totalTiles * _textureNameBias) +
			((row - 1) * _tileWidth) + (column - 1);
			if(pt<0 || _fullTextureNames==null)
				return;
		_fullTextureNames.position(pt);
		
		if(ESConstants.defaultType == ESConstants.TextureCompressedType.ETC)
		{
			this.loadTextureFromDisk(_gl, name, _fullTextureNames.get(pt));
			_fullTextureNames.position(0);
		}
		else
		{
			_fullTextureNames.position(pt);
			ESUtilities.esglLoadImageToTextureNameMaybeFlipped(_gl, name, _fullTextureNames, true);
			_fullTextureNames.position(0);
		}
		// Sets the tile's flag, so the next _renderPanorama draws this tile.
		_fullTextureLoaded.put(pt, 1);
		
	}
	
	/**
	 * Binds the name and sets nearest minification, linear magnification, edge clamping and
	 * replace mode. Then the loader is called with a null name buffer so it uploads into the
	 * texture that is already bound.
	 */
	private void loadTextureFromDisk(GL10 gl, String name,int texName)
	{
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texName);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE);
		
		
		_loader.load(gl, name, null);    // texture is already bound
		
		}
	
	private void loadPVRTextureFromDisk(GL10 glContext,String name,IntBuffer texId) {
		_loader.load(glContext, name, texId);
	}
	
	/**
	 * Takes the head of the preview queue while holding the lock, then loads outside the lock on
	 * the GL thread. processDstPreviewTexture drains the same queue, so each queued preview goes
	 * to whichever of the two runs first.
	 */
	public void processPreviewTeture()
	{
		TileInfo t;
		synchronized(previewTileQueue){
			if(previewTileQueue.isEmpty())
			{
				return;
			}
			
			t = previewTileQueue.get(0);
			previewTileQueue.remove(0);
		}
		
		if(!this._isCanceled)
		{
			loadPreviewTexture(_gl, t.texName);
		}
	}
	
	
	public void processDstPreviewTexture()
	{
		TileInfo t;
		synchronized(previewTileQueue){
			if(previewTileQueue.isEmpty())
			{
				return;
			}
			
			t = previewTileQueue.get(0);
			previewTileQueue.remove(0);
		}
		
		// Unlike the source path, this load is not skipped when rendering is canceled.
		loadDstPreviewTexture(_gl, t.texName);
	}
	
	private ArrayList<TileInfo> flltileQueue = new ArrayList<TileInfo>();
	private ArrayList<TileInfo> previewTileQueue = new ArrayList<TileInfo>();
	
	public void processFullTileTexture()
	{
		TileInfo t;
		synchronized(flltileQueue){
			if(flltileQueue.isEmpty())
			{
				return;
			}
			
			t = flltileQueue.get(0);
			flltileQueue.remove(0);
		}
		
		if(!this._isCanceled)
		{
			loadFullTileTexture(t.texName, t.tileX, t.tileY);
		}
	}
	
	
	public void setClearColor(float r, float g, float b, float a)
	{
		_clearColor[0]=r;
		_clearColor[1]=g;
		_clearColor[2]=b;
		_clearColor[3]=a;
	}

	
	@Override
	public void clearLoadedDstPanorama(GL10 glContext)
	{
		
		_dstPreviewTextureLoaded = false;
		_model.setAreConnectionsLoaded(false);

		// clear() only resets position and limit; the memset below zeroes the destination bank's
		// flags.
		IntBuffer ft = _fullTextureLoaded;
		if( ft != null )
		{
			ft.clear();
		}
		
		ft = _fullTextureLoaded;
		
		// The destination bank is the one the bias does not select: with bias 0 and 32 tiles,
		// flags 32..63 are zeroed.
		int offset = ((_textureNameBias + 1) % 2) * _totalTiles;
		int remaining = _totalTiles;
		ESGeneralUtils.memset(ft, offset, remaining, 0);
	}
	
	public void clearLoadedDstPanorama()
	{
		
		_dstPreviewTextureLoaded = false;
		_model.setAreConnectionsLoaded(false);
	
		IntBuffer ft = _fullTextureLoaded;
		
		int offset = ((_textureNameBias + 1) % 2) * _totalTiles;
		int remaining = _totalTiles;
		ESGeneralUtils.memset(ft, offset, remaining, 0);
	}
	
	@Override
	public void clearLoadedSrcPanorama(GL10 glContext)
	{
		
		IntBuffer ft = null;
		
		ft = _fullTextureLoaded;
		
		// clear() resets position and limit only; clearLoadedSrcPanorama() zeroes the loaded flags.
		ft.clear();
		clearLoadedSrcPanorama();
	}
	
	public void clearLoadedSrcPanorama()
	{
		
		_srcPreviewTextureLoaded = false;
		_model.setAreConnectionsLoaded(false);
	
		IntBuffer ft = _fullTextureLoaded;
		
		// The source bank: with bias 0 flags 0..31 are zeroed, with bias 1 flags 32..63.
		int offset = _textureNameBias * _totalTiles;
		int remaining = _totalTiles;
		ESGeneralUtils.memset(ft, offset, remaining, 0);
	}
	
	
	
	public void clearPanoramas()
	{
		clearLoadedDstPanorama(_gl);
		clearLoadedSrcPanorama(_gl);
	}
	
	/**
	 * Can be called from any thread; the tile is loaded later by processFullTileTexture on the GL
	 * thread.
	 */
	public void updateFullTileTexture(String texName, int tileX, int tileY)
	{
		
		TileInfo info = new TileInfo(texName, tileX, tileY, "full");
		synchronized(flltileQueue)
		{
			flltileQueue.add(info);
		}
	}
	
	public void loadPreviewTexture(String texName)
	{
		
		// -1 coordinates mark a preview entry, which has no tile position.
		TileInfo info = new TileInfo(texName, -1, -1, "preview");
		synchronized(previewTileQueue)
		{
			previewTileQueue.add(info);
		}
	}

	/**
	 * One queued load: the texture name and, for full tiles, the 1-based column and row.
	 */
	private class TileInfo
	{
		public TileInfo(String n, int x, int y, String p)
		{
			texName = n;
			tileX = x;
			tileY = y;
			
		}
		
		public int tileX;
		public int tileY;
		
		public String texName;
		
	}
	
	public ESPanoramaViewModel getModel()
	{
		return _model;
	}
	public void setSlinkImage(Bitmap i){
		_slinkImage=i;
	}
	
	public Bitmap getSlinkImage(){
		return _slinkImage;
	}
	
	/**
	 * Returns the live array, so callers see later resizes.
	 */
	public int[] getViewport()
	{
		return _viewport;
	}
	
	public void setModel(ESPanoramaViewModel model){
		_model = model;
	}

	public void renderGL(GL10 gl11)
	{
		// Clean
		gl11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		
		_updateCameraProjection(gl11);
		
		gl11.glLoadIdentity();

		// Outside a morph the scale stays 1 and no translation is applied.
		float morphStage = _model.getMorphStage();
		float scale = 1;
		if (_model.getViewState() == ESPanoramaViewModel.ViewState.MORPHING) 
		{
			// scale is the length of the destination offset. The camera then moves by -(offset +
			// default location) * morphStage, so it travels from the source toward the destination
			// as the stage goes from 0 to 1.
			ESVector3f dst = new ESVector3f();
			ESLinearAlgebra.esInitialize3fv(dst, _model.getMorphDstLocation());
			scale = ESLinearAlgebra.esLength(dst);
			ESLinearAlgebra.esAdd3f(dst, dst, new ESVector3f(ESConstants.DEFAULT_PANORAMA_LOCATION));
			ESLinearAlgebra.esScale3f(dst, -morphStage, dst);
			gl11.glTranslatef(dst.x, dst.y, dst.z);
			
		}
		
		if (_srcPreviewTextureLoaded)
		{

			gl11.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl11.glEnable(GL10.GL_TEXTURE_2D);
			gl11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);// 1
			gl11.glPushMatrix();
			gl11.glScalef(scale, scale, scale);
			
			checkGLError(gl11);
			_renderPanorama(gl11, _textureNameBias);
			checkGLError(gl11);
			gl11.glPopMatrix();

			if (_model.getViewState() == ESPanoramaViewModel.ViewState.MORPHING) 
			{
				
				if (_dstPreviewTextureLoaded)
				{
					// The destination is drawn over the source with alpha equal to the morph
					// stage, so blending cross-fades from the source at 0 to the destination at 1.
					// It is placed at the default location plus its offset and turned by the
					// negated relative heading.
					gl11.glColor4f(1.0f, 1.0f, 1.0f, morphStage);// 1
					gl11.glPushMatrix();
					int pano = _textureNameBias + 1;
					pano = pano % 2;
					float[] loc = ESConstants.DEFAULT_PANORAMA_LOCATION;
					gl11.glTranslatef(loc[0],loc[1], loc[2]);
					
					Tuple3f t = _model.getMorphDstLocation();
					gl11.glTranslatef(t.x,t.y, t.z);
					float pitch = -_model.getMorphDstRelativeHeading();
					float rot_x = 0, rot_y = 1, rot_z = 0;
					
					gl11.glRotatef(pitch, rot_x, rot_y, rot_z);
					
					gl11.glScalef(scale, scale, scale);
					_renderPanorama(gl11, pano);
					gl11.glPopMatrix();
				}
			}
		} else
		{
			// just be grey in the general case.
			
			gl11.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl11.glDisable(GL10.GL_TEXTURE_2D);
			gl11.glColor4f(0.5f, 0.5f, 0.5f, 1.0f);
			gl11.glVertexPointer(3, GL10.GL_FLOAT, 0,s_unloadedTexturePointsBuffer);
			// 992 grey points from the buffer made in prepareBuffer stand in until a source
			// preview is loaded.
			gl11.glDrawArrays(GL10.GL_POINTS, 0, (31 * 16) * 2);
		}

		if (sLinkPointBuf == null)
		{
			sLinkPointBuf = ESUtilities.wrapDirectFloatBuffer
			(ESConstants.s_slinkPoints, 0);
		}

		sLinkPointBuf.position(0);
		
		// Markers draw only while panning with connections loaded, each as a 4-vertex strip that
		// uses the interleaved layout (stride 5 floats).
		if(_model.getViewState() == ESPanoramaViewModel.ViewState.PANNING && _model.areConnectionsLoaded()){
			
				gl11.glBindTexture(GL10.GL_TEXTURE_2D,_slinkTextureName[0]);

				// draw the slink set
				gl11.glVertexPointer(3, GL10.GL_FLOAT, 5 * 4, sLinkPointBuf);
				if( sLinkPointOffsetBuf == null)
				{
					sLinkPointOffsetBuf = ESUtilities.wrapDirectFloatBuffer
					(ESConstants.s_slinkPoints, 3);
				}
				sLinkPointOffsetBuf.position(0);
				gl11.glTexCoordPointer(2, GL10.GL_FLOAT, 5 * 4, sLinkPointOffsetBuf);

				checkGLError(gl11);
				
				// The phase advances 8 degrees per frame, so one up-and-down cycle takes 45
				// frames. The bob height is sin(phase) * 0.02.
				slinkYaw = ESGeometry.esCanonicalYaw(slinkYaw + 8.0f);
				
				//Draw s-link                                        	
        	for (int i=0; i<_model.getCountSlinks(); i++) {
				if (_model.getSelectedSlinkIndex() == i) {
					gl11.glColor4f(1.0f, 0.7f, 0.7f, 0.8f);
				} else {
					gl11.glColor4f(1.0f, 1.0f, 1.0f, 0.8f);
				}
				gl11.glPushMatrix();
        		// Floats 0..2 are the translation, 3 the uniform scale and 5 the yaw in degrees.
        		float[] slinkGlData = _model.slinkDataAtIndex(i);
                gl11.glTranslatef(slinkGlData[0], slinkGlData[1], slinkGlData[2]);
                
                gl11.glRotatef(slinkGlData[5], 0.0f, 1.0f, 0);
                float scaleX = slinkGlData[3];
                gl11.glScalef(scaleX, scaleX, scaleX);
        		
                // bob the slink up and down
                float tvA = (float) (Math.sin(slinkYaw * (Math.PI / 180.0)) * 0.02);
                gl11.glTranslatef(0.0f, tvA, 0.0f);
        		gl11.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
				gl11.glPopMatrix();
        	}
			
		}

		if(_model.getViewState() == ESPanoramaViewModel.ViewState.MORPHING)
		{
			// Advances once per frame and clamps at 1. With a step of 0.25 the stage goes 0.25,
			// 0.5, 0.75, 1, and on the fourth frame the state returns to PANNING and the banks
			// swap.
			_model.setMorphStage(_model.getMorphStage() + _model.getMorphStageStep());
			if(_model.getMorphStage() > 1.0f)
			{
				_model.setMorphStage(1);
			}
			if(_model.getMorphStage() == 1.0f)
			{
				_model.setState(ESPanoramaViewModel.ViewState.PANNING);
				_modelFinishedMorphing();
			}
		}
		
	}

	public void cancelRender()
	{
		_isCanceled = true;
	}

	public void cleanupTextureAndBuffer()
	{
		deleteBuffers(_gl);
		deleteTextures(_gl);
		checkGLError(_gl);
	}
	
	@Override
	public void deleteTextures(GL10 gl)
	{
		// The guard makes repeated calls do nothing. Afterwards the name arrays are null until
		// initializeTextures runs again.
		if( !_texInit)
		{
			return;
		}
		
		if( gl == null)
		{
			gl = _gl;
		}
		_texInit = false;

		gl.glDeleteTextures(2,_previewTextureNames, 0);
		gl.glDeleteTextures(1, _slinkTextureName, 0);
		// Zeroed so the array no longer holds the deleted name.
		_slinkTextureName[0] = 0;
		gl.glDeleteTextures(64, _fullTextureNames);
		_previewTextureNames=null;
		_fullTextureLoaded=null;
		_fullTextureNames=null;
	}
	
	public void cleanup()
	{
		deleteTextures(_gl);
		deleteBuffers(_gl);
	}


	
	// The GL view invokes this method whenever the graphics context has changed size.
	@Override
	public void onSurfaceChanged(GL10 glContext, int width, int height)
	{

		checkGLError(glContext);
			
		// Either branch stores the size, sets the viewport and scissor, and rebuilds the
		// projection.
		if( checkIfContextSupportsFrameBufferObject(glContext))
		{
			resizeFromLayer(glContext,width,height);
		}
		else
		{
			adjustSize(glContext, width, height);
		}
				
		checkGLError(glContext);
	}
	

	
	@Override
	public void onSurfaceCreated(GL10 glContext, EGLConfig config)
	{
	
		// surface size will be unknown at this point.
		
		checkGLError(glContext);

		_gl = glContext;
		
		// Queried once per context; a context created later is queried again here.
		_ContextSupportsFrameBufferObject = checkIfContextSupportsFrameBufferObject(glContext);
		
		initializeGL(glContext);
		
		prepareBuffer();
		if( _ContextSupportsFrameBufferObject )
		{
			initializeBuffers(glContext);
		}
		
		checkGLError(glContext);

		initializeTextures(glContext);
		
		checkGLError(glContext);
		
		// Cleared last, so a cancel during the previous context does not block loads in the new
		// one.
		_isCanceled = false;
		
		
	}
	
	// The GL view invokes this method whenever it needs to draw a frame.
	@Override
	public void onDrawFrame(GL10 glContext)
	{
	
		checkGLError(glContext);
		
		renderGL(glContext);
		
		checkGLError(glContext);
	}

	
}
