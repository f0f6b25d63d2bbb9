package com.jalsania.ant.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;

import com.jalsania.ant.FuelAntVariables;

public class FileUtils {
	
	
	/**
	 * The whole text of a file; a read failure is only printed.
	 */
	public static String getContents(File aFile)
	{
		//...checks on aFile are elided
	    StringBuilder contents = new StringBuilder();
	    
	    try {
	      //use buffering, reading one line at a time
	      //FileReader always assumes default encoding is OK!
	      BufferedReader input =  new BufferedReader(new FileReader(aFile));
	      try {
	        String line = null; //not declared within while loop
	        /*
	        * readLine is a bit quirky :
	        * it returns the content of a line MINUS the newline.
	        * it returns null only for the END of the stream.
	        * it returns an empty String if two newlines appear in a row.
	        */
	        while (( line = input.readLine()) != null){
	          // Every line, the last included, gets the platform line separator appended.
	          contents.append(line);
	          contents.append(System.getProperty("line.separator"));
	        }
	      }
	      finally {
	        input.close();
	      }
	    }
	    catch (IOException ex){
	      // A read failure is only printed, and whatever was read so far is returned, possibly
	      // empty.
	      ex.printStackTrace();
	    }
	    
	    return contents.toString();
	}
	
	/**
	 * Resolves path, which may climb with .., against the folder basepath; forward slashes.
	 */
	public static String createAbsolutePathFromRelative(String basepath, String path)
	{
		if(path == null) return null;
		return Paths.get(basepath).resolve(path).normalize().toString().replace("\\", "/");
	}
	
	/**
	 * The extension without its dot, or an empty string.
	 */
	public static String getFileExtension(File file)
	{
		String name = file.getName();
		int index = name.lastIndexOf(".");
		return index == -1 ? "" : name.substring(index+1);
	}
	
	/**
	 * Deletes a folder and all it holds; true when it is gone.
	 */
	public static boolean deleteDirRecursive(File dir)
	{
		File[] files = dir.listFiles();
		if( files != null )
		{
			for( File f : files ) deleteDirRecursive( f );
		}
		dir.delete();
		return !dir.exists();
	}
	
	/**
	 * Waits for Flash to write a file; fails after FuelAntVariables.WAIT_SECONDS.
	 */
	public static void waitForFile(File file) throws IOException, InterruptedException
	{
		long end = System.currentTimeMillis() + FuelAntVariables.WAIT_SECONDS * 1000L;
		while(!file.exists())
		{
			if(System.currentTimeMillis() > end) throw new IOException("Flash did not write " + file.getPath());
			Thread.sleep(100);
		}
	}
	
}
