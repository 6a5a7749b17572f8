// Stand-in for the Tencent QQ SDK IUiListener: the answer of a login or an open API call.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
