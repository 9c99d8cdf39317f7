/*
 * Lazily created singleton that appends log lines to a new file in the app's data directory. The
 * constructor creates the file and opens a stream on it. If either step fails, fOut stays null and
 * WriteLog writes nothing. WriteLog writes only while the switch is on, and only for the "debug"
 * or "release" level, each with its own prefix. Other level strings are ignored.
 */
package com.vallenor.utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Log {

	private Log(){

	    // The current-millisecond timestamp gives each instance its own file name, so the delete
	    // below matters only if that name already exists.
	    String sFilePath = "/data/data/com.vallenor.picflick/files/log" + System.currentTimeMillis() + ".txt";

	    file = new File(sFilePath);
	    
	    if(file.exists())
	    {
	    	file.delete();
	    }
	    
	    try
	    {
            file.createNewFile();
	    }
	    catch(IOException ex)
	    {
	    	ex.printStackTrace();
	    }
	    
	    try
	    {
            fOut = new FileOutputStream(file);
	    }
	    catch(FileNotFoundException ex)
	    {
	    	ex.printStackTrace();
	    }

	}
	
	/**
	 * The first call creates the instance and opens its file; later calls return that same
	 * instance.
	 */
	public static Log GetInstance()
	{		
		if ( log == null )
		{
			log = new Log();
		}
		
		return log;
	}
	
	public void SetLogON()
	{
		bLogSwitch = true;
	}
	
	public void SetLogOFF()
	{
		bLogSwitch = false;	
	}

	public void SetLogLevel(String level)
	{
		Level = level;
	}
	
	public void WriteLog(String level, String tag, String message)
	{	
		// Nothing is written when the log file could not be opened.
		if ( bLogSwitch && fOut != null )
		{
			if ( LOG_LEVEL_DEBUG.equals(level) )
			{			
				// write the debug level log
				String temp = "[KODAK PIC FLICK]:[debug level] " + tag +": " + message + "\n";
								
				try {
					fOut.write(temp.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else if ( LOG_LEVEL_RELEASE.equals(level) )
			{	
				// write the release level log
				String temp = "[KODAK PIC FLICK]:[release level] " + tag +": " + message + "\n";

				try {
					fOut.write(temp.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}
	}
	
	public void Close() {
		try {
			if (fOut != null)
				fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void sendToEmail(String ToEmail)	{
	}
	
	private static Log log = null;

	private File file;

	private FileOutputStream fOut = null;

	private String Level = LOG_LEVEL_RELEASE;
	
	/**
	 * Logging is on from creation until SetLogOFF is called.
	 */
	private boolean bLogSwitch = true;

	public static final String LOG_LEVEL_DEBUG = "debug";
	
	public static final String LOG_LEVEL_RELEASE = "release";
}
