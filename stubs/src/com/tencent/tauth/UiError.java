// Stand-in for the Tencent QQ SDK UiError: the error of a login or an open API call.
package com.tencent.tauth;

public class UiError {

	public final int errorCode;
	public final String errorMessage;
	public final String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
