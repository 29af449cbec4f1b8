// Stand-in for the Gensee SDK's GenseeLog (the SDK is served by no registry): writes to android.util.Log.
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
