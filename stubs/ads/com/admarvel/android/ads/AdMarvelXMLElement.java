// Stand-in for the AdMarvel SDK's parsed ad XML element.
package com.admarvel.android.ads;

import java.util.HashMap;
import java.util.Map;

public class AdMarvelXMLElement {
	private final Map<String, String> mAttributes = new HashMap<String, String>();

	public Map<String, String> getAttributes() {
		return mAttributes;
	}
}
