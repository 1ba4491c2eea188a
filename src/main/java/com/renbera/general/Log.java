/*
 * Wraps android.util.Log with methods of the same names that forward only when LOG is true.
 * Because LOG is a false compile-time constant, every call here writes nothing.
 */
package com.renbera.general;

public class Log {

	/**
	 * Set to true to let every method forward to the platform log.
	 */
	static final boolean LOG = false;

	public static void v(String tag, String string) 
	{
		if (LOG) android.util.Log.v(tag, string);
	}

	public static void 	w(String tag, String msg, Throwable tr) {
		if (LOG) android.util.Log.w(tag, msg, tr);	
	}
	public static void 	w(String tag, String string) 
	{
		if (LOG) android.util.Log.w(tag, string);	
	}

	public static void 	wtf(String tag, String string) 
	{
		if (LOG) android.util.Log.wtf(tag, string);	
	}

	public static void 	e(String tag, String string) 
	{
		if (LOG) android.util.Log.e(tag, string);
	}
	
	/**
	 * The tag is the caller's simple class name, so caller must be non-null once LOG is true.
	 */
	public static void	e(Object caller, String string) 
	{
		if (LOG) android.util.Log.e(caller.getClass().getSimpleName(),string);
	}


	public static void 	d(String tag, String string) 
	{
		if (LOG) android.util.Log.d(tag, string);
	}
	

	public static void	d(Object caller, String string) 
	{
		if (LOG) android.util.Log.d(caller.getClass().getSimpleName(),string);
	}

	public static void 	i(String tag, String string) 
	{
		if (LOG) android.util.Log.i(tag, string);
	}

	public static void e(String tag, String string, Exception e) {
		if (LOG) android.util.Log.e(tag,string,e);
		
	}

}
