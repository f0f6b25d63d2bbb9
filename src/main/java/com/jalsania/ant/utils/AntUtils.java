/*
 * Returns an Ant location's folder, trailing File.separator kept; empty when no separator.
 */
package com.jalsania.ant.utils;

import java.io.File;

import org.apache.tools.ant.Location;

public class AntUtils {
	
	
	public static String getFolderLocation(Location loc)
	{
		String location = loc.getFileName(); 
		int index = location.lastIndexOf(File.separator);
		return location.substring(0, index+1);
	}
	
}
