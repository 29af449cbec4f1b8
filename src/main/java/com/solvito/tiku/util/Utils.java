/*
 * Shared image display options that cache loaded pictures both in memory and on disk.
 */
package com.solvito.tiku.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Utils {

	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).build();
}
