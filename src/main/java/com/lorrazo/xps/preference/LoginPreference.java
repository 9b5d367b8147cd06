/*
 * Settings row that logs a user in through a dialog it builds in code. The summary starts from the
 * stored config: the user name when a token is saved, otherwise the login_none text. Opening the
 * dialog fills the name field from the config and leaves the password field blank. Only a positive
 * close starts a UserLoginProcess, which reports back through the two callback methods; success
 * refreshes the summary and hands control to the settings activity, and failure goes to the
 * activity's titled dialog.
 */
package com.lorrazo.xps.preference;

import android.preference.DialogPreference;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorrazo.lib.UserLoginProcess;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.activity.SettingActivity;

/**
 * Login row of the settings page (login type 1): shows the user, and asks for user name and
 * password in its dialog. OK logs in through the login form (UserLoginProcess); success goes on
 * to the settings page's target, a failure is shown by the page.
 */
public class LoginPreference extends DialogPreference implements UserLoginProcess.Callback {
	/**
	 * The settings page that owns this row; used as the context for the views and as the target of
	 * both login outcomes.
	 */
	final SettingActivity activity;
	/**
	 * Set only by onCreateDialogView, so both fields are null until the dialog has been opened
	 * once.
	 */
	EditText userText;
	EditText passText;

	public LoginPreference(SettingActivity activity) {
		super(activity, null);
		this.activity = activity;
		setTitle(StringIds.login_title);
		setDialogTitle(StringIds.login_title);
		XPSConfig config = XPSService.getInstance().getConfig();
		String token = config.getUserToken();
		// A null or empty token counts as logged out, so the stored user name is shown only when a
		// token exists.
		if (token != null && token.length() > 0)
			setSummary(config.getUserName());
		else
			setSummary(StringIds.login_none);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		userText = new EditText(activity);
		userText.setHint(StringIds.login_user);
		userText.setSingleLine(true);
		// The last user name is prefilled, while the password is asked for every time.
		userText.setText(XPSService.getInstance().getConfig().getUserName());
		passText = new EditText(activity);
		passText.setHint(StringIds.login_pass);
		// Text class with the password variation, so the typed characters are masked.
		passText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(userText);
		layout.addView(passText);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Reading the fields is valid here because the dialog view, and with it both fields, was
		// built when the dialog opened; the saved auto-login setting is passed on unchanged.
		if (positiveResult)
			new UserLoginProcess(this).login(userText.getText().toString(), passText.getText().toString(),
					XPSService.getInstance().getConfig().isAutoLogin());
	}

	@Override
	public void onLoginSuccess() {
		// The config is read again after the login, so the summary shows the name that has just
		// logged in.
		setSummary(XPSService.getInstance().getConfig().getUserName());
		activity.openTargetOrRedirect();
	}

	@Override
	public void onLoginFailed(XException e) {
		// The exception's message is filled into the login_failed format string before it is
		// shown.
		activity.showTitledDialog(String.format(activity.getString(StringIds.login_failed), e.getMessage()));
	}
}
