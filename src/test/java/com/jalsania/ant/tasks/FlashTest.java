/*
 * Drives the flash, fla and flp tasks through an in-process Ant project, built from a generated
 * build file in a temporary folder. Each test checks what the tasks printed and the log named by
 * FLASH_LOG, which records the script commands sent to Flash. clearLog empties that log before
 * each test, so built() sees only the current test's documents. ant captures System.out into
 * __output, and antFails expects a BuildException carrying a given text. Some tests also change
 * the static FuelAntVariables.WAIT_SECONDS, which the tasks read, or use the folder named by
 * FLASH_CONFIG_DIR.
 */
package com.jalsania.ant.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jalsania.ant.FuelAntVariables;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs <flash> build files through Ant, with the Flash stand-in of stubs/ on PATH (see pom.xml).
 */
public class FlashTest
{
	@Rule
	public TemporaryFolder __temp = new TemporaryFolder();
	
	// the tasks wait on the files Flash writes
	@Rule
	public Timeout __timeout = Timeout.seconds( 60 );
	
	private File __dir;
	/**
	 * Read when each test object is made; if FLASH_LOG is unset, new File throws a
	 * NullPointerException and every test fails at construction.
	 */
	private File __log = new File( System.getenv( "FLASH_LOG" ) );
	private String __output;
	
	@Before
	public void clearLog() throws Exception
	{
		__dir = __temp.getRoot();
		// Truncates the shared log to zero bytes so built() parses only what this test sends.
		Files.write( __log.toPath(), new byte[ 0 ] );
	}
	
	private File file( String name, String text ) throws Exception
	{
		File f = new File( __dir, name );
		// Creates parent folders so names such as proj/one.fla or set/a.fla can be written.
		f.getParentFile().mkdirs();
		Files.write( f.toPath(), text.getBytes() );
		return f;
	}
	
	private String path( String name )
	{
		return new File( __dir, name ).getAbsolutePath();
	}
	
	/**
	 * Runs target go of a build file holding body, keeping what the tasks print in __output.
	 */
	private void ant( String body ) throws Exception
	{
		// The three task names are declared, and body is wrapped in the target go that the build
		// runs.
		File buildfile = file( "build.xml", "<project default=\"go\">"
			+ "<taskdef name=\"flash\" classname=\"com.jalsania.ant.tasks.Flash\"/>"
			+ "<taskdef name=\"fla\" classname=\"com.jalsania.ant.tasks.Fla\"/>"
			+ "<taskdef name=\"flp\" classname=\"com.jalsania.ant.tasks.Flp\"/>"
			+ "<target name=\"go\">" + body + "</target></project>" );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The tasks print to System.out, so it is swapped for a buffer; the finally block restores
		// it and keeps the text even when the build throws, so callers of antFails can still
		// inspect __output.
		System.setOut( new PrintStream( out, true ) );
		try
		{
			Project project = new Project();
			project.init();
			ProjectHelper.configureProject( project, buildfile );
			project.executeTarget( "go" );
		}
		finally
		{
			System.setOut( stdout );
			__output = out.toString();
		}
	}
	
	private void antFails( String body, String message ) throws Exception
	{
		try
		{
			ant( body );
			fail( "the build should fail: " + body );
		}
		catch( BuildException e )
		{
			// Passes only when the message contains the given text; any other exception type
			// escapes and errors the test.
			assertTrue( e.getMessage(), e.getMessage().contains( message ) );
		}
	}
	
	/**
	 * Each document Flash opened, with what was done to it, in order.
	 */
	private List<String> built() throws Exception
	{
		List<String> docs = new ArrayList<String>();
		Matcher m = Pattern.compile( "openDocument\\( \"file:///.*/(\\w+\\.fla)\" \\);\\s*doc\\.(\\w+)" ).matcher( new String( Files.readAllBytes( __log.toPath() ) ) );
		while( m.find() ) docs.add( m.group( 1 ) + " " + m.group( 2 ) );
		return docs;
	}
	
