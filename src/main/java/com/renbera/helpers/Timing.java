/*
 * Logs the milliseconds elapsed since a System.nanoTime start value, with locale grouping, under
 * tag "a3-timing".
 */
package com.renbera.helpers;

import android.util.Log;

import java.text.DecimalFormat;

public class Timing 
{
	public static void Duration(long start, String verb)
	{
		long nanoseconds = System.nanoTime() - start;
		// Integer division drops the fraction, so 1,999,999 ns logs as 1ms.
		long milliseconds = nanoseconds / 1000000;
		String time = DecimalFormat.getInstance().format(milliseconds);
		Log.d("a3-timing", time + "ms: " + verb);
	}
}
