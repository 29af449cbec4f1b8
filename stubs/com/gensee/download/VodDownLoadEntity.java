// Stand-in for the Gensee SDK's VodDownLoadEntity (the SDK is served by no registry): one recording
// in VodDownLoader's list. No server names recordings here, so the subject and the nick name are the id.
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {

	final String id;
	int status;
	int percent;
	long length;
	String path = "";

	VodDownLoadEntity(String id) {
		this.id = id;
	}

	public String getDownLoadId() {
		return id;
	}

	public String getVodSubject() {
		return id;
	}

	public String getNickName() {
		return id;
	}

	public int getnStatus() {
		return status;
	}

	public int getnPercent() {
		return percent;
	}

	public long getnLength() {
		return length;
	}
}
