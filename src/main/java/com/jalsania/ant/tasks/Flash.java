/*
 * Ant task that drives Flash over a list of Fla and Flp tasks. execute stores the build file's
 * folder in the shared BASE_DIR and creates the temp folder there. It can also delete ASO files,
 * then turns nested filesets into publish tasks and runs every task in order. Flp entries are
 * expanded into Fla tasks through FLPHelper. finish then quits Flash if asked and deletes the temp
 * folder, both after success and after the first failure. add copies the Flash path, close and
 * verbose settings in effect at that moment into each child task.
 */
package com.jalsania.ant.tasks;

import com.jalsania.ant.FuelAntVariables;
import com.jalsania.ant.jsfl.CloseFlash;
import com.jalsania.ant.jsfl.DeleteASOFiles;
import com.jalsania.ant.utils.AntUtils;
import com.jalsania.ant.utils.FLPHelper;
import com.jalsania.ant.utils.FileUtils;
import com.jalsania.ant.utils.OSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * The Flashant Main Class
 */
public class Flash extends Task 
{
	/**
	 * An empty value makes getFlashPath choose a default from __version and the OS, then store it
	 * here.
	 */
	private String __path = "";
	private boolean __quit = false;
	private boolean __verbose = false;
	/**
	 * getFlashPath recognises only CS3 and CS4. Any other value leaves the path empty unless path
	 * is set.
	 */
	private String __version = "CS3";
	private boolean __closeDocs = false;
	private boolean __deleteaso = false;
	/**
	 * Nested tasks are added before execute runs, so tasks found by processFileset come after
	 * them.
	 */
	private List<Task> __tasks = new ArrayList<Task>();

	Vector<FileSet> filesets = new Vector<FileSet>();
	
	public void execute() throws BuildException
	{
		// BASE_DIR is static and read by Fla, CloseFlash and DeleteASOFiles, so it must be set
		// before any of them run. Backslashes become slashes so that the JSFL file URIs built from
		// it are valid.
		FuelAntVariables.BASE_DIR = AntUtils.getFolderLocation( getLocation() ).replace("\\", "/");
				
		createDirectory();
		
		//deleting aso files?
		if( __deleteaso )
		{
			// This runs before any compile step. Its failures are only printed and do not stop the
			// build.
			DeleteASOFiles d = new DeleteASOFiles();
			d.deleteasofiles( getFlashPath() );
		}

		//get the files in the filesets
		processFileset();

		for( Task t : __tasks ) 
		{
			try {		
				if( t instanceof Flp )
				{
					// Flp.execute always throws, so each Flp is replaced by the Fla tasks
					// FLPHelper returns, which run in list order.
					Vector<Fla> flpfiles = FLPHelper.getFLPFiles(((Flp) t));
					
					for( int i = 0; i < flpfiles.size(); i++ )
					{
						Fla fla = flpfiles.get( i );
						fla.execute();
					}
					// This skips t.execute, which would otherwise throw for the Flp.
					continue;
				}
				t.execute();
			}
			catch( Exception e ) 
			{
				// The first failure stops the loop and skips the remaining tasks. Flash is still
				// quit and the temp folder removed, and the message is rethrown as a new
				// BuildException.
				finish();
				throw new BuildException( e.getMessage() );
			}
		}
		
		finish();
	}
	
	private void finish()
	{
		//quit Flash?
		if( __quit ) 
		{
			CloseFlash cf = new CloseFlash();
			cf.close( getFlashPath() );
		}
		
		// This runs after CloseFlash so its script file in the temp folder is deleted too.
		cleanup();
	}
	
