package com.rallerex.android.base;

import java.nio.IntBuffer;

public class ESGeneralUtils {
	/**
	 * Writes value into count entries starting at offset, with absolute puts, so the buffer's
	 * position is unchanged. Entries past the buffer's capacity are skipped.
	 */
	public static void memset(IntBuffer buffer, int offset, int count, int value) {
		int end = Math.min(offset + count, buffer.capacity());
		for (int i = Math.max(offset, 0); i < end; i++) {
			buffer.put(i, value);
		}
	}
}
