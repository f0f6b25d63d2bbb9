/*
 * Builds a fresh Subversion repository and working copy before each test and commits twice, so the
 * working copy sits at revision 2. It then runs Ant on a build file that declares the buildnumber
 * task and reads back the revision stamped into src/BuildNumber.as. Every external command goes
 * through run, which fails the test with the command's combined output when its exit code is not
 * zero.
 */
package com.jalsania.ant.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs <buildnumber> through Ant in a child JVM started inside a Subversion working copy,
 * since svnversion reads the folder the process runs in.
 */
public class BuildNumberCommandTest
{
	@Rule
	public TemporaryFolder __temp = new TemporaryFolder();
	
	private File __wc;
	
	private void run( File dir, String... command ) throws Exception
	{
		// Every command overwrites the same log.txt, so a failing assertion shows only the last
		// command's output.
		File log = new File( __temp.getRoot(), "log.txt" );
		Process p = new ProcessBuilder( command ).directory( dir ).redirectErrorStream( true ).redirectOutput( log ).start();
		int exit = p.waitFor();
		assertEquals( new String( Files.readAllBytes( log.toPath() ) ), 0, exit );
	}
	
	private void write( String name, String text ) throws Exception
	{
		Files.write( new File( __wc, name ).toPath(), text.getBytes() );
	}
	
	@Before
	public void createWorkingCopy() throws Exception
	{
		File root = __temp.getRoot();
		__wc = new File( root, "wc" );
		run( root, "svnadmin", "create", "repo" );
		run( root, "svn", "checkout", "-q", "file://" + root.getAbsolutePath() + "/repo", "wc" );
		new File( __wc, "src" ).mkdir();
		write( "src/BuildNumber.as", "public static const BUILD_NUMBER : String = \"\";\n" );
		run( __wc, "svn", "add", "-q", "src" );
		run( __wc, "svn", "commit", "-q", "-m", "one" );
		write( "src/Other.as", "" );
		run( __wc, "svn", "add", "-q", "src/Other.as" );
		run( __wc, "svn", "commit", "-q", "-m", "two" );
		// Brings the whole working copy to r2, so svnversion reports the single revision 2 rather
		// than a range.
		run( __wc, "svn", "update", "-q" );
		// The build file lives in the working copy root, and the task's path src is taken relative
		// to it.
		write( "build.xml", "<project default=\"stamp\">"
			+ "<taskdef name=\"buildnumber\" classname=\"com.jalsania.ant.tasks.BuildNumberCommand\"/>"
			+ "<target name=\"stamp\"><buildnumber path=\"src\"/></target></project>" );
	}
	
	private String stamp() throws Exception
	{
		// Runs Ant's Main class in a new JVM with this test's class path and the working copy as
		// its current folder, so Ant finds build.xml there.
		run( __wc, System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ), "org.apache.tools.ant.Main" );
		return new String( Files.readAllBytes( new File( __wc, "src/BuildNumber.as" ).toPath() ) );
	}
	
	@Test
	public void writesTheWorkingCopyRevision() throws Exception
	{
		assertTrue( stamp().contains( "BUILD_NUMBER : String = \"2\";" ) );
	}
	
	@Test
	public void keepsTheLargerNumberOfARange() throws Exception
	{
		// src at r1 under a root at r2: svnversion prints 1:2
		run( __wc, "svn", "update", "-q", "-r1", "src" );
		// Of the range 1:2 the larger number, 2, is expected.
		assertTrue( stamp().contains( "BUILD_NUMBER : String = \"2\";" ) );
	}
}
