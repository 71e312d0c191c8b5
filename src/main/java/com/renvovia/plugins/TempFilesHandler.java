/*
 * Wipes the app's local data when the installed version changes. A marker file in the cache
 * directory holds the last version name seen. When that marker is missing or different, everything
 * in the app's data directory except lib is deleted, and the current version is written back.
 */
package com.renvovia.plugins;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TempFilesHandler {

	EditText etContent;
	private final String TEMP_FILE_NAME = "temp_file.txt";
	File tempFile;
	public final String ACTION_GET_VERSION_NUMBER = "getVersionNumber";
	private BufferedReader bReader;

	/**
	 * Returns true when the marker matches or does not exist yet; on a first run the folder on
	 * external storage is cleared too. Returns false only when an existing marker holds a
	 * different version. If the version lookup fails, "0.0" is compared instead. The file's lines
	 * are joined with no separator before the comparison.
	 */
	public Boolean tempFile_WriteRead(Context context)
	{
		PackageManager	manager	=	context.getPackageManager();
		PackageInfo info;
		String	appVersionString	=	"0.0";
		try	{
			info	=	manager.getPackageInfo(context.getPackageName(), 0	);
			appVersionString	=	info.versionName;
		} catch (PackageManager.NameNotFoundException e1) { e1.printStackTrace(); }
		File cDir	=	context.getCacheDir();
		tempFile =	new File(cDir.getPath()+ "/" +	TEMP_FILE_NAME);
		if (!tempFile.exists())
		{
			clearApplicationData(context,appVersionString);
			deleteExtranalDirectoryData();
			return true;
		} else
		{
			final	StringBuilder text = new StringBuilder();
			String strLine	=	"";
			try (FileReader	fReader	=	new FileReader(tempFile	)) {
				bReader	=	new BufferedReader(fReader	);
				while ((strLine	= bReader.readLine())!= null)	{ text.append(strLine	); }
			}catch (FileNotFoundException e) {	e.printStackTrace();		} catch (IOException e)	{
				e.printStackTrace();
			}
			if(	!appVersionString.equals(text.toString()))	{ clearApplicationData(context,appVersionString); return false;
			}
		}
		return true;
	}

	/**
	 * Writes through the tempFile field, so tempFile_WriteRead must set it first. The cache
	 * directory is recreated here because clearApplicationData deletes it along with the rest of
	 * the data directory.
	 */
	public boolean writeTempFile(String appVersion,Context context)
	{
		File cache = context.getCacheDir();
		if(!cache.exists()) {
			cache.mkdir();
		}
		try
		{
			FileWriter	writer	=	new FileWriter(tempFile);
			writer.write(appVersion);
			writer.close();
			return true;
		} catch (IOException e) { e.printStackTrace(); }
		return false;
	}
	/**
	 * Deletes depth-first and stops at the first child that cannot be deleted, returning false.
	 * Any exception, such as one from a null dir, also returns false.
	 */
	public static boolean deleteDir(File	dir) {
		boolean removed=false;
		try	{
			if (dir!=null	&&	dir.isDirectory())	{
				String[]	children	=	dir.list();
				for	(int i = 0;	i	<	children.length;	i++)	{
					boolean success	=	deleteDir(new	File(dir,	children[i]	));
					if	(!success){return	removed;	}
				}
			}														
			removed=dir.delete();
		}catch (Exception	e)	{	}
		return removed;
	}
	public	void clearApplicationData(Context	context,String	appVersionString)	{
		File cache	=	context.getCacheDir();
		File appDir =	new	File(cache.getParent()	);
		if	(appDir.exists())	{
			String[]	children	=	appDir.list();
			for	(String	s	:	children)	{
				// Only the lib entry is kept; all other top-level entries, the cache directory
				// included, are removed.
				if(!s.equals("lib")) { deleteDir(new File(appDir, s	));}
			}
		}
		writeTempFile(appVersionString,context);
	}
	public	void	deleteExtranalDirectoryData()
	{
		try	{
			File dir	=	new	File(Environment.getExternalStorageDirectory()+	"/.ExampleVendor");
			if	(dir.isDirectory())	{
				String[]	children	=	dir.list();
				for	(String	s	:	children)	{
					deleteDir(new File(dir, s	));}
			}
		}catch (Exception	e)	{		e.printStackTrace();}
	}

}
