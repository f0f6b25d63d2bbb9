package com.jalsania.ant;

public class FuelAntVariables 
{
	public static String TEMP_DIR = "fuelanttasks";
	public static String CLOSE_JSFL = "close.jsfl";
	public static String DELETE_ASO_JSFL = "deleteaso.jsfl";
	/**
	 * Flash.execute sets this to the build file's folder with forward slashes, and every temp path
	 * starts from it.
	 */
	public static String BASE_DIR = "";
	
	public static String FLP_JSFL = "project.jsfl";
	public static String FLA_JSFL = "fla.jsfl";
	
	public static String OUTPUT_FILE = "output.txt";
	public static String ERROR_FILE = "errors.txt";
	public static String CONFIG_DIR_FILE = "configdir.txt";
	// how long the tasks wait for Flash to write a file before they give up
	public static int WAIT_SECONDS = 600;
		
	public static String TEST = "test";
	public static String PUBLISH = "publish";
	public static String EXPORT = "export";
}
