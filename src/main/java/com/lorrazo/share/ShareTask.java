/*
 * Runs a share off the UI thread. doInBackground reads the mode and the entered text from the
 * activity. Publish and comment modes post through ShareService, and other modes call
 * handler.send. The activity is finished only after every call succeeds. An XException is stored
 * in error and handled in onPostExecute on the UI thread.
 */
package com.lorrazo.share;

import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;

final class ShareTask extends AsyncTask {
	final ShareActivity activity;
	/**
	 * Written by doShare in the background and read by onPostExecute afterwards.
	 */
	XException error = null;

	ShareTask(ShareActivity act) {
		activity = act;
	}

	@Override
	protected final Object doInBackground(Object[] args) {
		// Callers pass a ShareActivity[], and any other array type fails this cast.
		return doShare((ShareActivity[]) args);
	}

	@Override
	protected final void onPostExecute(final Object ret) {
		super.onPostExecute(ret);
		if (error != null) {
			// Error code 65543 only starts a new sign-in. Other codes go to the activity's error
			// display.
			if (65543 == error.Code) {
				activity.handler.login();
			} else {
				activity.onError(error);
			}
		}
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	private Integer doShare(ShareActivity... activities) {
		try {
			// Cleared at the start, so onPostExecute sees only this run's error.
			error = null;
			ShareActivity activity = activities[0];
			// Publish mode always publishes and also comments when the option is
			// checked. Comment mode does the reverse. Both pass the article guid as the first
			// argument.
			if (StringIds.sharePublish == activity.shareType) {
				View share = activity.findViewById(ViewIds.sharePanel);
				EditText edit = (EditText) share.findViewById(ViewIds.shareText);
				CheckBox cmt = (CheckBox) share.findViewById(ViewIds.shareOption);
				String text = edit.getText().toString();
				XPSArticle article = (XPSArticle)activity.getArticleData();
				String srv = article.extProps.getString("service");
				ShareService svc = ShareManager.createApi(
		        		srv, activity);
				// If publish throws, the comment is skipped and the activity stays open.
				svc.publish(article.getGuid(), text);
				if (cmt.isChecked()) {
					svc.comment(article.getGuid(), text);
				}
			} else if (StringIds.shareComment == activity.shareType) {
				View share = activity.findViewById(ViewIds.sharePanel);
				EditText edit = (EditText) share.findViewById(ViewIds.shareText);
				CheckBox cmt = (CheckBox) share.findViewById(ViewIds.shareOption);
				String text = edit.getText().toString();
				XPSArticle article = (XPSArticle)activity.getArticleData();
				String srv = article.extProps.getString("service");
				ShareService svc = ShareManager.createApi(
		        		srv, activity);
				svc.comment(article.getGuid(), text);
				if (cmt.isChecked()) {
					svc.publish(article.getGuid(), text);
				}
			} else {
				// 没有参数
				activity.handler.send();
			}
			// Finishes the activity held by this task, not the array argument, and only after all
			// calls succeed.
			this.activity.finish();
		} catch (XException e) {
			error = e;
		}
		// The result is always null, and onPostExecute checks only error.
		return null;
	}
}
