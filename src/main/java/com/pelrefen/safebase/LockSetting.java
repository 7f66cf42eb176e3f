/*
 * Lets the user switch the lock on or off and set or change its password, storing both in the
 * preference file named by SecureBase under its ENABLE_LOCK_KEY and PASSWORD_KEY keys. The
 * checkbox writes the flag at once and, when enabling with no password stored, opens the
 * set-password dialog. Tapping the set-password text opens that dialog or the change-password
 * dialog, depending on whether a password exists. Both dialogs check their fields before writing.
 * A banner ad loads at the end of onCreate and stays hidden until it arrives.
 */
package com.pelrefen.safebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.R;
import com.pelrefen.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class LockSetting extends Activity implements View.OnClickListener {
	private TextView tvSetpass;
	private CheckBox cbLock;

	private SharedPreferences mySharedPreferences;
	/**
	 * MODE_PRIVATE keeps the preference file readable only by this app.
	 */
	int prefMode = Activity.MODE_PRIVATE;

	private LinearLayout layoutLockSetting;

	AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.lock_layout);
		super.onCreate(savedInstanceState);

		mySharedPreferences = getSharedPreferences(SecureBase.PREFS, prefMode);

		tvSetpass = (TextView) findViewById(R.id.setPass);
		cbLock = (CheckBox) findViewById(R.id.cblog);

		layoutLockSetting = (LinearLayout) findViewById(R.id.layout_lock_setting);
		Utils.setBackground(layoutLockSetting, LockSetting.this);

		// The stored flag is applied before the listener is attached, so restoring it neither
		// writes preferences nor opens a dialog.
		boolean isLock = mySharedPreferences.getBoolean(SecureBase.ENABLE_LOCK_KEY, false);
		cbLock.setChecked(isLock);
		tvSetpass.setOnClickListener(this);

		cbLock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor editor = mySharedPreferences.edit();
				editor.putBoolean(SecureBase.ENABLE_LOCK_KEY, isChecked);
				// commit writes synchronously, so the flag is stored before any dialog opens.
				editor.commit();
				if (isChecked) {
					tvSetpass.setEnabled(true);
					// An empty default means no password has been set yet; only then is the user
					// asked for one right away.
					if (mySharedPreferences.getString(SecureBase.PASSWORD_KEY, "").equals(
							"")) {
						dialogSetPass();
					}
				} else {
					tvSetpass.setEnabled(false);
				}
			}
		});
		callAds();
	}

	@Override
	public void onResume() {
		// adView is only assigned in callAds at the end of onCreate, hence the null checks in
		// these lifecycle methods.
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setPass:

			String currentPassword = mySharedPreferences.getString(
					SecureBase.PASSWORD_KEY, "");
			// An empty string stands for no password: first-time setup asks for no old password,
			// otherwise the change dialog requires it.
			if ("".equals(currentPassword)) {
				dialogSetPass();
			} else {
				dialogSetNewPass();
			}

			break;
		}
	}

	/**
	 * Saving needs the old field to equal the stored password, a non-empty new password, and a
	 * matching confirmation. Example: stored "12", old "12", new "" and confirm "" fails on
	 * emptiness and, since the old password was right, shows the not-same message. Cancel only
	 * dismisses the dialog and leaves the activity open.
	 */
	public void dialogSetNewPass() {

		LayoutInflater factory = LayoutInflater.from(this);
		final View setNewPassView = factory.inflate(R.layout.text_entry, null);
		final EditText oldPass = (EditText) setNewPassView
				.findViewById(R.id.old_pass);
		final EditText newPass = (EditText) setNewPassView
				.findViewById(R.id.new_pass);
		final EditText newPassConfirm = (EditText) setNewPassView
				.findViewById(R.id.new_pass_confirm);
		TextView view = (TextView) setNewPassView.findViewById(R.id.tvNote);
		Button button = (Button) setNewPassView.findViewById(R.id.btn_savepass);
		Button button1 = (Button) setNewPassView.findViewById(R.id.btn_cancel);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setIcon(R.drawable.ic_action_changepass)
				.setTitle(getString(R.string.set_new_password))
				.setView(setNewPassView);
		alert.setPositiveButton(getString(R.string.save_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String oldPassStr = oldPass.getText().toString();
						String newPassStr = newPass.getText().toString();
						String newPassConfirmStr = newPassConfirm.getText()
								.toString();
						// Read at click time rather than when the dialog opened.
						String storedPass = mySharedPreferences.getString(
								SecureBase.PASSWORD_KEY, "");

						if (storedPass.equals(oldPassStr) && !newPassStr.equals("")
								&& newPassStr.equals(newPassConfirmStr)) {
							SharedPreferences.Editor editor = mySharedPreferences
									.edit();
							editor.putString(SecureBase.PASSWORD_KEY, newPassStr);
							editor.commit();
							Toast.makeText(
									LockSetting.this.getApplicationContext(),
									LockSetting.this
											.getString(R.string.set_passwork_ok),
									Toast.LENGTH_LONG).show();
						} else {
							// The old password is checked first, so it is reported as wrong even
							// if the new fields also disagree.
							if (!storedPass.equals(oldPassStr)) {
								Toast.makeText(
										LockSetting.this
												.getApplicationContext(),
										LockSetting.this
												.getString(R.string.old_password_wrong),
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										LockSetting.this
												.getApplicationContext(),
										LockSetting.this
												.getString(R.string.new_pass_failed_not_same),
										Toast.LENGTH_LONG).show();
							}

						}
					}
				});
		alert.setNegativeButton(getString(R.string.cancel_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Saves only a non-empty password equal to its confirmation; otherwise a failure toast appears
	 * and nothing is stored. Unlike the change dialog, cancelling here closes the whole settings
	 * activity.
	 */
	public void dialogSetPass() {

		LayoutInflater inflater = LayoutInflater.from(this);
		final View viewSetpass = inflater.inflate(
				R.layout.set_password_laayout, null);
		final EditText inputPass = (EditText) viewSetpass
				.findViewById(R.id.edSetpass);
		final EditText inputPassCfm = (EditText) viewSetpass
				.findViewById(R.id.edcfmPass);
		Button button = (Button) viewSetpass.findViewById(R.id.btn_savepass);
		Button button1 = (Button) viewSetpass.findViewById(R.id.btn_cancel);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setIcon(R.drawable.ic_action_changepass).setTitle(
				getString(R.string.set_password));
		alertBuilder.setView(viewSetpass);
		alertBuilder.setPositiveButton(getString(R.string.done_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						String pass = inputPass.getText().toString();
						String conPass = inputPassCfm.getText().toString();

						if (pass != null && !pass.equals("")
								&& pass.equals(conPass)) {
							SharedPreferences.Editor editor = mySharedPreferences
									.edit();
							editor.putString(SecureBase.PASSWORD_KEY, pass);
							editor.commit();
							Toast.makeText(
									LockSetting.this.getApplicationContext(),
									LockSetting.this
											.getString(R.string.set_passwork_ok),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									LockSetting.this.getApplicationContext(),
									LockSetting.this
											.getString(R.string.set_pass_failed_reason),
									Toast.LENGTH_LONG).show();
						}
					}
				});
		alertBuilder.setNegativeButton(getString(R.string.cancel_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		// Cancelling the dialog, for example with back, does not reach the negative button
		// listener, so it is handled here as well.
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		AlertDialog alert = alertBuilder.create();
		alert.show();

	}

	/**
	 * The ad view starts hidden and is shown from onAdLoaded, so no blank space appears if the
	 * request fails or is slow.
	 */
	private void callAds() {
		adView = (AdView) this.findViewById(R.id.adView);
		adView.setVisibility(View.GONE);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
				super.onAdLoaded();
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

}
