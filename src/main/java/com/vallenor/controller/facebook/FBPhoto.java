/*
 * Photo entry filled by FBAlbum.retrivePhotos, holding source and picture URLs, a selection flag
 * and a download state that starts at DOWNDLOAD_NOT_START.
 */
package com.vallenor.controller.facebook;

public class FBPhoto extends FBObject{
	public static int DOWNDLOAD_NOT_START	= 1;
	public static int DOWNLOAD_ONGOING		= 2;
	public static int DOWNLOAD_DONE			= 3;

	public String source;
	public String picture;

	public boolean isChosen = false;
	public int downloadState = DOWNDLOAD_NOT_START;
	
	FBPhoto(){
	}
	public String getThumbnailLink(){
		return FBCONTANTS.GRAPH_URL+this.ID + "/picture?access_token=" + FBWrapper.sharedWrapper().facebook.getAccessToken();
	}
	
	
}
