/*
 * Shows a list of mail providers plus an "other" option. Choosing one opens AddEmailActivity for a
 * result, with that provider's SMTP server from Base in the SMTP extra, or with no extra for
 * "other". When that screen reports RESULT_OK this one finishes too, so a successful add returns
 * past the chooser. The optional EXTRA_START_FROM text relabels the back button.
 */
package com.velralio.konan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velralio.konan.util.Base;

public class AddPrinterActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code matched in onActivityResult; only this request closes the screen on success.
	 */
	private static final int REQUEST_ADD_MAIL_CODE = 101;
	Button mLeftButton;
	RelativeLayout mQQMailRl;
	RelativeLayout m163MailRl;
	RelativeLayout m126MailRl;
	RelativeLayout mGmailRl;
	Button mOtherMailBtn;
	public static final String EXTRA_START_FROM = "extra.start.from";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_printer);
		mQQMailRl = (RelativeLayout) findViewById(R.id.qq_mail);
		m163MailRl = (RelativeLayout) findViewById(R.id.net_163_mail);
		m126MailRl = (RelativeLayout) findViewById(R.id.net_126_mail);
		mGmailRl = (RelativeLayout) findViewById(R.id.gmail);
		mOtherMailBtn = (Button) findViewById(R.id.other_mail);
		mLeftButton = (Button) findViewById(R.id.printer_settings);

		mQQMailRl.setOnClickListener(this);
		m163MailRl.setOnClickListener(this);
		m126MailRl.setOnClickListener(this);
		mGmailRl.setOnClickListener(this);
		mOtherMailBtn.setOnClickListener(this);
		mLeftButton.setOnClickListener(this);

		setupTitleBar();
	}

	private void setupTitleBar() {
		// A null or empty extra keeps the layout's label.
		String startFrom = getIntent().getStringExtra(EXTRA_START_FROM);
		if (startFrom != null && !startFrom.equals("")) {
			mLeftButton.setText(startFrom);
		}
	}

	@Override
	public void onClick(View v) {
		// Built on every click but started only by the provider and "other" cases. other_mail adds
		// no extra, so AddEmailActivity opens with a blank server.
		Intent intent = new Intent(this, AddEmailActivity.class);

		switch (v.getId()) {
		case R.id.printer_settings:
			finish();
			break;
		case R.id.other_mail:
			startActivityForResult(intent, REQUEST_ADD_MAIL_CODE);
			break;
		case R.id.qq_mail:
			intent.putExtra(Base.SMTP_EXTRA, Base.SMTP_SERVER_QQ);
			startActivityForResult(intent, REQUEST_ADD_MAIL_CODE);
			break;
		case R.id.net_163_mail:
			intent.putExtra(Base.SMTP_EXTRA, Base.SMTP_SERVER_163);
			startActivityForResult(intent, REQUEST_ADD_MAIL_CODE);
			break;
		case R.id.gmail:
			intent.putExtra(Base.SMTP_EXTRA, Base.SMTP_SERVER_GMAIL);
			startActivityForResult(intent, REQUEST_ADD_MAIL_CODE);
			break;
		case R.id.net_126_mail:
			intent.putExtra(Base.SMTP_EXTRA, Base.SMTP_SERVER_126);
			startActivityForResult(intent, REQUEST_ADD_MAIL_CODE);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leaving AddEmailActivity by back or cancel returns a non-OK code and keeps the chooser
		// open.
		if (requestCode == REQUEST_ADD_MAIL_CODE && resultCode == RESULT_OK) {
			finish();
		}
	}
}
