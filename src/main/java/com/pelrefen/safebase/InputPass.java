/*
 * Shows a numeric keypad that must be satisfied with the password passed in by the launching
 * intent. Each digit key appends to one shared entry string and displays it. The activity finishes
 * with RESULT_OK as soon as the entry equals the password, or when OK is pressed on a match. C and
 * a wrong OK both clear the entry, and a wrong OK also shows a toast; leaving any other way ends
 * with the platform's default cancelled result.
 */
package com.pelrefen.safebase;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.R;
import com.pelrefen.utils.Utils;

public class InputPass extends Activity implements View.OnClickListener {

	private Button btnPass1, btnPass2, btnPass3, btnPass4, btnPass5, btnPass6,
			btnPass7, btnPass8, btnPass9, btnPass0, btnPassC;
	private ImageButton btnPassOk;
	private EditText edInputText;
	/**
	 * Digits typed so far; emptied on C, on a wrong OK and on success.
	 */
	String inputPass = "";
	String mPassword;

	TextView passwordDisplay;
	LinearLayout lockScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.lockscreen);
		super.onCreate(savedInstanceState);

		// The launching intent must carry a "pass" string extra, since every check below calls
		// equals on this value.
		mPassword = getIntent().getExtras().getString("pass");

		passwordDisplay = (TextView) findViewById(R.id.password_display);
		lockScreen = (LinearLayout) findViewById(R.id.lock_screen);

		Utils.setBackground(lockScreen, InputPass.this);

		btnPass1 = (Button) findViewById(R.id.btnPass1);
		btnPass2 = (Button) findViewById(R.id.btnPass2);
		btnPass3 = (Button) findViewById(R.id.btnPass3);
		btnPass4 = (Button) findViewById(R.id.btnPass4);
		btnPass5 = (Button) findViewById(R.id.btnPass5);
		btnPass6 = (Button) findViewById(R.id.btnPass6);
		btnPass7 = (Button) findViewById(R.id.btnPass7);
		btnPass8 = (Button) findViewById(R.id.btnPass8);
		btnPass9 = (Button) findViewById(R.id.btnPass9);
		btnPass0 = (Button) findViewById(R.id.btnPass0);
		btnPassC = (Button) findViewById(R.id.btnPassC);
		btnPassOk = (ImageButton) findViewById(R.id.btnPassOk);

		btnPass1.setOnClickListener(this);

		btnPass2.setOnClickListener(this);

		btnPass3.setOnClickListener(this);

		btnPass4.setOnClickListener(this);

		btnPass5.setOnClickListener(this);

		btnPass6.setOnClickListener(this);

		btnPass7.setOnClickListener(this);

		btnPass8.setOnClickListener(this);

		btnPass9.setOnClickListener(this);

		btnPass0.setOnClickListener(this);

		btnPassC.setOnClickListener(this);

		btnPassOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every key shares this one listener and is told apart by its view id.
		switch (v.getId()) {
		case R.id.btnPass1:
			addDigit(1);
			break;
		case R.id.btnPass2:
			addDigit(2);
			break;
		case R.id.btnPass3:
			addDigit(3);
			break;
		case R.id.btnPass4:
			addDigit(4);
			break;
		case R.id.btnPass5:
			addDigit(5);
			break;
		case R.id.btnPass6:
			addDigit(6);
			break;
		case R.id.btnPass7:
			addDigit(7);
			break;
		case R.id.btnPass8:
			addDigit(8);
			break;
		case R.id.btnPass9:
			addDigit(9);
			break;
		case R.id.btnPassC:
			inputPass = "";
			passwordDisplay.setText("");
			break;
		case R.id.btnPass0:
			addDigit(0);
			break;
		case R.id.btnPassOk:
			// OK matters for an empty stored password: addDigit can never match "" because its
			// entry is never empty after appending, but OK with no digits typed does.
			if (mPassword.equals(inputPass)) {
				inputPass = "";
				setResult(RESULT_OK);
				finish();
			} else {
				inputPass = "";
				passwordDisplay.setText("");
				Toast.makeText(
						InputPass.this,
						getString(R.string.wrong_password_text),
						Toast.LENGTH_LONG).show();
			}

			break;
		}
	}

	/**
	 * Example with password "42": pressing 4 gives "4", no match; pressing 2 gives "42", which
	 * matches and finishes at once. No length cap exists, so after an extra digit the entry cannot
	 * match until C clears it.
	 */
	public void addDigit(int digit) {

		inputPass = inputPass + digit;

		passwordDisplay.setText(inputPass);

		if (mPassword.equals(inputPass)) {
			inputPass = "";
			setResult(RESULT_OK);
			finish();
		}
	}
}
