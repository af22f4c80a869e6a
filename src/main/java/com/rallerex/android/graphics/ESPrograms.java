package com.rallerex.android.graphics;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Caches compiled shaders and linked programs as GL ids. Every method makes GLES20 calls, so it
 * must run on the thread that holds the current GL context.
 */
class ESPrograms {
	
	/*
	 * Cache of compiled shaders, keyed by shader type and then by shader source
	 */
	private SparseArray<Map<String,Integer>> mShaders;
	
	/*
	 * Cache of linked programs, keyed by vertex and fragment resource ids
	 */
	private Map<String, Integer> mLoadedPrograms;
	
	/*
	 * Create a new shader ( OpenGL call )
	 */
	private int createShader(String programSource, int type)
	{
		// glCreateShader returns 0 on failure. In this class 0 always means there is no shader or
		// program.
		int shader = GLES20.glCreateShader(type);
		if( shader != 0 )
		{
			GLES20.glShaderSource(shader, programSource);
			GLES20.glCompileShader(shader);

			int[] compiled = new int[] {0};
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if( compiled[0] == 0 )
			{
				GLES20.glDeleteShader(shader);
				return 0;
			}
			return shader;
		}
		
		return 0;
	}
	
	/*
	 * See if the shader exists already, if not, create it and add it to the cache
	 */
	private int getShader(String programSource, int type)
	{
		// grab the hash for this shader type ( vertex, fragment )
		Map<String,Integer> shaders = mShaders.get(type);
		if( shaders == null )
		{
			shaders = new HashMap<String, Integer>();
			mShaders.put(type, shaders);
		}
		
		// return the value from the type hash or return 0
		Integer shaderIdInt = shaders.get(programSource);
		// On a cache miss the source is compiled. A result of 0 is not cached, so the next request
		// with the same source tries again.
		if( shaderIdInt == null )
		{
			// create it
			int shader = createShader(programSource, type);
			if( shader != 0 )
			{
				shaders.put(programSource, shader);
				return shader;
			}
		}
		
		if( shaderIdInt != null )
		{
			return shaderIdInt.intValue();
		}
		
		return 0;
	}
	
	/*
	 * Main constructor
	 */
	ESPrograms()
	{
		mShaders = new SparseArray<Map<String,Integer>>();
		mLoadedPrograms = new HashMap<String, Integer>();
	}
	
	/*
	 * Build a program from given shader strings
	 */
	public int loadProgram(String vertexSource, String fragmentSource)
	{
		// Identical source text maps to the same shader object, so programs that share a vertex or
		// fragment source attach the same shader.
		int vertexShader = getShader(vertexSource, GLES20.GL_VERTEX_SHADER);
		int fragmentShader = getShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
		
		if( vertexShader == 0 || fragmentShader == 0)
		{
			// error do not continue
			return 0;
		}
		
		int program = GLES20.glCreateProgram();
		
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		
		int[] linkStatus = new int[] {0};
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
		// A failed link comes back as 0, the same value callers get when shader creation fails.
		if( linkStatus[0] == 0 )
		{
			program = 0;
		}
		
		return program;
	}
	
	/*
	 * Load a program from the given raw resources
	 */
	public int loadProgramFromFiles(int vertexFilename, int fragmentFilename, ESMeshLoader.RenderModel renderModel)
	{
		// Key example: resource ids 5 and 7 give "5|7". The order matters, so "7|5" is a separate
		// entry.
		String key = String.valueOf(vertexFilename) + "|" + String.valueOf(fragmentFilename);
		// A cache hit returns at once. For this resource pair, only the first call's renderModel
		// ever binds attributes to the program.
		if( mLoadedPrograms.containsKey(key) )
		{
			return mLoadedPrograms.get(key).intValue();
		}
		
		int result = 0;
		// Without resources nothing is cached, so a later call can still load the program.
		if( ESOpenGL2Renderer.mResources == null )
		{
			return 0;
		}
		
		InputStream v = null;
		InputStream f = null;
		try
		{
			v = ESOpenGL2Renderer.mResources.openRawResource(vertexFilename);
			f = ESOpenGL2Renderer.mResources.openRawResource(fragmentFilename);
			result = loadProgramFromFiles(v, f);
			renderModel.getMesh().bindAttributesToShader(result);
			// GL applies attribute location bindings only at link time. That is why the program is
			// linked again after the mesh binds its attributes.
			GLES20.glLinkProgram(result);
			// A result of 0 is cached as well, so a failing pair is not retried until clearData.
			mLoadedPrograms.put(key, result);
		}
		catch(Resources.NotFoundException e)
		{
			
		}
		
		closeQuietly(v);
		closeQuietly(f);
		return result;
	}
	
	/*
	 * Load a program from an input stream
	 */
	private int loadProgramFromFiles(InputStream vertexInputStream, InputStream fragmentInputStream)
	{
		String vertexSource = "";
		String fragmentSource = "";
		
		try
		{
			// "\\A" matches only at the start of input, so next() returns the whole stream as one
			// token. An empty stream throws, and the source stays "".
			vertexSource = new Scanner(vertexInputStream).useDelimiter("\\A").next();
		}
		catch(NoSuchElementException e){}
		
		try
		{
			fragmentSource = new Scanner(fragmentInputStream).useDelimiter("\\A").next();
		}
		catch(NoSuchElementException e){}
		
		return loadProgram(vertexSource, fragmentSource);
	}

	private static void closeQuietly(InputStream s)
	{
		if( s != null )
		{
			try
			{
				s.close();
			}
			catch(IOException e){}
		}
	}

	/**
	 * Forgets every cached id without deleting any GL object. Later loads compile and link from
	 * scratch.
	 */
	public void clearData()
	{
		mLoadedPrograms.clear();
		mShaders.clear();
	}
}
