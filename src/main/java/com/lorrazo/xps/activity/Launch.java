/*
 * Runs app start-up in a fixed order: read the global config, get the group if needed, open
 * XPSService, log in if set to, then sync the config, where dataDidFinish or dataDidFail decides
 * what follows. The login leads to the sync whether it works or fails. Every way into the app goes
 * through openHome, which may show the guide first, then registers push, records the start and
 * finishes. Dialogs are managed ones built by id in onCreateDialog; both upgrade buttons end in
 * afterUpgradeDialog, which upgradeRequired steers.
 */
package com.lorrazo.xps.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.lorrazo.lib.UserLoginProcess;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSDataListener;
import com.lorrazo.lib.XPSService;
import com.lorrazo.lib.XPSStat;
import com.lorrazo.push.ServiceManager;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.LayoutRes;
import com.lorrazo.xps.StringIds;
import com.lorrazo.xps.ViewIds;
import com.lorrazo.xps.XpsApp.AppHelper;
import com.lorrazo.xps.bar.GuideListener;
import com.lorrazo.xps.bar.GuideView;

/**
 * The start page: asks for the group when none is set, opens the service, brings the config and
 * channels up to date, then opens the home channel and closes. Every page comes back here when the
 * service is not open.
 */
public class Launch extends Activity implements XPSDataListener, View.OnClickListener, UserLoginProcess.Callback, GuideListener {
	/**
	 * Managed dialog ids for showDialog, removeDialog and onCreateDialog.
	 */
	static final int DIALOG_PROGRESS = 1;
	static final int DIALOG_GROUP = 2;
	static final int DIALOG_UPGRADE = 3;

	/**
	 * Hidden while a sync runs; shown only after a sync fails with no stored channels to fall back
	 * on.
	 */
	private View retryButton;
	/**
	 * Set on the first openHome during first use, so the second openHome (from onGuideFinished)
	 * skips the guide.
	 */
	GuideView guide;
	/** the sync ended in 65541: without the upgrade the app can't go on */
	boolean upgradeRequired;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new push id (ServiceManager.handlePushIdCallback) is kept for the next registration.
		if ("x_pushid".equals(getIntent().getStringExtra("x_target")) && XPSService.getInstance().isOpened()) {
			XPSService.getInstance().getConfig().setConfig("pushid", getIntent().getStringExtra("x_pushid"));
			// A push-id launch only stores the id and closes, showing nothing.
			finish();
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(LayoutRes.launch);
		retryButton = findViewById(ViewIds.launchRetry);
		retryButton.setOnClickListener(this);

		// Leaving the app clears the config with the service; it is read again here.
		XPSService.getInstance().getConfig().initGlobal();
		// The group dialog opens the service and starts the sync itself when it is confirmed.
		if (XPSService.getInstance().getConfig().needInputGroup()) {
			showDialog(DIALOG_GROUP);
		} else {
			XPSService.getInstance().open();
			// With auto-login on, the user signs in again before the sync, which follows either way.
			XPSConfig config = XPSService.getInstance().getConfig();
			if (config.isAutoLogin() && config.getUserName() != null && config.getUserPass() != null)
				new UserLoginProcess(this).login(config.getUserName(), config.getUserPass(), true);
			else
				sync();
		}
	}

	@Override
	public void onLoginSuccess() {
		sync();
	}

	/**
	 * A failed login is not shown here; the sync goes on just as after a success.
	 */
	@Override
	public void onLoginFailed(XException e) {
		sync();
	}

	/**
	 * Hides retry and shows a progress dialog that can't be dismissed; dataDidFinish or
	 * dataDidFail removes it.
	 */
	private void sync() {
		retryButton.setVisibility(View.GONE);
		showDialog(DIALOG_PROGRESS);
		XPSService.getInstance().syncConfig(1, this);
	}

	/**
	 * Retry after a failed first sync.
	 */
	@Override
	public void onClick(View v) {
		sync();
	}

	@Override
	public void dataDidFinish(int result) {
		if (0 != result)
			return;
		removeDialog(DIALOG_PROGRESS);
		// An offered upgrade is asked about before home; upgradeRequired stays false, so either
		// button goes on to home.
		if (XPSService.getInstance().getConfig().hasUpgrade())
			showDialog(DIALOG_UPGRADE);
		else
			openHome();
	}

