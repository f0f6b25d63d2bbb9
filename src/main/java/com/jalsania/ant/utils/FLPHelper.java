/*
 * Reads a project XML file and turns each child entry with filetype "fla" into an Fla task,
 * recursing into entries with filetype "flp". Each path is resolved against the folder of the
 * project file. In TEST mode, the fla marked def_file is built as TEST and placed last. Every
 * other fla is built as PUBLISH.
 */
package com.jalsania.ant.utils;

import com.jalsania.ant.FuelAntVariables;
import com.jalsania.ant.tasks.Fla;
import com.jalsania.ant.tasks.Flp;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import nanoxml.XMLElement;

public class FLPHelper {
	
	
	public static Vector<Fla> getFLPFiles(Flp flp) throws IOException
	{
		return getFLPFiles(flp, false);
	}
	
	/**
	 * Copies build, flash path and verbose onto a new Flp for the nested file, and forces
	 * publish-only mode, so nested projects never supply the test entry.
	 */
	public static Vector<Fla> getFLPFiles(Flp flp, String newflppath) throws IOException
	{
		Flp f = new Flp();
		f.setBuild(flp.getBuild());
		f.setFlashPath(flp.getFlashPath());
		f.setVerbose(flp.getVerbose());
		f.setFile(newflppath);
		return getFLPFiles(f, true);
	}
	
	public static Vector<Fla> getFLPFiles(Flp flp, Boolean justpublish) throws IOException
	{
		Vector<Fla> files = new Vector<Fla>();
		
		File aFile = new File(flp.getFile()); 	
		
		String xmlstr =  FileUtils.getContents(aFile);
		
		String basepath = aFile.getParentFile().getAbsolutePath();
		// Backslashes become forward slashes before relative child paths are joined.
		basepath = basepath.replace("\\", "/");
		
		XMLElement xml = new XMLElement();
		xml.parseString(xmlstr);
		
		Vector<XMLElement> children = xml.getChildren();
		
		Fla defaultfla = null;
		
		for(int i = 0; i < children.size(); i++)
		{
			XMLElement child = children.get(i);
			
			String path = child.getProperty("path");
			String def_file = child.getProperty("def_file");
			String filetype = child.getProperty("filetype");
			
			String newpath = FileUtils.createAbsolutePathFromRelative(basepath, path);
			Boolean isdefault = false;
			
			if("fla".equals(filetype))
			{
			
				Fla f = new Fla();
				f.setFile(newpath);
				f.setFlashPath(flp.getFlashPath());
				f.setClose(true);
				f.setVerbose(flp.getVerbose());
				
				if(justpublish)
				{
					f.setBuild(FuelAntVariables.PUBLISH);
				}
				else if(def_file != null && def_file.equals("true") && flp.getBuild().equals(FuelAntVariables.TEST))
				{
					f.setBuild(FuelAntVariables.TEST);
					// If several entries are marked, only the last one seen survives.
					defaultfla = f;
					isdefault=true;
				}
				else
				{
					f.setBuild(FuelAntVariables.PUBLISH);
				}
				
				if(!isdefault)
					files.add(f);	
				
			}
			else if("flp".equals(filetype))
			{
				Vector<Fla> flpfiles = getFLPFiles(flp, newpath);
				files.addAll(flpfiles);
			}
			
		}
		

		
		// Added after the loop so the test entry ends up last in the list.
		if(defaultfla != null)
			files.add(defaultfla);
		
		return files;
	}
	
}
