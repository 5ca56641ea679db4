/*
 * Reports the runtime class name of the Context it was given, for describing the hosting page.
 */
package com.dralador.tracker.core;

import android.content.Context;

public class HostingPageInfoProvider {
	
	Context context;
	public HostingPageInfoProvider(Context context){
		this.context=context;
	}

	public String getClassName() {
		String result = "-";
		// Any exception, such as a null context, is swallowed and "-" is returned.
		try {
			result = context.getClass().getName();
		} catch (Exception e) {
		}
		return result;
	}

	public String getPageClassName() {
		String result = "-";
		try {			
			result =context.getClass().getName();
		} catch (Exception e) {
		}
		return result;

	}

}
