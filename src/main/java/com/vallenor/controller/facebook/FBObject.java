/*
 * Plain data holder whose two public fields callers set and read directly, with no checks.
 */
package com.vallenor.controller.facebook;

/**
 * A Graph object: its id and its display name (null for photos).
 */
public class FBObject {
	public String ID;
	public String name;
}
