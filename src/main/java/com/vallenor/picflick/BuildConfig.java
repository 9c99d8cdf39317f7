package com.vallenor.picflick;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
