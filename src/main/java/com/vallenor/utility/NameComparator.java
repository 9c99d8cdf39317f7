/*
 * Orders objects by their name fields with case-sensitive String.compareTo, for sorting.
 */
package com.vallenor.utility;

import com.vallenor.controller.facebook.FBObject;

import java.util.Comparator;

public class NameComparator implements Comparator<FBObject> {

	@Override
	public int compare(FBObject lObj, FBObject rObj) {
		return lObj.name.compareTo(rObj.name);
	}

}
