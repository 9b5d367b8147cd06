/*
 * Runs a two-step login through form callbacks. login or reLogin marks a login as pending and
 * opens the login form, and the first successful dataDidFinish fills the form fields and posts the
 * form back to this same listener. The second success, with nothing pending, stores the
 * credentials and reports success. loginPending alone tells the two completions apart, and a
 * failure at either step clears it and reports the exception.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.util.XException;

public class UserLoginProcess implements XPSDataListener {
	private XPSForm form;
	private String userName;
	private String userPass;
	private boolean loginPending = false;
	private boolean autoLogin;
	private Callback callback;
	
	public static interface Callback {
		/** 登录成功 */
		void onLoginSuccess();
		/** 登录失败 */
		void onLoginFailed(XException e);
	}
	
	public UserLoginProcess(Callback callback) {
		super();
		this.loadLoginForm();
		this.callback = callback;
	}
	private void loadLoginForm() {
		XPSService s = XPSService.getInstance();
		XPSConfig config = s.getConfig();
		String url = config.getLoginForm();
		if (url != null)
			this.form = s.getForm(url);
		
		// When no form URL is configured, or no form exists for it, an empty form with guid
		// "loginform" is used.
		if (this.form == null) {
			form = new XPSForm(null);
			form.guid = "loginform";
		}
	}
	
	public void dataDidFail(XException e) {
		this.loginPending = false;
		if (this.callback != null)
			this.callback.onLoginFailed(e);
	}

	public void dataDidFinish(int result) {
		// A non-zero result calls neither callback and leaves loginPending unchanged.
		if (result == 0) {
			XPSConfig config = XPSService.getInstance().getConfig();
			// 表单已打开，填写字段后提交
			if (loginPending == true) {
				loginPending = false;
				XDataArray allChilds = new XDataArray(2);
				allChilds.addAllData(this.form.getChilds());
				for (XPSFormField item: (Iterable<XPSFormField>)(Iterable)allChilds) {
					if (item.name != null && item.name.length() > 0) {
						if ("username".equalsIgnoreCase(item.name))
							item.setValue(this.userName);
						else if ("password".equalsIgnoreCase(item.name))
							item.setValue(this.userPass);
						else {
							// Other named fields are filled from the config key "login_" plus the
							// field name, so a field "captcha" reads "login_captcha". A field is
							// left as it is when that value is null.
							String value = config.getStrConfig("login_" + item.name);
							if (value != null)
								item.setValue(value);
						}
					}
				}
				
				XPSService.getInstance().postForm(form, this);
				
			} else { // 表单提交成功，保存用户名和密码到配置
				config.setUserName(this.userName);
				// The password is saved only for auto-login, while the auto-login choice is saved
				// either way.
				if (autoLogin == true)
					config.setUserPass(userPass);
				config.setAutoLogin(autoLogin);
				
				if (this.callback != null)
					this.callback.onLoginSuccess();
			}
		}
	}
	
	public void reLogin() {
		// Reuses the name, password and auto-login choice from the last login call.
		this.loginPending = true;
		this.form.open(1, this);
	}
	
	public void login(String userName, String userPass, boolean autoLogin) {
		this.autoLogin = autoLogin;
		this.userName = userName;
		if (userPass == null)
			this.userPass = "";
		else
			this.userPass = userPass;
		loginPending = true;
		this.form.open(1, this);
	}
	public XPSForm getForm() {
		return form;
	}
}
