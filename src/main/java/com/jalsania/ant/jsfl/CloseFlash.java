/*
 * Quits Flash by writing a one-line JSFL script into the temp folder under BASE_DIR, handing that
 * script to Flash, waiting for the launching process to end, and then deleting the script. The
 * steps share the __jsfl and __flashpath fields, so close must run them in its fixed order.
 */
package com.jalsania.ant.jsfl;

import com.jalsania.ant.FuelAntVariables;
import com.jalsania.ant.utils.OSUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Used to close flash
 */

public class CloseFlash
{
	private String __jsfl;
	private String __flashpath;
	
	public void close( String  flashpath ) 
	{
		__flashpath = flashpath;
				
		try
		{
			// createJSFL sets __jsfl, which runJSFL and cleanup both read. Any exception skips the
			// remaining steps and is only printed, so close never throws and a failed run can
			// leave the script behind.
			createJSFL();
			runJSFL();
			cleanup();
		}
		catch( Exception e )
		{
			System.out.println( e.getMessage() );
		}
	}
	
	/**
	 * Creates the jsfl file that quits Flash
	 */
	private void createJSFL() throws IOException
	{
		// The temp folder must already exist or FileWriter throws IOException. Flash.execute
		// creates it and sets BASE_DIR before it calls close.
		__jsfl = FuelAntVariables.BASE_DIR + FuelAntVariables.TEMP_DIR + File.separator +  FuelAntVariables.CLOSE_JSFL;
		FileWriter writer = new FileWriter ( __jsfl );
		BufferedWriter buffer = new BufferedWriter ( writer );
		String command = "";
		
		//build up the lines of the jsfl
		//close flash
		command = "fl.quit( false );";
		buffer.write( command );
		buffer.newLine();
		
		//close the file
		buffer.close();
	}
	
	private void runJSFL( ) throws IOException, InterruptedException 
	{
		String command[] = new String[ 0 ];
		
		if( OSUtils.isWindows() )
		{
			// On Windows, __flashpath is the executable and the script is its argument. Elsewhere,
			// __flashpath is an application name that osascript tells to open the script as a
			// POSIX file.
			command = new String[] { __flashpath, __jsfl };
		}
		else
		{
			command = new String[] { "osascript", "-e", "tell app \"" + __flashpath + "\" to open posix file \"" + __jsfl + "\"" };
		}
		
		//run the file through Flash
		Process result = Runtime.getRuntime().exec( command );
		result.waitFor();
		result.destroy();
	}
	
	private void cleanup()
	{
		File jsfl = new File( __jsfl );
		while ( jsfl.exists() ) jsfl.delete();
	}
}
