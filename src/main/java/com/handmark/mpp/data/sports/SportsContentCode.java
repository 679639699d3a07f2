/*
 * Stores an element's code-type and code-name attributes as properties when constructed, and
 * getType and getValue read them back under the same keys.
 */
package com.handmark.mpp.data.sports;

import org.xml.sax.Attributes;

/**
 * A typed code attached to an event or team, e.g. the TV network under the type "video-ref".
 */
public class SportsContentCode extends SportsObject
{
	private static final String code_type = "code-type";
	private static final String code_name = "code-name";

	public SportsContentCode(Attributes atts)
	{
		setProperty(code_type, atts.getValue(code_type));
		setProperty(code_name, atts.getValue(code_name));
	}

	public String getType()
	{
		return getPropertyValue(code_type);
	}

	public String getValue()
	{
		return getPropertyValue(code_name);
	}
}
