/*
 * Holds a recording's status and local path; both are empty strings until set.
 */
package com.solvito.tiku.json;

public class LiveVod {

	public String status = "";
	public String localPath = "";
}
