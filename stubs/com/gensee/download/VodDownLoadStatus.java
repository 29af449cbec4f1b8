// Stand-in for the Gensee SDK's VodDownLoadStatus (the SDK is served by no registry).
package com.gensee.download;

public enum VodDownLoadStatus {
	BEGIN, WAIT, START, STOP, FINISH, FAILED, DENY;

	public int getStatus() {
		return ordinal();
	}
}
