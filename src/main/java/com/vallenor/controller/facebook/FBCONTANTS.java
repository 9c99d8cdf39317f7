package com.vallenor.controller.facebook;

public class FBCONTANTS {
	public static final String APPID = "YOUR_FACEBOOK_APP_ID";
	public static final String SPTAG = "FBTAG";
	
	/**
	 * Graph API base URL; callers append an object ID and a path.
	 */
	public static final String SCOPE = "https://graph.facebook.com/";
			
	public static final String[] PERMISSIONS = { 
		"friends_photos",
		"user_photos" };
}