	private void processFileset()
	{		
		//cycle through all the files in the fileset
		for( FileSet fileset : filesets )
		{
			DirectoryScanner ds = fileset.getDirectoryScanner( getProject() );
			File dir = ds.getBasedir();
			
			for ( String filename : ds.getIncludedFiles() )
			{
			  File file = new File( dir, filename );
			  String ext = FileUtils.getFileExtension( file );
			  // Only fla and flp files become tasks, and always with the publish build. Other
			  // extensions are ignored.
			  if( ext.equals( "fla" ) )
			  {
				  Fla fla = new Fla();
				  fla.setFile( file.getAbsolutePath() );
				  fla.setBuild( FuelAntVariables.PUBLISH );
				  add( fla );
			  }
			  else if( ext.equals( "flp" ) )
			  {
				  Flp flp = new Flp();
				  flp.setFile( file.getAbsolutePath() );
				  flp.setBuild( FuelAntVariables.PUBLISH );
				  add( flp );
			  }
			}
		}
	}
	
	/**
	 * This creates the temp directory in the same place as the ant script
	 */
	
	private void createDirectory( )
	{
		File dir = new File( FuelAntVariables.BASE_DIR + FuelAntVariables.TEMP_DIR );
		
		// mkdir returns false if the folder already exists, and that result is ignored, so an
		// existing folder is reused.
		try { dir.mkdir(); }
		catch( SecurityException e ) { trace ( e.getMessage() ); }
	}

	
	/**
	 * This deletes the temp directory that was created during the entire process
	 */
	
	private void cleanup()
	{
		File dir = new File( FuelAntVariables.BASE_DIR + FuelAntVariables.TEMP_DIR );
		// Deletes the whole folder, including any files the task steps did not remove.
		boolean success = FileUtils.deleteDirRecursive( dir ); 
		if( !success ) trace( "couldn't delete temp folder" );
	}
	
	
	
	public void add( Fla task )
	{
		task.setFlashPath( getFlashPath() );
		task.setClose( __closeDocs );
		task.setVerbose( __verbose );
		__tasks.add( task );
	}
	
	/**
	 * Unlike the Fla overload, this passes no close setting to the Flp.
	 */
	public void add( Flp task )
	{
		task.setFlashPath( getFlashPath() );
		task.setVerbose( __verbose );
		__tasks.add( task );
	}
	
	public void setPath( String path )
	{
		__path = path;
	}
	
	public void setQuit( boolean quit )
	{
		__quit = quit;
	}
	
	public void setVerbose( boolean verbose )
	{
		__verbose = verbose;
	}
	
	public void setCloseDocs( boolean closedocs )
	{
		__closeDocs = closedocs;
	}
	
	public void setVersion( String version )
	{
		__version = version;
	}
	
	public void setDeleteaso( boolean deleteaso )
	{
		__deleteaso = deleteaso;
	}
	
	public String getFlashPath()
	{
		// The path is resolved only once and then kept in __path. For example, version CS4 on
		// Windows gives the CS4 Flash.exe path. On an OS that is neither Windows nor Mac, it
		// returns an empty string.
		if( __path.length() == 0 )
		{	
			if( __version.equals( "CS3" ) )
			{
				if( OSUtils.isWindows() )
				{
					__path = "C:\\Program Files\\Adobe\\Adobe Flash CS3\\Flash.exe";	
				}
				else if( OSUtils.isMac() )
				{
					__path = "Adobe Flash CS3";
				}
			}
			else if ( __version.equals( "CS4" ) )
			{
				if( OSUtils.isWindows() )
				{
					__path = "C:\\Program Files\\Adobe\\Adobe Flash CS4\\Flash.exe";	
				}
				else if( OSUtils.isMac() )
				{
					__path = "Adobe Flash CS4";
				}
			}
		}
		
		return __path;
	}
	
	/**
	 * addFileSet( FileSet fileSet ) is called for each &lt;fileset&gt; element nested in this task
	 */
	public void addFileSet(FileSet fileset)
	{
		if (!filesets.contains(fileset)) {
			filesets.add(fileset);
		}
	}
	
	public void trace( String msg )
	{
		System.out.println( msg );
	}
}
