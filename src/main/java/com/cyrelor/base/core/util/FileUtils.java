/*
 * Two file helpers: a buffered byte copy that closes both streams on every path, and a depth-first
 * delete that empties a directory before removing it and treats an already missing file as
 * deleted.
 */
package com.cyrelor.base.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. Failures are reported as IOException.
 */
public class FileUtils
{
	/**
	 * Copies the source file's bytes to the target file, replacing its content.
	 */
	public static void copyFile(File source, File target) throws IOException
	{
		InputStream in = new FileInputStream(source);
		
		try
		{
			// If opening the target throws, the outer finally still closes the input stream.
			OutputStream out = new FileOutputStream(target);
			
			try
			{
				byte[] buffer = new byte[8192];
				int count;
				
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}
	
	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static void delete(File file) throws IOException
	{
		deleteRecursive(file);
	}
	
	/**
	 * Deletes the file, and first the content of a directory. A file that does not exist is
	 * already deleted; throws when anything stays.
	 */
	public static void deleteRecursive(File file) throws IOException
	{
		// A non-empty directory cannot be deleted, so its children go first, the deepest ones
		// first through the recursion.
		if (file.isDirectory())
		{
			File[] children = file.listFiles();
			
			if (children != null)
			{
				for (File child : children)
				{
					deleteRecursive(child);
				}
			}
		}
		
		// A false delete counts as failure only if the file is still there, so a missing file
		// passes.
		if (!file.delete() && file.exists())
		{
			throw new IOException("failed to delete " + file);
		}
	}
}
