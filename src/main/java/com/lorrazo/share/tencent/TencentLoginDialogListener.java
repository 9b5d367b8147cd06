/*
 * Forwards the auth dialog's outcome to the owning TencentLogin's listener. Success requires the
 * session to parse the response. A parse failure or a dialog error is reported with code 73728,
 * and a cancel passes straight through.
 */
package com.lorrazo.share.tencent;

import com.lorrazo.share.LoginDialogListener;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;

final class TencentLoginDialogListener implements LoginDialogListener {

	final TencentLogin owner;

	TencentLoginDialogListener(TencentLogin owner) {
		this.owner = owner;
	}
	@Override
	public final void onCancel() {
		XLog.getLog().debug("Tencent LoginDialogListener.onCancel()");
		owner.listener.onCancel();
	}

	@Override
	public final void onComplete(String response) {
		// 响应中含有 access_token, 不写入日志
		XLog.getLog().debug("Tencent LoginDialogListener.onComplete");
		if (owner.session.parseAuthResponse(response)) {
			owner.listener.onSuccess();
		} else {
			XLog.getLog().debug("Tencent LoginDialogListener.onError");
			owner.listener.onError(new XException(73728, null));
		}
	}

	@Override
	public final void onError(String error) {
		XLog.getLog().debug("Tencent LoginDialogListener.onError: " + error);
		owner.listener.onError(new XException(73728, error));
	}

}
