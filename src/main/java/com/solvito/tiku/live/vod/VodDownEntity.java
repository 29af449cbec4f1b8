/*
 * A serializable download entry carried in broadcast intents: status, subject, percent, id and
 * length.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

public class VodDownEntity implements Serializable {

	public int nStatus;
	public String vodSubject;
	public int nPercent;
	public String downloadId;
	public long nLength;
}
