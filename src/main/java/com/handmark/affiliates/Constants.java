/*
 * Shared string literals for this package: boolean words, the digits one and zero, separators,
 * newline, a yes flag and empty text.
 */
package com.handmark.affiliates;

class Constants {
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String DIGIT_ONE = "1";
	public static final String DIGIT_ZERO = "0";
	public static final String COMMA = ",";
	public static final String FORWARD_SLASH = "/";
	public static final String SPACE = " ";
	public static final String NEWLINE = "\n";
	public static final String YES = "Y";
	public static final String EMPTY = "";
	
}
