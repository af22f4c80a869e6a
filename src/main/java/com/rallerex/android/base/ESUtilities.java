/*
 * Static helpers for an OpenGL ES 1.x renderer: a two-tier bitmap cache, texture upload from
 * bitmaps, ETC1 streams and PVR-headed PVRTC data, queries of the driver's extension string and
 * compressed formats, and builders for native-order direct buffers. The bitmap cache keeps up to
 * 32 strong entries in access order, and evicted entries move to a soft-reference map that
 * getBitmapFromCache consults second. The PVRTC path reads a PVRTexHeader, cuts each surface's mip
 * levels out of the bytes after the header, then uploads them level by level. The extension string
 * and the format set are computed on first call and kept in static fields, so they reflect the
 * first GL context passed in.
 */
package com.rallerex.android.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.ETC1Util;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Environment;

import java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class ESUtilities {
	public static final int kPVRTextureFlagTypePVRTC_2 = 24;
	
	public static final int kPVRTextureFlagTypePVRTC_4 = 25;
	/*
	 Constant for the texture being cube map
	 */
	public static final int kPVRTextureFlagCubeMap = 0x1000;   
	/*
	 Mask that singles out the texture format to separate it from the flags
	 */
	public static final int PVR_TEXTURE_FLAG_TYPE_MASK 		= 0xff;

	/*
	 Identifier of the PVR file as it appears .PVR header file
	 */
	public static final char[] gPVRTexIdentifier = { 'P', 'V', 'R', '!' };
	
	/**
	 * Access-ordered LinkedHashMap (third constructor argument true), so get and put move an entry
	 * to the tail and the eldest is the least recently used. When a put takes the size to 33, the
	 * eldest moves into sSoftBitmapCache and is dropped here, capping strong entries at 32.
	 * Callers lock on this map because even get reorders it and LinkedHashMap is not thread-safe.
	 */
	public static final HashMap<String, Bitmap> texHardBitmapCache = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            if (size() > 32) {
                // Entries push-out of hard reference cache are transferred to soft reference cache
            	sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                return true;
            } else
                return false;
        }
    };
    
    /**
     * Second tier of soft references, whose bitmaps the garbage collector may clear under memory
     * pressure; being a ConcurrentHashMap it is used without the hard cache's lock.
     */
    public final static ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache =
            new ConcurrentHashMap<String, SoftReference<Bitmap>>(16);			
	
	/**
	 * Extension string padded with a space at each end by getGLExtension; null until the first
	 * query.
	 */
	static String s_glExtensions = null;
	public static HashSet<Integer> s_formatSet = null;
	public static String extStorageDirectory = null;
	
	/**
	 * Null bitmaps are ignored, so the cache never stores a null value.
	 */
	public static void addBitmapToCache(String path, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (texHardBitmapCache) {
                texHardBitmapCache.put(path, bitmap);
            }
        }
    }
	
	/**
	 * Each int takes 4 bytes, so i ints need 4*i bytes; native order lets GL read the buffer as
	 * is.
	 */
	public static IntBuffer allocateDirectIntBuffer(int i) {
        ByteBuffer bytebuffer = ByteBuffer.allocateDirect(4 * i);
        bytebuffer.order(ByteOrder.nativeOrder());
        return bytebuffer.asIntBuffer();
    }

	/**
	 * Only the hard map needs the lock; the soft map is concurrent.
	 */
	public static void clearCache() {
        synchronized (texHardBitmapCache) {
            texHardBitmapCache.clear();
        }
        sSoftBitmapCache.clear();
	}

	/**
	 * Returns null for any code outside 0x0500 to 0x0505, including 0.
	 */
	public static String convertGLErrorToString(final int glError) {
		String result = null;
		switch(glError) {
		case 0x0500: result = "GL_INVALID_ENUM"; 		break;
		case 0x0501: result = "GL_INVALID_VALUE";		break;
		case 0x0502: result = "GL_INVALID_OPERATION";	break;
		case 0x0503: result = "GL_STACK_OVERFLOW";		break;
		case 0x0504: result = "GL_STACK_UNDERFLOW";		break;
		case 0x0505: result = "GL_OUT_OF_MEMORY";		break;
		}
		return result;
	}
	
	
	
	public static byte[] convertInputStream(InputStream is) {
		byte []data = null;
        try {
                // If available() throws, the exception is printed and null is returned.
                data = new byte[is.available()];
        }
        catch (Exception e) {
                e.printStackTrace();
        }
        return data;
	}
	
	/**
	 * Reads from tex_buffer's current position through a stream view, binds the name at absolute
	 * index 0 of texId, and lets ETC1Util parse and upload level 0 as RGB 565. Returns false only
	 * when the loader throws IOException.
	 */
	public static boolean esglLoadCompressedETCToTextureName(final GL10 gl, final ByteBuffer tex_buffer, final IntBuffer texId) {
		final boolean isSuccess = true;
		
		InputStream input = newInputStream(tex_buffer);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId.get(0));
		try {
			ETC1Util.loadTexture(GL10.GL_TEXTURE_2D, 0, 0, GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, input);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return isSuccess;
	}
	
	/**
	 * Uploads a PVR header plus data into one texture name per surface, starting at texId's
	 * position. Returns false when PVRTC is unsupported, the buffer is null, the tag does not
	 * match, the format is not PVRTC 2 or 4 bpp, a size check fails, or GL reports an error.
	 */
	public static boolean esglLoadCompressedToTextureName(final GL10 gl, final ByteBuffer tex_buffer, final IntBuffer texId) {
		if (!supportsPVRTC(gl)) return false;
		
		ArrayList<ByteBuffer> dataArray = new ArrayList<ByteBuffer>(10);
		
		if(tex_buffer == null) {
			return false;
		}
		final PVRTexHeader header = new PVRTexHeader(tex_buffer);
		
		// Get the texture identifier
		final int pvrTag = header.pvrTag();
		// Bytes are compared from the lowest to the highest of the tag int; with a little-endian
		// native order those are the first four header bytes in sequence.
		if( gPVRTexIdentifier[0] != ((pvrTag >>  0) & 0xff) ||
			gPVRTexIdentifier[1] != ((pvrTag >>  8) & 0xff) ||
			gPVRTexIdentifier[2] != ((pvrTag >> 16) & 0xff) ||
			gPVRTexIdentifier[3] != ((pvrTag >> 24) & 0xff) )
        {
            return false;
        }

		final int flags = header.flags();
		final int formatFlags = flags & PVR_TEXTURE_FLAG_TYPE_MASK;
		
		if (formatFlags == kPVRTextureFlagTypePVRTC_4 || formatFlags == kPVRTextureFlagTypePVRTC_2)
        {
			// GL enum of the compressed PVRTC format (4bpp or 2bpp)
			final int texFormat = (formatFlags == kPVRTextureFlagTypePVRTC_4 ? 35842 : 35841);
			
			int numSurfs = header.numSurfs();
			// A cube map must declare exactly six surfaces; a plain texture declaring zero counts
			// as one.
			if ((flags & kPVRTextureFlagCubeMap) == kPVRTextureFlagCubeMap) {
				if (numSurfs != 6) {
					return false;		// a cube map needs six faces
				}
			} else if (numSurfs == 0) {
				numSurfs = 1;
			}

			final int texWidth = header.width();
			final int texHeight = header.height();
			final int dataLength = header.dataLength();
			final int headerLength = PVRTexHeader.getLength();
			// Rejects non-positive sizes, more surfaces than names left in texId, and a buffer
			// shorter than the 52-byte header.
			if (texWidth <= 0 || texHeight <= 0 || dataLength < 0 || numSurfs < 0
					|| numSurfs > texId.remaining() || tex_buffer.capacity() < headerLength) {
				return false;
			}
			// Texture data following the header
			final ByteBuffer texData = wrapDirectByteBuffer(tex_buffer, headerLength, tex_buffer.capacity() - headerLength);
			// Surfaces lie back to back, dataLength bytes each, so all must fit after the header;
			// the long cast keeps the product from overflowing int.
			if ((long) dataLength * numSurfs > texData.capacity()) {
				return false;
			}

			// Calculate the data size for each texture level and respect the minimum number of blocks
			for (int j = 0; j < numSurfs; j++) {
				int dataOffset = 0;
				int width = texWidth;
				int height = texHeight;
				while (dataOffset < dataLength)
				{
					int blockWidth, blockHeight, blockSize, bpp;
					// PVRTC 4bpp counts 4x4-pixel blocks and 2bpp 8x4 blocks, each 8 bytes
					// ((16*4)/8 and (32*2)/8), with at least 2 blocks per axis. Example: 4bpp at
					// 256x256 gives 64*64*8 = 32768 bytes, while a 4x4 level still counts 2*2
					// blocks, 32 bytes.
					if (formatFlags == kPVRTextureFlagTypePVRTC_4)
					{
						blockWidth = width / 4;
						blockHeight = height / 4;
						blockSize = 4 * 4;
						bpp = 4;
					}
					else
					{
						blockWidth = width / 8;
						blockHeight = height / 4;
						blockSize = 8 * 4;
						bpp = 2;
					}

					if ( blockWidth < 2)
						blockWidth = 2;
					if ( blockHeight < 2)
						blockHeight = 2;

					final long levelSize = (long) blockWidth * blockHeight * ((blockSize * bpp) / 8);
					// A level running past this surface's dataLength fails the whole load instead
					// of reading into the next surface.
					if (levelSize > dataLength - dataOffset) {
						return false;
					}
					final int dataSize = (int) levelSize;

					// Surface j starts at dataLength*j within texData, so dataArray ends up
					// surface by surface, levels in order.
					dataArray.add(wrapDirectByteBuffer(texData, dataLength * j + dataOffset, dataSize));
					dataOffset += dataSize;

					width = Math.max(width >> 1, 1);
					height = Math.max(height >> 1, 1);
				}
			}

			// Load the mip-map levels
			final int numMipmaps = header.numMipmaps();
			// Each surface needs numMipmaps+1 entries in dataArray; a header claiming more levels
			// than the data yields fails here, before any upload.
			if (numMipmaps < 0 || ((long) numMipmaps + 1) * numSurfs > dataArray.size()) {
				return false;
			}
			for( int j=0; j<numSurfs; j++ ) {
				// Absolute get, so texId's position is unchanged and surface j goes to the name at
				// position+j.
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texId.get(j+texId.position()));

				int width = texWidth;
				int height = texHeight;
				for( int i=0; i<numMipmaps+1; i++ ) {
					// Example: with numMipmaps 2 (3 levels per surface), surface 1 level 0 is
					// entry 3.
					int index = i+j*(numMipmaps+1);
					
					ByteBuffer bitmapData = dataArray.get(index);
					gl.glCompressedTexImage2D(GL10.GL_TEXTURE_2D, i, texFormat, width, height, 0, bitmapData.limit(), bitmapData);
					
					// Checked after each level; the first error returns false, leaving levels
					// already uploaded in place.
					final int err = gl.glGetError();
					if (err != 0) {
						GLU.gluErrorString(err);
						convertGLErrorToString(err);
						return false;
					}

					// Prepare next level
					width = Math.max(width >> 1, 1);
					height = Math.max(height >> 1, 1);
				}
			}
			
			dataArray.clear();
            return true;
		}
		return false;
	}

    /**
     * Recycles the bitmap after uploading level 0, so the caller, and any cache holding it, must
     * not use it afterwards. Always returns true.
     */
    public static boolean esglLoadImageToTextureName(GL10 gl, final Bitmap data, final int id) {
        boolean bRet = true;

        gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, data, 0);
        data.recycle();
        return bRet;
    }
	
	
	/**
	 * Decodes DEFAULT_TEXTURE_PATH/path and returns false if decoding fails. Only bitmaps without
	 * alpha are flipped. texId.get() advances texId's position by one, so successive calls use
	 * successive names.
	 */
	public static boolean esglLoadImageToTextureNameMaybeFlipped(final GL10 gl, final String path, final IntBuffer texId, final boolean isFlipped) {
		final String contentsOfFile = ESConstants.DEFAULT_TEXTURE_PATH+"/"+path;
        
        Bitmap bitmap = BitmapFactory.decodeFile(contentsOfFile);
		if (bitmap == null) return false;
        final boolean needsDistort = bitmap.hasAlpha();
        if (isFlipped && !needsDistort) {
        	final int width = bitmap.getWidth();
        	final int height = bitmap.getHeight();
        	Matrix flip = new Matrix();
        	// Traced on a point (x, y), the four steps give (x, -y-h): the horizontal parts cancel
        	// and a vertical mirror remains, and createBitmap moves the result back to the origin.
        	flip.postTranslate(width, height);
        	flip.postRotate(-180.f);
        	flip.postTranslate(width, 0);
            flip.postScale(-1, 1);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, true);
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, texId.get());
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// Success means GL reported no error after the upload.
		if (gl.glGetError()==0) {
			return true;
		}
		return false;
	}
	
	public static Bitmap getBitmapFromCache(String path) {
        synchronized (texHardBitmapCache) {
            final Bitmap bitmap = texHardBitmapCache.get(path);
            if (bitmap != null) {
                // Bitmap found in hard cache
                // Move element to the most recently used position, so that it is removed last
                texHardBitmapCache.remove(path);
                texHardBitmapCache.put(path, bitmap);
                return bitmap;
            }
        }

        // Then try soft reference cache
        SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(path);
        if (bitmapReference != null) {
            final Bitmap bitmap = bitmapReference.get();
            if (bitmap != null) {
                // Bitmap found in soft cache
                return bitmap;
            } else {
                // Soft reference has been Garbage Collected
                sSoftBitmapCache.remove(path);
            }
        }

        return null;
	}
	
	/**
	 * Reads the format count first to size the buffer, then the format enums. Later calls return
	 * the same static set, even for another context, and changes a caller makes to it are seen by
	 * all.
	 */
	public static HashSet<Integer> getCompressedTextureFormats(final GL10 gl) {
		if (s_formatSet == null) {
			final IntBuffer formatCount = IntBuffer.allocate(1);
			gl.glGetIntegerv(GL10.GL_NUM_COMPRESSED_TEXTURE_FORMATS, formatCount);
			final int numFormat = formatCount.get(0);
			final IntBuffer formats = IntBuffer.allocate(numFormat);
			gl.glGetIntegerv(GL10.GL_COMPRESSED_TEXTURE_FORMATS, formats);

			s_formatSet = new HashSet<Integer>();
			for (int i=0; i<numFormat; i++) {
				Integer value = formats.get(i);
				s_formatSet.add(value);
			}
		}
		return s_formatSet;
	}
	
	/**
	 * Copies floats from offset to capacity into a new buffer using absolute gets, so
	 * floatBuffer's position is unchanged. Example: capacity 10, offset 3 gives 7 floats,
	 * positioned at 0.
	 */
	public static FloatBuffer getFloatBufferFromOffset(FloatBuffer floatBuffer, final int offset) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(floatBuffer.capacity()*4 - offset*4);
		buffer.order(ByteOrder.nativeOrder());
		FloatBuffer fb = buffer.asFloatBuffer();
		for (int j=offset; j<floatBuffer.capacity(); j++) {
			fb.put(floatBuffer.get(j));
		}
		fb.position(0);
		return fb;
	}
	
	/**
	 * The padding lets a caller match a whole name as " name ", as supportsETC1 does.
	 */
	private static String getGLExtension(final GL10 gl) {
		if (s_glExtensions == null) {
			s_glExtensions = " " + gl.glGetString(GL10.GL_EXTENSIONS) + " ";
		}
		return s_glExtensions;
	}
	
	public static float[] getOffsetBuf(final float[] buffer, final int offset) {
		final int size = buffer.length;
		float []subArrayBuffer = new float[size-offset];
		return subArrayBuffer;
	}
	
	/**
	 * Preference order is PVR, then ETC1, then ATI; the first supported one wins.
	 */
	public static ESConstants.TextureCompressedType getSupportTextureCompressedType(final GL10 gl) {
		if (supportsPVRTC(gl)) {
			return ESConstants.TextureCompressedType.PVR;
		} else if (supportETCTC1(gl)) {
			return ESConstants.TextureCompressedType.ETC;
		} else if (supportATI(gl)) {
			return ESConstants.TextureCompressedType.ATI;
		} else {
			return ESConstants.TextureCompressedType.UNSUPPORT;
		}
	}

	/**
	 * Plain substring test, so a query also matches longer extension names containing it.
	 */
	public static boolean glExtensionContains(GL10 gl, final String query)	{
		return getGLExtension(gl).contains(query);
	}
	public static boolean isGL10(final GL10 gl)
	{
		return  gl.glGetString(GL10.GL_VERSION).contains(" 1.0");
	}
	public static void memcpy(float []dst, float []src, int size) {
		// Not that elegant, but gets the job done
		FloatBuffer.wrap(src).get(dst, 0, size);
	}
	
	public static double modcrs(final double x) {
		// Reduces x into [0, 6.283185307179586) using floor, so negatives wrap too: x = -1 gives
		// 6.283185307179586 - 1, about 5.283.
		return x - (6.283185307179586) * Math.floor(x / (6.283185307179586));
	}
	
	/**
	 * Reads to end of stream in BUF_SIZE chunks and returns a direct native-order buffer at
	 * position 0. On a read error the bytes read so far are returned; the stream is not closed.
	 */
	public static ByteBuffer newByteBuffer(InputStream input) {
		ByteArrayOutputStream output = new ByteArrayOutputStream(BUF_SIZE);
		byte[] buf = new byte[BUF_SIZE];
		try {
			for (;;) {
				int current = input.read(buf);
				if (current == -1)
					break;
				output.write(buf, 0, current);
			}
		} catch (Exception err) {
			err.printStackTrace();
		}

		byte[] returnBytes = output.toByteArray();

		ByteBuffer bb = ByteBuffer.allocateDirect(returnBytes.length);
		bb.order(ByteOrder.nativeOrder());
		bb.put(returnBytes);
		bb.position(0);
		return bb;
	}
	
	public static InputStream newInputStream(final ByteBuffer buf) {
		// Reads start at buf's current position and advance it; both methods lock on the stream
		// object, not on buf.
		return new InputStream() {

			public synchronized int read() {
				if (!buf.hasRemaining()) {
					return -1;
				}
				return buf.get() & 0xff;
			}

			public synchronized int read(byte[] bytes, int off, int len) {
				// A zero-length request returns 0 even when buf is empty; otherwise an empty
				// buffer gives -1.
				if (len > 0 && !buf.hasRemaining()) {
					return -1;
				}
				// Read only what's left in the buffer
				len = Math.min(len, buf.remaining());
				buf.get(bytes, off, len);
				return len;
			}
		};
	}
	
	/**
	 * filePath names a file; only its parent directory is created, and failure to create it
	 * throws. The output is closed in finally, but the input stream is left open.
	 */
	private static void saveDataFile(InputStream data, String filePath) throws Exception {
        // Ensure that output directory exists
        File dir = new File(filePath);
        String parentFile = dir.getParent();
        dir = new File(parentFile);
        if (!dir.exists() && !dir.mkdirs()) {
            String errmsg = String.format(Locale.ENGLISH, "Failed to create directory: %s", parentFile);
            throw new Exception(errmsg);
        }
        OutputStream output = null;
        try {
            output = new FileOutputStream(filePath);
            // Copy data to output stream
            final byte buffer[] = new byte[BUF_SIZE];
            int size;
            while ((size = data.read(buffer)) != -1)
                output.write(buffer, 0, size);
        } finally {
            if (output != null) {
                // Close the data stream
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
	
	/**
	 * Writes the data of the stream to the file at the given path.
	 * @param inputStream
	 * @param readPath
	 * @return true: writing complete / false: writing error
	 */
	public static boolean saveDataToSD(InputStream inputStream, String readPath) {
		// Any exception from saveDataFile yields false and is not logged.
		boolean rc = false;
		try {
			saveDataFile(inputStream, readPath);
			rc = true;
		} catch (Exception e){
			
		}
		return rc;
	}
	
	/**
	 * Throws when the copy fails. Returns the canonical path written.
	 */
	public static String saveDataToCache(Context context, InputStream inputStream, String readPath) throws Exception {
        // Get the app's temp directory.  In case of external cache directory available use that one
        // otherwise use the internal app directory.
        File cacheDir;
		String storageState = Environment.getExternalStorageState();
		if ((storageState != null) && storageState.equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = context.getExternalCacheDir();
        } else {
            // Fall back to internal storage
            cacheDir = context.getCacheDir();
        }
        // Only the last path component of readPath is kept, so same-named files from different
        // folders overwrite each other in the cache directory.
        String filePath = (new File(readPath)).getName();
        String configurePath = (new File(cacheDir, filePath)).getCanonicalPath();
        saveDataFile(inputStream, configurePath);
        return configurePath;
	}
	
	public static boolean supportATI(final GL10 gl) {
		return glExtensionContains(gl, "GL_ATI_texture_compression_atitc");
	}
	
	public static boolean supportETCTC1(final GL10 gl) {
		return glExtensionContains(gl, "GL_OES_compressed_ETC1_RGB8_texture");
	}
	
	public static boolean supportsETC1(final GL10 gl) {
		// Unlike supportETCTC1, requires the name as a whole space-delimited token.
		return getGLExtension(gl).contains(" GL_OES_compressed_ETC1_RGB8_texture ");
	}
	
	public static boolean supportsPVRTC(final GL10 gl) {
		// True if either name appears anywhere in the extension string.
		return (glExtensionContains(gl, "GL_COMPRESSED_RGBA_PVRTC") || glExtensionContains(gl, "GL_IMG_texture_compression_pvrtc"));
	}
	
	/**
	 * Chunk size for the stream copies in newByteBuffer and saveDataFile.
	 */
	private static final int BUF_SIZE = 4096;
	
	/**
	 * Copies up to length bytes starting at offset, using absolute gets so originBuff's position
	 * is unchanged. The result's capacity is the number of bytes copied. Example: capacity 100,
	 * offset 52, length 16 gives a 16-byte buffer, and length 60 a 48-byte one. Position is 0.
	 */
	public static ByteBuffer wrapDirectByteBuffer(ByteBuffer originBuff, int offset, int length) {
		ByteBuffer bb = ByteBuffer.allocateDirect(Math.min(length, originBuff.capacity() - offset));
		bb.order(ByteOrder.nativeOrder());
		for (int j=offset; j<originBuff.capacity() && j<length+offset; j++) {
			bb.put(originBuff.get(j));
		}
		bb.position(0);
		return bb;
	}
	
	public static FloatBuffer wrapDirectFloatBuffer(final float[] buffer, final int offset) {
		// Copies buffer[offset..] into a direct native-order buffer at position 0; an offset
		// larger than buffer.length gives a negative size and allocateDirect throws.
		ByteBuffer buffer0 = ByteBuffer.allocateDirect(buffer.length*4 - offset*4);
		buffer0.order(ByteOrder.nativeOrder());
		FloatBuffer fb = buffer0.asFloatBuffer();
		for (int j=offset; j<buffer.length; j++) {
			fb.put(buffer[j]);
		}
		fb.position(0);
		return fb;
	}
}
