/*
 * Holds the file, build mode, Flash path and verbose setting of an FLP element. It never builds
 * anything itself: execute always throws, so Flash hands each instance to FLPHelper.getFLPFiles
 * instead of running it.
 */
package com.jalsania.ant.tasks;

import com.jalsania.ant.FuelAntVariables;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * The Flp Task Class
 */
public class Flp extends Task 
{
	private String __file;
	/**
	 * Defaults to publish. Flash.processFileset also sets publish explicitly.
	 */
	private String __build = FuelAntVariables.PUBLISH;
	private String __flashpath;
	
	private boolean __verbose = false;
	
	public void execute() throws BuildException
	{
		throw new BuildException("Flp class should never execute");
	}

	
	/**
	 * Flash.add fills this in from its resolved Flash path.
	 */
	public void setFlashPath( String path )
	{
		__flashpath = path;
	}
	
	public String getFlashPath()
	{
		return __flashpath;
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
	
	public String getBuild()
	{
		return __build;
	}
	
	public void setVerbose( boolean val )
	{	
		__verbose = val;	
	}

	public boolean getVerbose()
	{
		return __verbose;
	}
	
	public void trace( String msg )
	{
		System.out.println( msg );
	}
}
