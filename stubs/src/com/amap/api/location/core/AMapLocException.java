// Stand-in for the old AMap location SDK's AMapLocException: the error of a fix (error code 0 = OK).
package com.amap.api.location.core;

public class AMapLocException extends Exception {

	private final int errorCode;

	public AMapLocException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