	/**
	 * A required upgrade (65541) stops here at the upgrade dialog. Otherwise, with channels from an
	 * earlier sync the app goes on offline; without them there is nothing to show, so the error is
	 * shown and the user may retry.
	 */
	@Override
	public void dataDidFail(XException e) {
		removeDialog(DIALOG_PROGRESS);
		XPSService service = XPSService.getInstance();
		if (65541 == e.Code) {
			upgradeRequired = true;
			showDialog(DIALOG_UPGRADE);
		} else if (service.getHomeChannel() != null) {
			XLog.getLog().error("sync failed, going on offline: " + e.getMessage());
			service.setOnline(false);
			openHome();
		} else {
			AppHelper.showError(this, e);
			retryButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the home channel as the home intent, passes any launch target on as a StartupScript,
	 * registers push and finishes this page, so Launch never stays beneath home.
	 */
	void openHome() {
		XPSService service = XPSService.getInstance();
		// On first use the guide comes first; its end opens the home page.
		if (service.isFirstUse() && guide == null) {
			guide = new GuideView(this);
			// If loadGuides returns false, the page goes on to home at once; otherwise the guide
			// replaces the layout, and onGuideFinished calls back here.
			if (guide.loadGuides(this)) {
				setContentView(guide);
				return;
			}
		}
		XPSDataIntent intent = new XPSDataIntent(this, service.getHomeChannel());
		intent.putExtra("x_home", true);
		String target = getIntent().getStringExtra("x_target");
		// The x_pushid target only carries a push id, so it is never run as a startup script.
		if (target != null && !"x_pushid".equals(target))
			intent.putExtra("x_script", new StartupScript(target));
		service.setHomeIntent(intent);
		intent.open(this);
		XPSConfig config = service.getConfig();
		ServiceManager push = new ServiceManager(getApplicationContext());
		push.setConnectUrl(config.getStrConfig("url-push"));
		// Launch is passed as the page that receives a new push id, which onCreate's x_pushid
		// branch stores.
		push.registerApp(config.getAppId(), config.getStrConfig("pushid"), Launch.class);
		XPSStat.statStart(this);
		finish();
	}

	/**
	 * After an optional upgrade the app goes on home; a required one leaves the app.
	 */
	void afterUpgradeDialog() {
		if (!upgradeRequired) {
			openHome();
			return;
		}
		// The service is closed before the page finishes, so nothing is left open.
		XPSService.getInstance().close();
		finish();
	}

	@Override
	public void onGuideFinished() {
		openHome();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (DIALOG_PROGRESS == id) {
			// Can't be cancelled, so the user can't leave start-up in the middle of a sync.
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(getString(StringIds.sync_progress));
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			return dlg;
		}
		if (DIALOG_GROUP == id) {
			// The group is trimmed on confirm, which also turns auto-login on, opens the service
			// and starts the sync that onCreate skipped.
			final EditText text = new EditText(this);
			text.setSingleLine();
			return new AlertDialog.Builder(this)
				.setTitle(StringIds.group_title)
				.setView(text)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						XPSConfig config = XPSService.getInstance().getConfig();
						config.setGroup(text.getText().toString().trim());
						config.setAutoLogin(true);
						XPSService.getInstance().open();
						sync();
					}
				})
				.create();
		}
		if (DIALOG_UPGRADE == id) {
			// Can't be cancelled: the user must choose now or later, and afterUpgradeDialog
			// handles both.
			return new AlertDialog.Builder(this)
				.setTitle(StringIds.upgrade_title)
				.setCancelable(false)
				.setPositiveButton(StringIds.upgrade_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The upgrade link opens in the browser, then the app goes on or leaves as
						// afterUpgradeDialog decides.
						XPSDataIntent.openInBrowser(Launch.this, XPSService.getInstance().getConfig().getUpgradeUrl());
						afterUpgradeDialog();
					}
				})
				.setNegativeButton(StringIds.upgrade_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						afterUpgradeDialog();
					}
				})
				.create();
		}
		return super.onCreateDialog(id);
	}
}
