package com.jalsania.ant.tasks;

import com.jalsania.ant.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * this updates the build number in class BuildNumber.as
 * if its not very clear place the below in the class file:
 * 
 * BUILD_NUMBER : String = "";
 * */

public class BuildNumberCommand extends Task
{
	private String _path;
	private String __revisionnumber;
	private String CLASS_NAME = "BuildNumber.as";
	
	/**
	 * Every failure, even a BuildException, is only traced and never fails the build.
	 */
	public void execute() throws BuildException
	{
		//get the build number
		try { 
			getBuildNumber(); 
			injectBuildNumber();
			trace( "BUILDING " + __revisionnumber );
		}
		catch( Exception e ) {
			trace( e.getMessage() );
		}	
	}
	
	//calls the command line to get the svn revision number
	private void getBuildNumber() throws IOException, InterruptedException, BuildException
	{
		//get the current SVN repository version number 
		String command [] = { "svnversion", "-n" };
		
		//run the file
		Process result = Runtime.getRuntime().exec( command );
		result.waitFor();
		
		// Holds either the error text or the normal output, never both, since the error branch
		// always throws.
		StringBuffer output = new StringBuffer();
		
		//errors
		if( result.exitValue() != 0 )
		{
			BufferedReader err = new BufferedReader( new InputStreamReader( result.getErrorStream() ) );
			String line;
			
			while((line = err.readLine()) != null) output.append(line + "\n");
			
			//trace out the error data
			trace( "ERROR " + output.toString().trim() );
			
			err.close();
			
			//throw an exception here
			throw new BuildException( "Build Error getting the revision number" );
		}
		
		//get the output
		BufferedReader out = new BufferedReader( new InputStreamReader( result.getInputStream() ) );
		String line;

		while((line = out.readLine()) != null) {
			output.append(line + "\n");
		}
		
		//will look like this 4590:4633
		String rawOutput = output.toString();
		String[] split;
		
		// A mixed working copy gives a range such as 4590:4633. Without a colon, all non-digits
		// are stripped from the whole output, so output with no digits gives an empty build
		// number.
		if ( rawOutput.indexOf( ":" ) != -1 )
		{
			//split the revision range
			split = rawOutput.split( ":" );
			
			// Markers such as M or S are stripped, e.g. "4633M" becomes "4633".
			String firstDigits = split[0].replaceAll( "\\D", "" ).trim();
			String secondDigits = split[1].replaceAll( "\\D", "" ).trim();
		
			//parse both numbers
			int firstValue = Integer.valueOf( firstDigits );
			// Both sides need digits or Integer.valueOf throws; the larger is kept, so 4590:4633
			// gives "4633".
			int secondValue = Integer.valueOf( secondDigits );
		
			//now return the highest number
			__revisionnumber = firstValue > secondValue ? firstDigits : secondDigits;
		}
		else
		{
			//probably modified or exported
			__revisionnumber = rawOutput.replaceAll( "\\D", "" ).trim();
		}
		
		out.close();
		result.destroy();
	}
	
	//inject the build number into the class file
	private void injectBuildNumber() throws IOException
	{
		//load the class file
		File f = new File( _path + File.separator + CLASS_NAME );
		
		//get the class contents
		String classcontents = FileUtils.getContents( f );
		
		//replace the tag
		String newfile = classcontents.replaceAll( "BUILD_NUMBER : String = \"[a-zA-Z_0-9]*\";", "BUILD_NUMBER : String = \"" + __revisionnumber + "\";" );
		
		//save the file
		setContents( f, newfile );	
	}
	
	
	
	
	
	
	
	/**
	* Change the contents of text file in its entirety, overwriting any
	* existing text.
	*
	* This style of implementation throws all exceptions to the caller.
	*
	* @param aFile is an existing file which can be written to.
	* @throws IllegalArgumentException if param does not comply.
	* @throws FileNotFoundException if the file does not exist.
	* @throws IOException if problem encountered during write.
	*/
	private void setContents(File aFile, String aContents) throws FileNotFoundException, IOException
	{
	  // The file must already exist; BuildNumber.as is never created here.
	  if (aFile == null) {
	    throw new IllegalArgumentException("File should not be null.");
	  }
	  if (!aFile.exists()) {
	    throw new FileNotFoundException ("File does not exist: " + aFile);
	  }
	  if (!aFile.isFile()) {
	    throw new IllegalArgumentException("Should not be a directory: " + aFile);
	  }
	  if (!aFile.canWrite()) {
	    throw new IllegalArgumentException("File cannot be written: " + aFile);
	  }
	
	  //use buffering
	  Writer output = new BufferedWriter(new FileWriter(aFile));
	  try {
	    //FileWriter always assumes default encoding is OK!
	    output.write( aContents );
	  }
	  finally {
	    output.close();
	  }
	}
	
	

	/**
	 * Folder that holds BuildNumber.as, taken from the task's path attribute.
	 */
	public void setPath( String path )
	{
		_path = path;
	}
	
	private void trace( String msg )
	{
		System.out.println( msg );
	}


}
