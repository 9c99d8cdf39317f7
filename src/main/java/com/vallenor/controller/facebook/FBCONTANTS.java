package com.vallenor.controller.facebook;

public class FBCONTANTS {
	public static final String APPID = "YOUR_FACEBOOK_APP_ID";
	public static final String SPTAG = "FBTAG";
	
	/**
	 * Graph API base URL; callers append an object ID and a path. The system property
	 * picflick.graph, when set, points it at another server, such as one on this machine.
	 */
	public static final String GRAPH_URL = System.getProperty("picflick.graph", "https://graph.facebook.com/");
			
	public static final String[] PERMISSIONS = { 
		"friends_photos",
		"user_photos" };
}
