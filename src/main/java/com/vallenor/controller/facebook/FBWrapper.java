/*
 * Holds the single Facebook client that the album, photo and user models use, keeps its session in
 * SharedPreferences, and loads the owner and friends lists. isFBSessionValid restores a saved
 * token and expiry into the client, authorize starts a login with PERMISSIONS, and
 * refreshFBSession saves what the client then holds, so the three work as restore, log in, save.
 * retriveUsers fires two asynchronous requests on one runner and joins them with a semaphore and a
 * shared failure flag. Only then does it sort and deliver the combined list.
 */
package com.vallenor.controller.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.vallenor.utility.HandsetInfo;
import com.vallenor.utility.NameComparator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBWrapper {

	/**
	 * Created lazily by the first sharedWrapper call; later calls return that same object.
	 */
	private static FBWrapper instance = null;
	
	/**
	 * Static, so it exists before any wrapper and is shared by every caller; the models reach it
	 * through sharedWrapper().facebook.
	 */
	public static Facebook facebook = new Facebook(FBCONTANTS.APPID);
	
	
	public static FBWrapper sharedWrapper(){
		if (instance == null) {
			instance = new FBWrapper();
		}
		return instance;
	}
	
	private FBWrapper() {}
	
	
	/**
	 * Reads the pair that refreshFBSession writes under the SPTAG preferences file. A missing
	 * token or an expiry of 0 means nothing was saved, so the client keeps what it had. The answer
	 * comes from facebook.isSessionValid on the result.
	 */
	public Boolean isFBSessionValid(Context context) {
		 	SharedPreferences mPrefs = context.getSharedPreferences(FBCONTANTS.SPTAG, Context.MODE_PRIVATE);
	        String access_token = mPrefs.getString("access_token", null );
	        long expires = mPrefs.getLong("access_expires", 0 );
	        // Logs only whether a token exists, not its value.
	        Log.i( "facebook", "old access_token:" + (access_token != null ? "present" : "null") );
	        if( access_token != null ) {
	            facebook.setAccessToken( access_token );
	        }
	        Log.i( "facebook", "old access_expires:" + new Date(expires) );
	        if( expires != 0 ) {
	            facebook.setAccessExpires( expires );
	        }
	        return facebook.isSessionValid();
	}
	
	public void authorize(Activity activity, final Facebook.DialogListener listener){
		facebook.authorize( activity, FBCONTANTS.PERMISSIONS,  listener );
	} 
	
	/**
	 * Saves whatever token and expiry the client holds at the moment, so it belongs after a
	 * successful authorize; commit writes synchronously before returning.
	 */
	public void refreshFBSession(Context context){
		SharedPreferences.Editor editor = context.getSharedPreferences( FBCONTANTS.SPTAG, Context.MODE_PRIVATE ).edit();
	    editor.putString( "access_token", facebook.getAccessToken() );
	    editor.putLong( "access_expires", facebook.getAccessExpires() );
	    Log.i( "facebook", "new access_token:" + (facebook.getAccessToken() != null ? "present" : "null") );
	    Log.i( "facebook", "new access_expires:" + (new Date(facebook.getAccessExpires()).toString()) );
	    editor.commit();
	}
	
	/**
	 * Sends the owner and friends requests, then blocks the calling thread at lock.acquire until
	 * both have answered. The owner is delivered at index 0 and the friends follow, sorted by
	 * name. An error is passed on to the caller's listener, and then nothing is delivered.
	 */
	public void retriveUsers(final IRetriveListener caller ){
		
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		
		final ArrayList<FBObject> users  = new ArrayList<FBObject>();
		users.add(0,null);// place user himself
		Bundle params = new Bundle();
		// Starts with zero permits. Each request gives one when it has answered, with its users
		// or with an error, so acquire waits for both.
		final Semaphore lock = new Semaphore( 0 );
		// A one-element array so the anonymous listener can set it. The write in onError happens
		// before its release, and the read below follows acquire, so the semaphore makes the write
		// visible to this thread.
		final boolean[] failed = { false };
		// Wraps caller so every error also sets failed and frees one permit; the success paths
		// release their own permit. Each failing request reports on its own, so if both fail the
		// caller gets onError twice.
		final IRetriveListener listener = new IRetriveListener() {
			public void onStart() {
				caller.onStart();
			}

			public void onError(int errorCode) {
				failed[0] = true;
				caller.onError(errorCode);
				lock.release();
			}

			public void onComplete(ArrayList<FBObject> response, Boolean fromLocal) {
				caller.onComplete(response, fromLocal);
			}
		};
		
		//define request's params
		params.putCharSequence( "fields", "id,name,picture");
		
		System.out.println(">>> 1.1 begin to list owner");
		
		//responses arrive asynchronously through the listener callbacks
		mAsyncRunner.request( "me", params, new AsyncFacebookRunner.RequestListener() {

			@Override
			public void onComplete( String response, Object state ) {
				try {

					System.out.println("<<< 1.1 end to list owner:"+response);
					
					FBUser mainUser = new FBUser();
					// Each field reparses the whole response; picture holds a JSON object whose
					// text is parsed once more to reach data.url.
					mainUser.ID = Util.parseJson(response).getString("id");
					mainUser.name = Util.parseJson(response).getString("name");
					
					mainUser.picture = Util.parseJson(Util.parseJson(response).getString("picture")).getJSONObject("data").getString("url");
					
					//strip backslashes from the picture url
					if(mainUser.picture.contains("\\")){
						mainUser.picture = mainUser.picture.replace("\\", "");
					}

					Log.i("aaab", "!!!!" + mainUser.picture);
					// set rather than add, so the reserved slot is filled without shifting friends
					// already inserted. The friends' callback fills the list on another thread.
					synchronized (users) {
						users.set(0, mainUser);
					}
					
					//the caller waits at lock.acquire() for this answer and the friends'
					lock.release();
					
				} catch (JSONException e) {
					e.printStackTrace();
					System.out.println("<<< JSONException 1.0 fail to list owner:" + e.getLocalizedMessage());
					listener.onError( HandsetInfo.JSON_EXCEPTION );
							
				} catch (FacebookError e) {
					e.printStackTrace();
					System.out.println("<<< FacebookError 1.0 fail to list owner:" + e.getLocalizedMessage());
					// A parse-time FacebookError reports ON_FACEBOOK_ERROR_PSW_HACKED, while the
					// onFacebookError callback reports ON_FACEBOOK_ERROR.
					listener.onError( HandsetInfo.ON_FACEBOOK_ERROR_PSW_HACKED );
				}
			}

			@Override
			public void onIOException(IOException e, Object state) {
				listener.onError( HandsetInfo.ON_IO_EXCEPTION );
				System.out.println("<<<ON_IO_EXCEPTION 1.1 fail to list owner:" + e.getLocalizedMessage());
				
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {
				listener.onError( HandsetInfo.ON_FILE_NOT_FOUND_EXCEPTION );
				System.out.println("<<<ON_FILE_NOT_FOUND_EXCEPTION 1.1 fail to list owner:" + e.getLocalizedMessage());
				
			}

			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {
				listener.onError( HandsetInfo.ON_MALFORMED_URL_EXCEPTION );
				System.out.println("<<<ON_MALFORMED_URL_EXCEPTION 1.1 fail to list owner:" + e.getLocalizedMessage());
				
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {
				listener.onError( HandsetInfo.ON_FACEBOOK_ERROR );
				System.out.println("<<<ON_FACEBOOK_ERROR 1.1 fail to list owner:" + e.getLocalizedMessage());
				
			}
			
		});
		
		System.out.println(">>> 1.2 begin to list owner friends");
		
		mAsyncRunner.request( 
				"me/friends", 
				params ,
				 new AsyncFacebookRunner.RequestListener() {
					
					@Override
					public void onMalformedURLException( MalformedURLException e, Object state ) {
						listener.onError( HandsetInfo.ON_MALFORMED_URL_EXCEPTION );
						System.out.println("<<<ON_MALFORMED_URL_EXCEPTION 1.2 fail to list owner friends:" + e.getLocalizedMessage());
					}
					
					@Override
					public void onIOException( IOException e, Object state ) {
						listener.onError( HandsetInfo.ON_IO_EXCEPTION );
						System.out.println("<<<ON_IO_EXCEPTION 1.2 fail to list owner friends:" + e.getLocalizedMessage());
						
					}
					
					@Override
					public void onFileNotFoundException( FileNotFoundException e,
							Object state ) {
						listener.onError( HandsetInfo.ON_FILE_NOT_FOUND_EXCEPTION );
						System.out.println("<<<ON_FILE_NOT_FOUND_EXCEPTION 1.2 fail to list owner friends:" + e.getLocalizedMessage());
						
					}
					
					@Override
					public void onFacebookError( FacebookError e, Object state ) {
						listener.onError( HandsetInfo.ON_FACEBOOK_ERROR );
						System.out.println("<<<ON_FACEBOOK_ERROR 1.2 fail to list owner friends:" + e.getLocalizedMessage());
						
					}
					
					@Override
					public void onComplete( String response, Object state ) {
						try
						{
							
							System.out.println("<<< 1.2 end to list owner friends:"+response);

							JSONArray arrayFriends = Util.parseJson(response).getJSONArray("data");
							
							for( int i = 0; i < arrayFriends.length(); i++ )
							{
								
								JSONObject jsonFriend = arrayFriends.getJSONObject(i);
								FBUser friend = new FBUser();
								// As with the owner, a friend missing id, name or picture fails
								// the whole list with JSON_EXCEPTION.
								friend.ID = jsonFriend.getString("id" );
								friend.name = jsonFriend.getString("name" );
								friend.picture = Util.parseJson(jsonFriend.getString("picture")).getJSONObject("data").getString("url");
								
								//strip backslashes from the picture url
								if(friend.picture.contains("\\")){
									friend.picture = friend.picture.replace("\\", "");
								}
								// Friends follow the owner slot in response order until the sort
								// below.
								// The owner's callback fills slot 0 on another thread.
								synchronized (users) {
									// i+1 always equals the list's current size, because the list
									// starts with one slot and grows by one per friend, so this
									// appends: i=0 adds at 1 on a size-1 list, and i=1 adds at 2
									// on a size-2 list. The owner's set at 0 never changes the
									// size.
									users.add( i+1, friend );
								}
								
							}
							
							// Released only after every friend is added, so the waiting thread
							// sees the complete list.
							lock.release();
						}
						catch( JSONException e )
						{
							
							listener.onError( HandsetInfo.JSON_EXCEPTION );
							System.out.println("<<<JSON_EXCEPTION 1.3 fail to list owner friends:" + e.getLocalizedMessage());
							
							e.printStackTrace();
							
						}
						catch( FacebookError e )
						{
							System.out.println("<<<ON_FACEBOOK_ERROR 1.3 fail to list owner friends:" + e.getLocalizedMessage());
							e.printStackTrace();
							listener.onError( HandsetInfo.ON_FACEBOOK_ERROR );
						}
						
						
					}
				 });
		try {
			// Two permits, one from each request, whether it succeeded or failed.
			lock.acquire(2);
			if (failed[0]) {
				return;
			}
			
			/*
			 * users[0] is the user himself and stays in the first place;
			 * the friends after him are sorted by name
			 */
			ArrayList<FBObject> temp = new ArrayList<FBObject>();
			// Copies the friends out of slots 1 onward, sorts the copy and writes it back starting
			// at slot 1, so temp[0] lands at users[1] and the owner at 0 is untouched.
			for (int i=1; i < users.size(); i++) {
				temp.add(users.get(i));
			} 
			Comparator<FBObject> comp = new NameComparator();
			Collections.sort(temp, comp);
			for (int i=0; i < temp.size(); i++) {
				users.set(i+1, temp.get(i));
			}
			
			for(FBObject object:users){
				System.out.println(">>>>>> user name:" + object.name);
			}
			
			// Runs on the thread that called retriveUsers, not on a request callback, with
			// fromLocal false.
			listener.onComplete(users, false);
		} catch (InterruptedException e1) {
			// Goes through the wrapper, so failed is set and a permit is released although nothing
			// waits for it any more.
			listener.onError(HandsetInfo.INTERRUPTED_EXCEPTION);
			e1.printStackTrace();
		}
	}
	
}
