/*
 * Holds process-wide state in static fields of the Application subclass, so activities share it
 * without passing it along. The state is Facebook users, albums, photos and bitmaps, the chosen
 * photos, navigation hints (caller name, last bundle, temp bucket id) and two semaphores. Getters
 * return the stored object itself, so changes made through a returned map or list are seen by
 * every other reader. No field is synchronized, and setters simply replace the reference.
 */
package com.vallenor.picflick;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.vallenor.controller.facebook.FBAlbum;
import com.vallenor.controller.facebook.FBPhoto;
import com.vallenor.controller.facebook.FBUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class PicFlickApp extends Application {
	
	/**
	 * Starts null and stays null until setAlbumPhotos is called, as do the other Facebook caches
	 * below.
	 */
	private static HashMap<String, HashMap<String, ArrayList<FBPhoto>>> albumPhotos;
	
	private static HashMap<String, HashMap<String, ArrayList<Bitmap>>> albumBitmaps;

	private static HashMap<String, ArrayList<Bitmap>> userAlbumsBitmaps;
	
	/**
	 * The chosen-photo collections start empty rather than null, so callers such as
	 * PhotoLibraryActivity can call size() at once. A setter can still replace them with null.
	 */
	private static HashMap<String, ArrayList<FBPhoto>> chosenProfilePhotos = new HashMap<String, ArrayList<FBPhoto>>();
	private static HashMap<String, ArrayList<FBPhoto>> chosenAlbumPhotos = new HashMap<String, ArrayList<FBPhoto>>();
	
	private static ArrayList<FBPhoto> chosenPhotos = new ArrayList<FBPhoto>();
	 
	/**
	 * Both semaphores start with zero permits, so acquire blocks until another thread releases.
	 * Replacing one through its setter does not wake threads already waiting on the old object.
	 */
	public static Semaphore semaphore = new Semaphore(0);
	public static Semaphore signOutSemaphore = new Semaphore(0);
	
	private static String facebookImageUrl;
	
	public static String getFacebookImageUrl() {
		return facebookImageUrl;
	}

	public static void setFacebookImageUrl(String imageUrl) {
		facebookImageUrl = imageUrl;
	}

	/**
	 * PhotoLibraryActivity drops the bucket with this key from its grid and compares it with
	 * bucketId when counting badges; null means no bucket is dropped.
	 */
	private static String bucketID;
	
	public static String getBucketID() {
		return bucketID;
	}

	public static void setBucketID(String bucketID) {
		PicFlickApp.bucketID = bucketID;
	}

	/**
	 * Activities store their own name here, such as "PhotoLibrary", "Album" or "FacebookProfile",
	 * before or while showing their screen.
	 */
	public static String caller;

	public static String getCaller() {
		return caller;
	}

	public static void setCaller(String caller) {
		PicFlickApp.caller = caller;
	}

	/**
	 * Set together with the extras passed to BucketPhotosActivity, so the last opened bucket can
	 * be read back later.
	 */
	public static Bundle bundle;

	public static Bundle getBundle() {
		return bundle;
	}

	public static void setBundle(Bundle bundle) {
		PicFlickApp.bundle = bundle;
	}

	/**
	 * Stored and returned as given; this class applies no range check.
	 */
	private static int printSize;
	
	public static int getPrintSize() {
		return printSize;
	}

	public static void setPrintSize(int printSize) {
		PicFlickApp.printSize = printSize;
	}
	

	public static HashMap<String, ArrayList<FBPhoto>> getChosenProfilePhotos() {
		return chosenProfilePhotos;
	}

	public static void setChosenProfilePhotos(
			HashMap<String, ArrayList<FBPhoto>> chosenProfilePhotos) {
		PicFlickApp.chosenProfilePhotos = chosenProfilePhotos;
	}

	public static HashMap<String, ArrayList<FBPhoto>> getChosenAlbumPhotos() {
		return chosenAlbumPhotos;
	}

	public static void setChosenAlbumPhotos(
			HashMap<String, ArrayList<FBPhoto>> chosenAlbumPhotos) {
		PicFlickApp.chosenAlbumPhotos = chosenAlbumPhotos;
	}

	public static ArrayList<FBPhoto> getChosenPhotos() {
		return chosenPhotos;
	}

	public static void setChosenPhotos(ArrayList<FBPhoto> chosenPhotos) {
		PicFlickApp.chosenPhotos = chosenPhotos;
	}

	public static HashMap<String, HashMap<String, ArrayList<FBPhoto>>> getAlbumPhotos() {
		return albumPhotos;
	}

	public static void setAlbumPhotos(
			HashMap<String, HashMap<String, ArrayList<FBPhoto>>> albumPhotos) {
		PicFlickApp.albumPhotos = albumPhotos;
	}
	
	public static HashMap<String, HashMap<String, ArrayList<Bitmap>>> getAlbumBitmaps() {
		return albumBitmaps;
	}

	public static void setAlbumBitmaps(
			HashMap<String, HashMap<String, ArrayList<Bitmap>>> albumPhotos) {
				albumBitmaps = albumPhotos;
	}

	public static HashMap<String, ArrayList<Bitmap>> getUserAlbumsBitmaps() {
		return userAlbumsBitmaps;
	}

	public static void setUserAlbumsBitmaps(
			HashMap<String, ArrayList<Bitmap>> userAlbumsBitmaps) {
				PicFlickApp.userAlbumsBitmaps = userAlbumsBitmaps;
	}

	private static HashMap<String, ArrayList<FBAlbum>> userAlbums;

	public static HashMap<String, ArrayList<FBAlbum>> getUserAlbums() {
		return userAlbums;
	}

	public static void setUserAlbums(
			HashMap<String, ArrayList<FBAlbum>> userAlbums) {
		PicFlickApp.userAlbums = userAlbums;
	}

	private static FBUser user;

	/**
	 * Returns the user stored by setFacebookUser.
	 */
	public static FBUser getFacebookUser() {
		return user;
	}

	public static void setFacebookUser(FBUser user) {
		PicFlickApp.user = user;
	}
	
	private static ArrayList<Bitmap> userBitmaps;

	public static ArrayList<Bitmap> getUserBitmaps() {
		return userBitmaps;
	}

	public static void setUserBitmaps(
			ArrayList<Bitmap> userBitmaps) {
		PicFlickApp.userBitmaps = userBitmaps;
	}

	private static ArrayList<FBUser> users;

	public static ArrayList<FBUser> getUsers() {
		return users;
	}

	public static void setUsers(ArrayList<FBUser> users) {
		PicFlickApp.users = users;
	}

	private static ArrayList<FBAlbum> albums;

	public static ArrayList<FBAlbum> getAlbums() {
		return albums;
	}

	public static void setAlbums(ArrayList<FBAlbum> albums) {
		PicFlickApp.albums = albums;
	}

	private static FBAlbum album;

	public static FBAlbum getAlbum() {
		return album;
	}

	public static void setAlbum(FBAlbum album) {
		PicFlickApp.album = album;
	}

	private static PicFlickApp instance;

	/**
	 * The system constructs the Application once per process, and this records that object for
	 * getContext; before the constructor runs, getContext returns null.
	 */
	public PicFlickApp() {
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}

	public static Semaphore getSemaphore() {
		return semaphore;
	}

	public static void setSemaphore(Semaphore semaphore) {
		PicFlickApp.semaphore = semaphore;
	}

	public static Semaphore getSignOutSemaphore() {
		return signOutSemaphore;
	}

	public static void setSignOutSemaphore(Semaphore signOutSemaphore) {
		PicFlickApp.signOutSemaphore = signOutSemaphore;
	}

}
