/*
 * Holds a copy of a PVR header as thirteen 4-byte ints and reads each field by byte offset. A
 * field's offset is its enum ordinal times four, so the enum order is the header layout and the
 * length is 52 bytes. Reads use absolute getInt, so the copy's position never affects results.
 */
package com.rallerex.android.base;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class PVRTexHeader {
	public enum PVRTexHeaderFieldIndex {
		HeaderLength,
		Height,
		Width,
		NumMipMaps,
		Flags,
		DataLength,
		BPP,
		BitmaskRed,
		BitmaskGreen,
		BitmaskBlue,
		BitmaskAlpha,
		PVRTag,
		NumSurfs		
	}
	
	public final static int SIZEOF_INT = 4;
	
	/**
	 * Adding a field after NumSurfs changes this value and so the header length.
	 */
	static final int LAST_FIELD_INDEX = PVRTexHeaderFieldIndex.NumSurfs.ordinal();
	
	static final int NUM_FIELDS = LAST_FIELD_INDEX + 1;
	
	static final int PVR_TEX_HEADER_LEN = NUM_FIELDS * SIZEOF_INT;
	
	private ByteBuffer _buffer;
	
	/**
	 * Copies up to 52 bytes with absolute gets, leaving texture's position untouched; a shorter
	 * buffer leaves the remaining fields zero.
	 */
	public PVRTexHeader(final ByteBuffer texture) {
		_buffer = ByteBuffer.allocate(PVR_TEX_HEADER_LEN);
		_buffer.order(ByteOrder.nativeOrder());
		for (int j=0; j<texture.capacity() && j<PVR_TEX_HEADER_LEN; j++) {
    		_buffer.put(texture.get(j));
    	}
    	_buffer.position();
	}
	
	/**
	 * buf must hold at least 52 bytes, or put throws IndexOutOfBoundsException.
	 */
	public PVRTexHeader(final byte[] buf) {
		_buffer = ByteBuffer.allocate(PVR_TEX_HEADER_LEN);
		_buffer.put(buf, 0, PVR_TEX_HEADER_LEN);
		_buffer.order(ByteOrder.nativeOrder());
		_buffer.position(0);
	}
	
	public static int getLength() {
		return PVR_TEX_HEADER_LEN;
	}
	
	public int bitmaskAlpha() {
		return _buffer.getInt(fieldIndex(PVRTexHeaderFieldIndex.BitmaskAlpha));
	}
	
	public int bitmaskBlue() {
		return _buffer.getInt(fieldIndex(PVRTexHeaderFieldIndex.BitmaskBlue));
	}
	
	public int bitmaskGreen() {
		return _buffer.getInt(fieldIndex(PVRTexHeaderFieldIndex.BitmaskGreen));
	}
	
	public int bitmaskRed() {
		return _buffer.getInt(fieldIndex(PVRTexHeaderFieldIndex.BitmaskRed));
	}
	
	public int bpp() {
		return _buffer.getInt(fieldIndex(PVRTexHeaderFieldIndex.BPP));
	}
	
	public int dataLength() {
		return _buffer.getInt(fieldIndex(PVRTexHeaderFieldIndex.DataLength));
	}
	
	/**
	 * Example: Flags has ordinal 4, so it is read at byte 16; PVRTag, ordinal 11, at byte 44.
	 */
	public int fieldIndex(final PVRTexHeaderFieldIndex index) {
		return index.ordinal() * SIZEOF_INT;
	}
	
	public int flags() {
		return _buffer.getInt(fieldIndex(PVRTexHeaderFieldIndex.Flags));
	}
	
	public int headerLength() {
		return _buffer.getInt(fieldIndex(PVRTexHeaderFieldIndex.HeaderLength));
	}
	
	public int height() {
		return _buffer.getInt(fieldIndex(PVRTexHeaderFieldIndex.Height));
	}
	
	public int numMipmaps() {
		return _buffer.getInt(fieldIndex(PVRTexHeaderFieldIndex.NumMipMaps));
	}
	
	public int numSurfs() {
		return _buffer.getInt(fieldIndex(PVRTexHeaderFieldIndex.NumSurfs));
	}
	
	public int pvrTag() {
		return _buffer.getInt(fieldIndex(PVRTexHeaderFieldIndex.PVRTag));
	}
	
	public int width() {
		return _buffer.getInt(fieldIndex(PVRTexHeaderFieldIndex.Width));
	}
}
