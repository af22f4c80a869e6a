package com.pelnonix.android.ypmobile.util;

public class MathUtils {

	public static long ThirtyMinutes = 1000 * 60 * 30;
	public static long DAY = 1000 * 60 * 60 * 24;
	
	private MathUtils() {
		// We're never going to instantiate this
	}
	
	// Truncates num to the given number of decimal digits
	public static double truncate(double num, int digits) {
		
		// The cast truncates toward zero: truncate(3.14159, 2) = 3.14 and truncate(-1.239, 2) =
		// -1.23. A product beyond the int range saturates.
		int power = (int) Math.pow(10, digits);
		
		double temp = (int) (power * num);
		
		return temp / power;
	}
	
}
