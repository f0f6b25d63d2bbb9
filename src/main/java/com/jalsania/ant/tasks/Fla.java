/*
 * Compiles one FLA through Flash and fails the Ant build if Flash reports compiler errors. execute
 * runs checkForErrors, then createJSFL, then runJSFL, and cleanup runs in a finally block.
 * createJSFL writes a JSFL script that clears the error and output panels, opens the document,
 * tests, exports or publishes it, saves both panels to text files and can close the document.
 * runJSFL launches Flash on that script, waits for both saved files and throws if the error file
 * holds any text.
 */
package com.jalsania.ant.tasks;

import com.jalsania.ant.FuelAntVariables;
import com.jalsania.ant.utils.FileUtils;
import com.jalsania.ant.utils.OSUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * The Fla Task Class
 */
public class Fla extends Task
{
	private String __file;
	/**
	 * Must end up as test, publish or export, or checkForErrors rejects the task.
	 */
	private String __build = FuelAntVariables.PUBLISH;
	/**
	 * Needed only when __build is export, and the file must already exist or checkForErrors
	 * throws.
	 */
	private String __swf;
	private boolean __close;
	private String __flashpath;
	
	private boolean __verbose = false;
	
	/**
	 * These three paths stay null until createJSFL runs, and cleanup checks for null to skip files
	 * that were never named.
	 */
	private String __jsflfile;
	private String __outputfile;
	private String __errorfile;
	
	public void execute() throws BuildException
	{
		// Errors from every step are caught so that cleanup always runs. Only the message is kept;
		// execute prints it and then throws its own BuildException that names the FLA.
		boolean hasErrors = false;
		String message = "";
		
		try {
			checkForErrors(); 
			createJSFL();
			runJSFL();
		}
		catch( Exception e ) { 
			hasErrors = true;
			message = e.getMessage();
		}
		finally {
			//close down the jsfl file...
			cleanup();
		}
		
		if( hasErrors )
		{	
			trace( " " );
			trace( message );
			throw new BuildException("Fla Errors during " + __file );
		}
	}
		
	private void checkForErrors() throws BuildException, IOException
	{
		//check we have a document
		
		//the file
		File fla = new File( __file );
		if( !fla.exists() ) throw new IOException( "The Fla " + __file + " doesn't exist");
		trace( __build + " " + __file ) ;
		
		if( __build.equals( FuelAntVariables.EXPORT ) ) 
		{
			if( __swf == null ) {
				throw new BuildException("The swf property has not been set");
			}
			
			File _swf =  new File( __swf );
			if( !_swf.exists() ) throw new IOException( "The SWF " + __swf + " doesn't exist");
		}
		// The comparison uses equals, so case matters. For example, build="Publish" passes the
		// export check above but is rejected here.
		if( !__build.equals( FuelAntVariables.EXPORT ) && !__build.equals( FuelAntVariables.PUBLISH ) && !__build.equals( FuelAntVariables.TEST ) )
		{
			throw new BuildException( "build variable not set to any of the valid values - publish, test, export" );
		}
	}
	
	
	/**
	 * Creates the jsfl file needed to compile the fla file
	 */
	public void createJSFL() throws IOException
	{
		// Each run uses the same fixed file names in the shared temp folder. cleanup deletes them
		// after each FLA, so the next FLA starts without the previous run's files.
		__errorfile = FuelAntVariables.BASE_DIR + FuelAntVariables.TEMP_DIR + "/" +  FuelAntVariables.ERROR_FILE;
		__outputfile = FuelAntVariables.BASE_DIR + FuelAntVariables.TEMP_DIR + "/" +  FuelAntVariables.OUTPUT_FILE;
		__jsflfile = FuelAntVariables.BASE_DIR + FuelAntVariables.TEMP_DIR + "/" +  FuelAntVariables.FLA_JSFL;
		
		FileWriter writer = new FileWriter ( __jsflfile );
		BufferedWriter buffer = new BufferedWriter ( writer );
		String command = "";
		
		// Clearing both panels first means the files saved later hold only this document's
		// messages.
		command = "fl.compilerErrors.clear();";
		buffer.write( command );
		buffer.newLine();
		
		command = "fl.outputPanel.clear()"; 
		buffer.write( command );
		buffer.newLine();
				
		//open the fla
		command = "var doc = fl.openDocument( \"file:///" + __file.replace("\\", "/") + "\" );";
		buffer.write( command );
		buffer.newLine();
				
		//test, export or publish the document
		if( __build.equals( FuelAntVariables.TEST ) )
		{
			command = "doc.testMovie();";
			buffer.write( command );
		}
		else if( __build.equals( FuelAntVariables.EXPORT ) )
		{
			command = "doc.exportSWF( \"file:///" + __swf.replace("\\", "/") + "\", true );";
			buffer.write( command );
		}
		else {
			command = "doc.publish();";
			buffer.write( command );
		}
		
		buffer.newLine();
		
		//write out the errors
		command = "fl.compilerErrors.save( \"file:///" + __errorfile + "\", true, true );"; 
		buffer.write( command );
		buffer.newLine();
		
		command = "fl.outputPanel.save( \"file:///" + __outputfile + "\", true, true );"; 
		buffer.write( command );
		buffer.newLine();
		
		// Flash.add copies its closeDocs setting into __close.
		if( __close ) {
			command = "doc.close(false);";
			buffer.write( command );
			buffer.newLine();
		}
		
		//close the file
		buffer.close();
	}
	