	private boolean exists( String name )
	{
		return new File( __dir, name ).exists();
	}
	
	@Test
	public void publishTestAndExportLeaveTheirSwf() throws Exception
	{
		file( "a.fla", "a" );
		file( "b.fla", "b" );
		file( "c.fla", "c" );
		file( "out.swf", "" );
		// Covers all three build kinds: the default publish, test, and export into the existing
		// out.swf.
		ant( "<flash verbose=\"true\"><fla file=\"" + path( "a.fla" ) + "\"/>"
			+ "<fla file=\"" + path( "b.fla" ) + "\" build=\"test\"/>"
			+ "<fla file=\"" + path( "c.fla" ) + "\" build=\"export\" swf=\"" + path( "out.swf" ) + "\"/></flash>" );
		assertEquals( Arrays.asList( "a.fla publish", "b.fla testMovie", "c.fla exportSWF" ), built() );
		assertTrue( exists( "a.swf" ) && exists( "b.swf" ) );
		// The export must overwrite the empty out.swf with c.fla's text "c".
		assertEquals( "c", new String( Files.readAllBytes( new File( __dir, "out.swf" ).toPath() ) ) );
		// verbose prints Flash's output panel
		assertTrue( __output, __output.contains( "Exported " + path( "c.fla" ) ) );
		// No fuelanttasks folder may be left in the test folder after the build.
		assertFalse( exists( "fuelanttasks" ) );
	}
	
	@Test
	public void mistakesInADocumentFailTheBuild() throws Exception
	{
		file( "a.fla", "a" );
		// Each pair holds a broken fla element and the text the tasks must print for it, while the
		// BuildException itself only needs to contain "Fla Errors during ".
		String[][] cases = {
			{ "<fla file=\"" + path( "missing.fla" ) + "\"/>", "The Fla " + path( "missing.fla" ) + " doesn't exist" },
			{ "<fla file=\"" + path( "a.fla" ) + "\" build=\"debug\"/>", "build variable not set to any of the valid values" },
			{ "<fla file=\"" + path( "a.fla" ) + "\" build=\"export\"/>", "The swf property has not been set" },
			{ "<fla file=\"" + path( "a.fla" ) + "\" build=\"export\" swf=\"" + path( "none.swf" ) + "\"/>", "The SWF " + path( "none.swf" ) + " doesn't exist" },
		};
		for( String[] c : cases )
		{
			antFails( "<flash>" + c[ 0 ] + "</flash>", "Fla Errors during " );
			assertTrue( __output, __output.contains( c[ 1 ] ) );
		}
		// None of the broken documents may reach Flash.
		assertTrue( built().isEmpty() );
	}
	
	@Test
	public void aScriptThatStopsEarlyFailsTheBuildInsteadOfHanging() throws Exception
	{
		file( "a.fla", "a" );
		new File( __dir, "bin" ).mkdir();
		// WAIT_SECONDS is a shared static, so it is lowered to 1 for a fast timeout and restored
		// in finally for the tests after this one.
		int wait = FuelAntVariables.WAIT_SECONDS;
		FuelAntVariables.WAIT_SECONDS = 1;
		try
		{
			// Flash can't export into a folder, so the script stops before it saves its panels
			antFails( "<flash><fla file=\"" + path( "a.fla" ) + "\" build=\"export\" swf=\"" + path( "bin" ) + "\"/></flash>", "Fla Errors during " );
			// This text is the IOException message thrown by FileUtils.waitForFile when the file
			// never appears.
			assertTrue( __output, __output.contains( "Flash did not write " ) );
		}
		finally
		{
			FuelAntVariables.WAIT_SECONDS = wait;
		}
	}
	
