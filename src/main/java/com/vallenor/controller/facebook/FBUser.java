/*
 * User model for the owner and each friend, plus the fetch of that user's albums. retriveAlbumList
 * sends one asynchronous request for ID/albums through the shared FBWrapper client. It builds an
 * FBAlbum for each entry of the data array and passes the sorted list to the listener with
 * fromLocal false.
 */
package com.vallenor.controller.facebook;

import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.vallenor.utility.HandsetInfo;
import com.vallenor.utility.NameComparator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBUser extends FBObject{
	public String picture;
	
	FBUser(){}
	/**
	 * Unlike the photo and album links, this one carries no access token; ID 42 gives GRAPH_URL +
	 * 42/picture?type=normal.
	 */
	public String getProfilePictureLink(){
		return FBCONTANTS.GRAPH_URL+this.ID + "/picture?type=normal";
	}
	

	/**
	 * Runs asynchronously. Albums are sorted with NameComparator before they reach the listener.
	 * Error codes match FBAlbum.retrivePhotos.
	 */
	public void retriveAlbumList(final IRetriveListener listener){
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner( FBWrapper.sharedWrapper().facebook );
		System.out.println( ">> 2.begin to retrive user:" + this.name + " albums list" );
		Bundle params = new Bundle();
		params.putCharSequence( "limit", "5000" );
		// Up to 5000 albums in one request, with only the fields the loop below reads.
		params.putCharSequence( "fields", "id,name,count,cover_photo" );
		
		
		final ArrayList<FBObject> albums = new ArrayList<FBObject>(); 
		mAsyncRunner.request( 
			this.ID + "/albums", 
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
				
				@Override
				public void onComplete( String response, Object state ) {
					try
					{
						
						JSONArray arrayAlbums = Util.parseJson(response).getJSONArray("data");
						
						for( int i = 0; i < arrayAlbums.length(); i++ )
						{
							
							JSONObject jsonAlbum = arrayAlbums.getJSONObject(i);
							
							FBAlbum album = new FBAlbum();
							
							// id and name are required. If either is missing, the whole list fails
							// with JSON_EXCEPTION.
							album.ID = jsonAlbum.getString("id" );
							album.name = jsonAlbum.getString("name" );
							
							// cover_photo and count share one try. If cover_photo is missing,
							// count is never read, so cover_photo keeps its default "" and count
							// becomes 0. If only count is missing, cover_photo is kept and count
							// becomes 0.
							try{
								album.cover_photo = jsonAlbum.getString("cover_photo" );
								album.count 		  = jsonAlbum.getInt("count" );
							}catch(JSONException e){
								album.count = 0;
								e.printStackTrace();
							}
							
							albums.add( album );
						}

						// Sorting happens in the callback before the listener sees the list, so
						// listeners never get response order.
						Comparator<FBObject> comp = new NameComparator();
						Collections.sort(albums, comp);
						
						listener.onComplete( albums, false );
						
					}
					catch( FacebookError e )
					{
						
						// A FacebookError raised while parsing maps to the same code as the
						// onFacebookError callback above.
						listener.onError( HandsetInfo.ON_FACEBOOK_ERROR );
						e.printStackTrace();
						
					} catch (JSONException e) {
						listener.onError(HandsetInfo.JSON_EXCEPTION);
						e.printStackTrace();
					}
					
					
				}
			 });
	}
	
	
}
