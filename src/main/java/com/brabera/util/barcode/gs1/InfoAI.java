package com.brabera.util.barcode.gs1;

import java.util.regex.Pattern;

/**
 * What GS1Validator knows of one Application Identifier: the format its value must match.
 */
public class InfoAI {
	final Pattern regex;
	public final String formatHelp;
	public final String description;

	public InfoAI(Pattern regex, String formatHelp, String description) {
		this.regex = regex;
		this.formatHelp = formatHelp;
		this.description = description;
	}

	/** Drops the blanks around a value, as typed between the "(ai)" markers. */
	public String trim(String val) {
		return val.trim();
	}

	/** The whole value must match the format. */
	public boolean isValid(String val) {
		return regex.matcher(val).matches();
	}
}
