/*
 * Holds one property's ID, formal name and value, and the attribute constructor delegates to the
 * full one with ID 0.
 */
package com.handmark.mpp.data.sports;

import org.xml.sax.Attributes;

/**
 * One named property of a sports object, as read from a sports-property element or set by code.
 */
public class SportsProperty
{
	private static final String formal_name = "formal-name";
	private static final String value = "value";

	public int ID = 0;
	public String mformal_name = "";
	public String mvalue = "";

	public SportsProperty(int id, String formalName, String val)
	{
		ID = id;
		mformal_name = formalName;
		// A null value becomes "", so mvalue is never null, while the formal name is kept as given
		// and can be null.
		mvalue = (val != null) ? val : "";
	}

	public SportsProperty(Attributes atts)
	{
		this(0, atts.getValue(formal_name), atts.getValue(value));
	}
}
