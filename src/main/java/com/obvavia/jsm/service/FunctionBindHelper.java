package com.obvavia.jsm.service;

import com.obvavia.jsm.JSMCommand;
import com.obvavia.jsm.JSMNumberFormat;
import com.obvavia.jsm.JSMResource;
import com.obvavia.jsm.JSMTrace;

import java.util.Locale;

//===============================================================================================================================||
// FunctionBindHelper : binds the keywords of a command to the objects the services work with
//===============================================================================================================================||
public final class FunctionBindHelper {
	//===========================================================================================================================||
	// Constructor
	//===========================================================================================================================||
	private FunctionBindHelper() {
	}

	//==========================================================================================================================||
	// Function : Get the number format a command asks for
	//  LOCALE(de-DE) or LOCALE(de_DE) names the locale whose conventions the numbers follow.
	//  Without LOCALE (or with LOCALE()) the default format is returned, which may be null.
	//  The resource is not read.
	//==========================================================================================================================||
	public static final JSMNumberFormat getNumberFormat(JSMCommand command, JSMTrace trace, JSMResource resource, JSMNumberFormat defaultFormat) {
		String tag = command.getKeywordValue("LOCALE");
		if(tag == null  ||  tag.trim().length() == 0)
			return defaultFormat;
		Locale locale = Locale.forLanguageTag(tag.trim().replace('_','-'));
		if(trace != null)
			trace.println("Number format locale : ",locale.toLanguageTag());
		return new JSMNumberFormat(locale);
	}
}
