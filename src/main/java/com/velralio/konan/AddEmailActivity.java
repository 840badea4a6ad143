/*
 * Collects an SMTP server, user name and password, checks them by connecting through MailSender on
 * a background task, and on success saves them as a new Printer via PrinterManager and finishes
 * with RESULT_OK. The title and server field are prefilled from the Base.SMTP_EXTRA intent extra.
 * checkEmailAndSave copies the form into mSmtpServer, mUserName and mPassword. CheckAsyncTask then
 * reads these from the background thread through checkEmail and again in saveEmail, so they must
 * be set before the task starts and left unchanged until it ends.
 */
package com.velralio.konan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velralio.konan.manager.PrinterManager;
import com.velralio.konan.util.Base;
import com.velralio.konan.util.Printer;
import com.velralio.konan.util.email.MailSender;

import javax.mail.MessagingException;

public class AddEmailActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "KONAN";
	Button mAddPrinterBtn;
	Button mFinishBtn;
	TextView mTitle;
	EditText mSmtpEt;
	EditText mUserNameEt;
	EditText mPasswordEt;
	String mSmtpServer;
	String mUserName;
	String mPassword;
	Resources mRes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_email);
		mRes = getResources();
		mAddPrinterBtn = (Button) findViewById(R.id.add_the_printer);
		mFinishBtn = (Button) findViewById(R.id.finish);
		mTitle = (TextView) findViewById(R.id.title);
		mSmtpEt = (EditText) findViewById(R.id.smtp_server);
		mUserNameEt = (EditText) findViewById(R.id.username);
		mPasswordEt = (EditText) findViewById(R.id.password);

		setup();
	}

	/**
	 * setup smtp server and mail name.
	 */
	private void setup() {
		// A known server constant picks a matching title. An unrecognised non-null value keeps the
		// layout's title but still fills the server field, while no extra leaves the server blank
		// and shows the other_mail title.
		mSmtpServer = getIntent().getStringExtra(Base.SMTP_EXTRA);
		if (mSmtpServer != null) {
			if (mSmtpServer.equals(Base.SMTP_SERVER_QQ)) {
				mTitle.setText(R.string.qq_mail);
			} else if (mSmtpServer.equals(Base.SMTP_SERVER_163)) {
				mTitle.setText(R.string.net_163_mail);
			} else if (mSmtpServer.equals(Base.SMTP_SERVER_GMAIL)) {
				mTitle.setText(R.string.gmail_mail);
			} else if (mSmtpServer.equals(Base.SMTP_SERVER_126)) {
				mTitle.setText(R.string.net_126_mail);
			} else if (mSmtpServer.equals(Base.SMTP_SERVER_HOTMAIL)){
				mTitle.setText(R.string.hotmail_mail_name);
			} else if (mSmtpServer.equals(Base.SMTP_SERVER_YAHOO)){
				mTitle.setText(R.string.yahoo_mail_name);
			}
			mSmtpEt.setText(mSmtpServer);
		} else {
			mTitle.setText(R.string.other_mail);
		}

		mAddPrinterBtn.setOnClickListener(this);
		mFinishBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// This button only closes the screen; nothing is saved.
		case R.id.add_the_printer:
			finish();
			break;
		case R.id.finish:
			checkEmailAndSave();
			break;
		}
	}

	private void checkEmailAndSave() {
		if (checkNetworkStatus()) {
			// These reads overwrite the mSmtpServer value taken from the intent, so whatever is in
			// the server field is what gets checked and saved.
			mUserName = mUserNameEt.getText().toString();
			mSmtpServer = mSmtpEt.getText().toString();
			mPassword = mPasswordEt.getText().toString();

			if (mSmtpServer == null || mSmtpServer.equals("")) {
				Toast.makeText(this, R.string.enter_smtp, Toast.LENGTH_SHORT)
						.show();

				return;
			}

			if (mUserName == null || mUserName.equals("")) {
				Toast.makeText(this, R.string.enter_user, Toast.LENGTH_SHORT)
						.show();

				return;
			}

			if (mPassword == null || mPassword.equals("")) {
				Toast.makeText(this, R.string.enter_password,
						Toast.LENGTH_SHORT).show();

				return;
			}

			CheckAsyncTask checkMail = new CheckAsyncTask();
			checkMail.execute();
		} else {
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.network_error)
					.setMessage(R.string.network_off).create();
			dialog.show();

		}
	}

	private boolean checkNetworkStatus() {
		ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = con
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = con
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if ((wifiInfo != null && wifiInfo.isConnectedOrConnecting())
				|| (mobileInfo != null && mobileInfo.isConnectedOrConnecting())) {
			return true;
		} else {
			return false;
		}
	}

	/** AsyncTask to check email and save. */
	private class CheckAsyncTask extends AsyncTask<String, Integer, Integer> {
		ProgressDialog waitDialog;

		@Override
		protected Integer doInBackground(String... params) {
			Log.i(TAG, "check mail in background.");
			return checkEmail();
		}

		@Override
		protected void onPreExecute() {
			waitDialog = new ProgressDialog(AddEmailActivity.this);
			waitDialog.setMessage(mRes.getString(R.string.wait_verify));
			// Cancelling the progress dialog cancels the task with interruption. AsyncTask then
			// skips onPostExecute, so nothing is saved and no error is shown.
			waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CheckAsyncTask.this.cancel(true);
				}

			});
			waitDialog.show();
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(Integer result) {
			// Maps the code from checkEmail to a message: -13 cannot connect, -12 unknown host,
			// and -11 and -1 both authentication error. A code of 0 saves, toasts and finishes
			// with RESULT_OK. Any non-zero code then shows an alert titled authentication_failed;
			// for example, -12 shows unknown_smtp_host.
			int errorString = 0;
			if (waitDialog != null) {
				waitDialog.dismiss();
			}
			switch (result) {
			case -13:
				errorString = R.string.cant_connect_smtp_host;
				break;
			case -12:
				errorString = R.string.unknown_smtp_host;
				break;
			// fall through.
			case -11:
			case -1:
				errorString = R.string.authentication_error;
				break;
			case 0:
				saveEmail();
				Toast.makeText(AddEmailActivity.this, R.string.add_mail_success,
						Toast.LENGTH_SHORT).show();
				AddEmailActivity.this.setResult(RESULT_OK);
				finish();
				break;

			default:
				break;
			}
			if (result != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						AddEmailActivity.this);
				builder.setTitle(R.string.authentication_failed)
						.setMessage(errorString)
						.setPositiveButton(R.string.ok, null);
				AlertDialog d = builder.create();
				d.show();
			}
			super.onPostExecute(result);

		}
	}

	/**
	 * Runs on the background thread and returns 0 when validate succeeds. On failure, the start of
	 * the exception message picks the code: a message beginning "Unknown SMTP host" gives -12, and
	 * an unmatched or null message gives -1.
	 */
	private Integer checkEmail() {
		MailSender sender = new MailSender(mUserName, mPassword, mSmtpServer);
		try {
			sender.validate();
		} catch (MessagingException e) {
			if (e != null) {
				e.printStackTrace();
				String exceptionString = e.getMessage();
				if (exceptionString != null) {
					if (exceptionString
							.startsWith("Could not connect to SMTP host")) {
						return -13;
					} else if (exceptionString.startsWith("Unknown SMTP host")) {
						return -12;
					} else if (exceptionString.startsWith("535 Error")) {
						return -11;
					}
				}
			}
			return -1;
		}
		return 0;
	}

	/**
	 * The user name is stored as the printer's email address, together with the password and the
	 * server that passed the check.
	 */
	private void saveEmail() {
		Printer printer = new Printer();
		printer.setEmail(mUserName);
		printer.setPassword(mPassword);
		printer.setSmtpServer(mSmtpServer);
		PrinterManager.getInstance(this).addPrinter(printer);
	}
}
