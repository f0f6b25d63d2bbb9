package com.jalsania.ant.jsfl;

import com.jalsania.ant.FuelAntVariables;
import com.jalsania.ant.utils.FileUtils;
import com.jalsania.ant.utils.OSUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Used to delete the ASO files
 */

public class DeleteASOFiles
{
	private String __jsfl;
	private String __flashpath;
	private String __configdirfile;
	
	/**
	 * Failures are only printed, and the build carries on without the ASO files being deleted.
	 */
	public void deleteasofiles( String  flashpath ) 
	{
		__flashpath = flashpath;
				
		try
		{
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
	 * Creates the jsfl file needed
	 */
	private void createJSFL() throws IOException
	{
		__jsfl = FuelAntVariables.BASE_DIR + FuelAntVariables.TEMP_DIR + File.separator +  FuelAntVariables.DELETE_ASO_JSFL;
		// Flash writes its configuration directory into this file, since that path is only known
		// inside Flash.
		__configdirfile = FuelAntVariables.BASE_DIR + FuelAntVariables.TEMP_DIR + "/" +  FuelAntVariables.CONFIG_DIR_FILE;
		
		FileWriter writer = new FileWriter ( __jsfl );
		BufferedWriter buffer = new BufferedWriter ( writer );
		String command = "";

		//get the current configuration directory
		command = "var dir = fl.configDirectory;";
		buffer.write( command );
		buffer.newLine();
		
		//saves it to the right place
		command = "FLfile.write( \"file:///" + __configdirfile + "\", dir );";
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
			command = new String[] { __flashpath, __jsfl };
		}
		else
		{
			command = new String[] { "osascript", "-e", "tell app \"" + __flashpath + "\" to open posix file \"" + __jsfl + "\"" };
		}

		//run the file through Flash
		Process result = Runtime.getRuntime().exec( command );
		result.waitFor();
		
		//now that we know the configuration directory
		//find the file
		File config = new File( __configdirfile );
		FileUtils.waitForFile( config );
		
		//setup the ASO directory file
		String configdir = FileUtils.getContents( config ).trim() + "/Classes/aso";
		File asodir = new File( configdir );
		
		//now delete the directory - if it exists
		if( asodir.exists() )
		{
			boolean success = FileUtils.deleteDirRecursive( asodir ); 
			if ( success ) System.out.println( "ASO Files deleted" );
			else System.out.println( "An Error occured while trying to delete ASO Files" );
		}
		else {
			System.out.println( "ASO Files directory doesn't exist" );
		}
		
		result.destroy();
	}
	
	private void cleanup()
	{
		File jsfl = new File( __jsfl );
		while ( jsfl.exists() ) jsfl.delete();
		
		File config = new File( __configdirfile );
		while ( config.exists() ) config.delete();
	}
}
