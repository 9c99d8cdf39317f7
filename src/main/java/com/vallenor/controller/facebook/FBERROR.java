/*
 * An enum with no constants; no FBERROR value can exist.
 */
package com.vallenor.controller.facebook;

public enum FBERROR {
	;
}
