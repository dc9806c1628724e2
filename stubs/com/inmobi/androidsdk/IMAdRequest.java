package com.inmobi.androidsdk;

/** Stand-in for an InMobi ad request. */
public class IMAdRequest {
	public enum ErrorCode {
		NO_FILL
	}

	public void setTestMode(boolean testMode) {
	}
}
