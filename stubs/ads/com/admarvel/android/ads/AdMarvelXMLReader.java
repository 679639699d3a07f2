// Stand-in for the AdMarvel SDK's ad XML reader.
package com.admarvel.android.ads;

public class AdMarvelXMLReader {
	private final AdMarvelXMLElement mElement = new AdMarvelXMLElement();

	public AdMarvelXMLElement getParsedXMLData() {
		return mElement;
	}
}
