package com.vallenor.controller.facebook;

import java.util.ArrayList;

/**
 * Receives results or an int error code from the asynchronous retrieval calls.
 */
public interface IRetriveListener {
	public void onStart();
	public void onError(int errorCode);
	/**
	 * 
	 * @param response  users or albums or photos list
	 */
	public void onComplete(ArrayList<FBObject> response, Boolean fromLocal);
}