	@Test
	public void compilerErrorsFailTheBuildAndStopLaterTasks() throws Exception
	{
		file( "empty.fla", "" );
		file( "a.fla", "a" );
		// empty.fla comes first, and its error must stop the build before a.fla is published.
		antFails( "<flash><fla file=\"" + path( "empty.fla" ) + "\"/><fla file=\"" + path( "a.fla" ) + "\"/></flash>", "Fla Errors during " + path( "empty.fla" ) );
		assertTrue( __output, __output.contains( "the document is empty" ) );
		// a.swf must not exist, which shows that the second fla never ran.
		assertFalse( exists( "a.swf" ) );
	}
	
	@Test
	public void projectBuildsItsDefaultDocumentLastAsTest() throws Exception
	{
		file( "proj/one.fla", "1" );
		file( "proj/two.fla", "2" );
		file( "lib/three.fla", "3" );
		// main.flp names one.fla as its default and includes lib.flp, whose default is three.fla.
		file( "proj/main.flp", "<flash_project name=\"main\">"
			+ "<project_file path=\"one.fla\" filetype=\"fla\" def_file=\"true\"/>"
			+ "<project_file path=\"two.fla\" filetype=\"fla\"/>"
			+ "<project_file path=\"../lib/lib.flp\" filetype=\"flp\"/></flash_project>" );
		file( "lib/lib.flp", "<flash_project name=\"lib\"><project_file path=\"three.fla\" filetype=\"fla\" def_file=\"true\"/></flash_project>" );
		ant( "<flash><flp file=\"" + path( "proj/main.flp" ) + "\" build=\"test\"/></flash>" );
		// Non-default two.fla publishes first, then the nested project's three.fla publishes even
		// though it is lib's default, and main's default one.fla comes last, built as test.
		assertEquals( Arrays.asList( "two.fla publish", "three.fla publish", "one.fla testMovie" ), built() );
	}
	
	@Test
	public void flpOnItsOwnFails() throws Exception
	{
		// An flp used outside a flash element runs on its own and must fail with this message.
		antFails( "<flp file=\"" + path( "main.flp" ) + "\"/>", "Flp class should never execute" );
	}
	
	@Test
	public void filesetPublishesItsDocumentsAndProjects() throws Exception
	{
		file( "set/a.fla", "a" );
		file( "set/c.txt", "c" );
		file( "x.fla", "x" );
		file( "set/b.flp", "<flash_project name=\"b\"><project_file path=\"../x.fla\" filetype=\"fla\" def_file=\"true\"/></flash_project>" );
		ant( "<flash><fileset dir=\"" + path( "set" ) + "\"/></flash>" );
		List<String> docs = built();
		// From a.fla, c.txt and b.flp exactly two builds are expected: a.fla directly and x.fla
		// through b.flp, with c.txt ignored.
		assertEquals( 2, docs.size() );
		assertTrue( docs.contains( "a.fla publish" ) && docs.contains( "x.fla publish" ) );
	}
	
	@Test
	public void deleteasoDeletesTheAsoCache() throws Exception
	{
		// Builds the aso cache folder under FLASH_CONFIG_DIR with one file, which deleteaso must
		// remove entirely even when no fla is given.
		File aso = new File( System.getenv( "FLASH_CONFIG_DIR" ), "Classes/aso" );
		aso.mkdirs();
		Files.write( new File( aso, "a.aso" ).toPath(), new byte[ 0 ] );
		ant( "<flash deleteaso=\"true\"/>" );
		assertFalse( aso.exists() );
	}
	
	@Test
	public void closedocsAndQuitReachFlashAfterAFailedBuild() throws Exception
	{
		file( "empty.fla", "" );
		antFails( "<flash closedocs=\"true\" quit=\"true\"><fla file=\"" + path( "empty.fla" ) + "\"/></flash>", "Fla Errors during " );
		String log = new String( Files.readAllBytes( __log.toPath() ) );
		// Even after the failed build, the log must contain the close call and end with the quit
		// call.
		assertTrue( log, log.contains( "doc.close(false);" ) && log.endsWith( "fl.quit( false );\n" ) );
		assertFalse( exists( "fuelanttasks" ) );
	}
}
