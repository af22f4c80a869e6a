/*
 * Produces UUIDs that share one random base per instance, chosen at construction. nextUUID keeps
 * the low 64 bits and the low 16 bits of the high half, and replaces the remaining 48 bits with a
 * clock value that increases on every call.
 */
package com.pelnonix.android.ypmobile.util;

import java.util.UUID;

public class SequentialUUID {
	long 	uuidMsb;
	long	uuidLsb;
	/**
	 * Last clock value used, in System.nanoTime()/1000 units; starts at 0.
	 */
	long	lastMilis;
	
	byte[]	bytes;
	
	public SequentialUUID() {
		lastMilis = 0;
		UUID aUUID = UUID.randomUUID();
		uuidMsb = aUUID.getMostSignificantBits();
		uuidLsb = aUUID.getLeastSignificantBits();
		
	}

	/**
	 * Prints each byte as two lowercase hex digits followed by a space.
	 */
	private void printBytes(byte[] buf) {
	   for( byte b: buf ) {
	      System.out.print( "0123456789abcdef".charAt((b>>4) & 0xF) );
	      System.out.print( "0123456789abcdef".charAt(b&0xF) );
	      System.out.print(" ");
	   }
	   System.out.println("");		
	}
	
	/**
	 * Packs bytes 0–7 big-endian into the high half and bytes 8–15 into the low half, so it needs
	 * at least 16 bytes.
	 */
	private UUID toUUID( byte[] byteArray )
	{
	  long msb = 0;
	  long lsb = 0;
	  for (int i=0; i<8; i++)
	    msb = (msb << 8) | (byteArray[i] & 0xff);
	  for (int i=8; i<16; i++)
	    lsb = (lsb << 8) | (byteArray[i] & 0xff);
	  return new UUID(msb, lsb);
	}
	
	public UUID nextUUID() {
		long currentMilis = System.nanoTime()/1000;
		// A clock that has not advanced still yields a new value: last 500 and current 500 give
		// 501.
		if (currentMilis <= lastMilis)
			currentMilis = lastMilis + 1;
		lastMilis = currentMilis;
		// replace bits 16..63 of the random high half with the low 48 bits of a strictly increasing clock
		long newMsb = uuidMsb & 0x000000000000FFFFL;
		newMsb  = newMsb | ((currentMilis & 0xFFFFFFFFFFFFL)<<16);
		return new UUID(newMsb, uuidLsb);
	}
}
