/*
 * Album model built from a Graph API album list, plus the fetch of that album's photos.
 * retrivePhotos sends one asynchronous request for ID/photos through the shared FBWrapper client.
 * It turns each entry of the data array into an FBPhoto, records how many were parsed in
 * serverPhotoNumber and hands the list to the listener. The cover link and the request both use
 * whatever access token FBWrapper's client holds at call time.
 */
package com.vallenor.controller.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.vallenor.utility.HandsetInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBAlbum extends FBObject{
	public String cover_photo = "";
	public int count;
	public String picture;
	/**
	 * Number of photos parsed by the last successful retrivePhotos; it stays 0 until then.
	 */
	private int serverPhotoNumber = 0;
	
	
	
	/**
	 * @return the serverPhotoNumber
	 */
	public int getServerPhotoNumber() {
		return serverPhotoNumber;
	}

	/**
	 * @param serverPhotoNumber the serverPhotoNumber to set
	 */
	public void setServerPhotoNumber(int serverPhotoNumber) {
		this.serverPhotoNumber = serverPhotoNumber;
	}

	FBAlbum(){}

	/**
	 * For ID 123 this yields GRAPH_URL + 123/picture?type=thumbnail&access_token= followed by the
	 * current token.
	 */
	public String getAlbumCoverPhotoLink(){
		return FBCONTANTS.GRAPH_URL + this.ID + "/picture?type=thumbnail&access_token="+FBWrapper.sharedWrapper().facebook.getAccessToken();
	}
	
	/**
	 * Runs asynchronously and returns at once. The listener gets the photo list or an error code.
	 * The codes are the HandsetInfo ON_* codes and JSON_EXCEPTION for unparsable JSON.
	 */
	public void retrivePhotos(final IRetriveListener listener){
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner( FBWrapper.sharedWrapper().facebook );
		System.out.println( ">> 3.begin to retrive album:" + this.name + " photos list" );
		Bundle params = new Bundle();
		// One request asks for up to 5000 photos with the fields source and picture; no further
		// page is requested.
		params.putCharSequence( "limit", "5000" );
		params.putCharSequence( "fields", "source,picture" );
		
		// A fresh list for each call, filled and delivered by the callback below.
		final ArrayList<FBObject> photos = new ArrayList<FBObject>(); 
		mAsyncRunner.request( 
			this.ID + "/photos", 
			params ,
			 new AsyncFacebookRunner.RequestListener() {
				@Override
				public void onFacebookError( FacebookError e, Object state ) {
					listener.onError( HandsetInfo.ON_FACEBOOK_ERROR );
				
				}
				
				@Override
				public void onFileNotFoundException( FileNotFoundException e, Object state ) {
					listener.onError( HandsetInfo.ON_FILE_NOT_FOUND_EXCEPTION );
					
				}
				
				@Override
				public void onIOException( IOException e, Object state ) {
					listener.onError( HandsetInfo.ON_IO_EXCEPTION );	
				}
				
				@Override
				public void onMalformedURLException( MalformedURLException e, Object state ) {
					
					listener.onError( HandsetInfo.ON_MALFORMED_URL_EXCEPTION );
				}
				
				// Runs when the runner has the response, so the listener is called from here and
				// not from the code that called retrivePhotos.
				@Override
				public void onComplete( String response, Object state ) {
					try
					{
						
						Log.i( "FBAlbum", "<< 3.end to retrive " + FBAlbum.this.name + " photos list:" + response );
						
						JSONArray arrayPhotos = Util.parseJson(response).getJSONArray("data");
						
						for( int i = 0; i < arrayPhotos.length(); i++ )
						{
							
							JSONObject jsonPhoto = arrayPhotos.getJSONObject(i);
							FBPhoto photo = new FBPhoto();
							// id is required. If it is missing, the exception reaches the outer
							// catch and the whole list fails with JSON_EXCEPTION.
							photo.ID = jsonPhoto.getString("id" );
							
							// A missing source leaves an empty string instead of failing the whole
							// list; the same holds for picture below.
							try{
								photo.source = jsonPhoto.getString("source" );
							
							}catch (JSONException e) {
								Log.i("AAAA", "SOURCE IS NULL");
								e.printStackTrace();
								photo.source = "";
							}
							
							
							try
							{
								photo.picture = jsonPhoto.getString("picture" );
							}
							catch( JSONException e )
							{
								photo.picture = "";
								e.printStackTrace();
							}
							
							Log.i( "FBAlbum", " photo source:" + photo.source );
							photos.add( photo );
						}
						// Set before onComplete so a listener that reads getServerPhotoNumber sees
						// the new count; onComplete always gets fromLocal false here.
						FBAlbum.this.setServerPhotoNumber(photos.size());
						System.out.println( photos.size() + " photos in album:" + FBAlbum.this.name );
						Log.i("FBAlbum",photos.size() + " photos in album:" + FBAlbum.this.name );
						listener.onComplete( photos, false );
						
					}
					catch( JSONException e )
					{
						
						listener.onError( HandsetInfo.JSON_EXCEPTION );
						e.printStackTrace();
						
					}
					catch( FacebookError e )
					{
						
						// A FacebookError thrown while parsing gets the same code as the
						// onFacebookError callback.
						listener.onError( HandsetInfo.ON_FACEBOOK_ERROR );
						e.printStackTrace();
						
					}
					
					
				}

				
			});
	}
	
}
