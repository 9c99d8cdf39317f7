/*
 * Declares four lifecycle callbacks, create, pause, resume and destroy, without behavior.
 */
package com.vallenor.app;

public interface LifeCycle{
	public void onCreate();
	public void onPause();
	public void onResume();
	public void onDestroy();
}