	private void runJSFL( ) throws IOException, InterruptedException, BuildException
	{
		String command[] = new String[ 0 ];
		
		if( OSUtils.isWindows() )
		{
			command = new String[] { __flashpath, __jsflfile };
		}
		else
		{
			command = new String[] { "osascript", "-e", "tell app \"" + __flashpath + "\" to open posix file \"" + __jsflfile + "\"" };
		}
		
		//run the file through Flash
		Process result = Runtime.getRuntime().exec( command );
		result.waitFor();
		
		//get the error files
		File outputFile = new File( __outputfile );
		FileUtils.waitForFile( outputFile );
		
		File errorFile = new File( __errorfile );
		FileUtils.waitForFile( errorFile );
		
		StringBuffer output = new StringBuffer();
		InputStream inStream;
		
		//errors
		if( result.exitValue() != 0 )
		{
			inStream = result.getErrorStream();
		}
		else {
			inStream = result.getInputStream();
		}
		
		BufferedReader out = new BufferedReader( new InputStreamReader( inStream ) );
		String line;

		while((line = out.readLine()) != null) {
			output.append(line + "\n");
		}
		String resultoutput = output.toString().trim();
		if( __verbose && resultoutput.length() > 0 ) trace( "Command output " + resultoutput );

		// Both saved files are read only after waitForFile has returned for each of them.
		String errorstr = FileUtils.getContents( errorFile ).trim();
		String outputstr = FileUtils.getContents( outputFile ).trim();
		
		//TRACE WHAT YOU CAN FIND!
		if( __verbose && outputstr.length() > 0 ) trace( outputstr );
		// Any non-blank error text becomes this exception's message, which execute prints before
		// failing the build.
		if( errorstr.length() > 0 )
		{
			throw new BuildException( errorstr );
		}
	}
	
	private void cleanup()
	{
		//the paths are only set once createJSFL has run
		if( __errorfile != null )
		{
			File e = new File( __errorfile );
			while ( e.exists() ) e.delete();
		}
		
		if( __outputfile != null )
		{
			File o = new File( __outputfile );
			while ( o.exists() ) o.delete();
		}
		
		if( __jsflfile != null )
		{
			File j = new File( __jsflfile );
			while ( j.exists() ) j.delete();
		}
	}
	
	public void setFlashPath( String path )
	{
		__flashpath = path;
	}
	
	public void setClose( boolean close )
	{
		__close = close;
	}

	public void setFile( String file )
	{
		__file = file;
	}
	
	public String getFile()
	{
		return __file;
	}
	
	public void setBuild( String build )
	{
		__build = build;
	}
	
	public void setSwf( String swf )
	{
		__swf = swf;
	}
	
	public void trace( String msg )
	{
		System.out.println( msg );
	}
	
	/**
	 * Flash.add passes a boolean here, and it is autoboxed.
	 */
	public void setVerbose( Boolean val )
	{
		__verbose = val;
	}
}
