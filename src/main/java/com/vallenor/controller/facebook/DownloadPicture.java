/*
 * Downloads an image over HTTP GET, writes the body to a temporary file, decodes that file into a
 * Bitmap and deletes the file. downloadImageFromURL runs the three private steps in order:
 * getHttpEntity fetches the response entity, getImageBytesStream copies it to disk and returns the
 * path, and convertToBitmap decodes that path. Network and file errors reach the caller as
 * IOException.
 */
package com.vallenor.controller.facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.vallenor.media.BitmapManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadPicture
{

	public Bitmap downloadImageFromURL( String imageURL ) throws IOException
	{
		
		HttpEntity imageHttpEntity = getHttpEntity( imageURL );
		
		String filePath = getImageBytesStream( imageHttpEntity );

		Bitmap bitMap = convertToBitmap( filePath );
		
		
		// The decoded Bitmap lives in memory, so the temporary file can go once decoding returns;
		// BitmapFactory.decodeFile yields null for data it cannot decode, and that null is what
		// the method returns.
		File fileImage = new File( filePath );
		if( fileImage.exists() )
		{
			fileImage.delete();
			
		}
		return bitMap;
		
	}
	
	private Bitmap convertToBitmap( String filePath )
	{
		
		return BitmapFactory.decodeFile( filePath );
		
	}
	
	private HttpEntity getHttpEntity( String url ) throws IOException
	{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGetRequest = new HttpGet( url );
		
		HttpResponse httpResponse = httpClient.execute( httpGetRequest );
		
		int iReponseCode = httpResponse.getStatusLine().getStatusCode();
		// A non-200 status is only logged; the entity is still returned and its body is still
		// read.
		if( HttpStatus.SC_OK != iReponseCode ){
			
			Log.e( "DownloadPicture", "Request URL failed, error code =" + iReponseCode );
		}
		
		HttpEntity entity = httpResponse.getEntity();
		
		if( null == entity )
		{
			Log.e( "DownloadPicture", "HttpEntity is null" );
		}
		
		return entity;
		
	}
	
	/**
	 * 获取感受到网络流中的数据 处理网络流
	 */
	private String getImageBytesStream( HttpEntity httpEntity ) throws IOException
	{
		
		Log.i( "aaa", "getImageBytesStream" );
		InputStream inputStream = null;
		BitmapManager.createDir();
		
		// The name is the current time in milliseconds followed by thumb.jpg, so a time of 1234
		// gives .../tmp/1234thumb.jpg.
		String fileName = "/mnt/sdcard/kodakTmp/tmp/" + (new Date().getTime()) + "thumb.jpg";
		File file = new File(fileName );
		
		// Opened before the try, so a failure to create the file throws without reaching the
		// cleanup in finally.
		FileOutputStream fout = new FileOutputStream( file );
		boolean complete = false;
		
		try
		{
			inputStream = httpEntity.getContent();
			
			byte buffer[] = new byte[1024];
			int length = 0;
			length = inputStream.read( buffer );
			
			while ( -1 != length )
			{
				
				fout.write( buffer, 0, length );
				
				length = inputStream.read( buffer );
				
			}
			
			complete = true;
			return fileName;
			
		}
		finally
		{
			
			if( fout != null )
			{
				
				fout.close();
				
			}
			
			if( inputStream != null )
			{
				
				inputStream.close();
				
			}
			
			// A read that failed part way leaves no temporary file behind.
			if( !complete )
			{
				file.delete();
			}
			
		}
		
	}
}
