/*
 * Tells Windows from Mac by how the os.name system property begins.
 */
package com.jalsania.ant.utils;

public class OSUtils {
	
	
	public static boolean isWindows()
	{
		return System.getProperty("os.name").startsWith("Windows");
	}
	
	public static boolean isMac()
	{
		return System.getProperty("os.name").startsWith("Mac");
	}
	
}
