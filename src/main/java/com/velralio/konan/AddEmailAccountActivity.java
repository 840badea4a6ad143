/*
 * Lets the user enter or edit a mail-receiving account, checks it against the server off the UI
 * thread, and only on success stores it through EmailAccountsManager and returns it to the caller.
 * An account passed in EXTRA_EMAIL_ACCOUNT is edited in place; without one, a new account starts
 * as IMAP with no security. The protocol and security dialogs write their index straight into
 * mEmailAccount and reset the port. The text fields are copied into mEmailAccount only when Finish
 * passes every check, and ValidateEmailAccountTask then reads that same object.
 */
package com.velralio.konan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velralio.konan.manager.EmailAccountsManager;
import com.velralio.konan.util.email.EmailAccount;
import com.velralio.konan.util.email.MailReceiver;

import java.util.regex.Pattern;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.net.ssl.SSLException;

public class AddEmailAccountActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Intent extra key used both to receive an account to edit and to return the saved account in
	 * the result intent.
	 */
	public static final String EXTRA_EMAIL_ACCOUNT = "email.account";
	
	TextView mTitleTv;
	EditText mEmailAddrEt;
	EditText mUsernameEt;
	EditText mPswdEt;
	EditText mServerAddrEt;
	EditText mServerPortEt;
	TextView mServerAddrTv;
	
	Button mProtocolBtn;
	Button mSecurityTypeBtn;
	
	Button mBackBtn;
	Button mFinishBtn;
	
	/**
	 * The account being created or edited. Dialog choices update it at once, text fields only
	 * after the checks in addEmailAccount, and the background task and the result intent use this
	 * same instance.
	 */
	EmailAccount mEmailAccount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_email_account);
		
		// initViews must run first: it assigns the view fields that initViewsValue writes into. It
		// also sets the IMAP labels and the plain IMAP port, which match the defaults a new
		// account gets below.
		initViews();
		
		mEmailAccount = getIntent().getParcelableExtra(EXTRA_EMAIL_ACCOUNT);
		
		// No extra means a new account, set to IMAP with no security to agree with the labels
		// initViews already shows. An existing account instead overwrites the form and switches
		// the title to the settings text.
		if(mEmailAccount == null){
			mEmailAccount = new EmailAccount();
			mEmailAccount.setSelectedSecurityTypeIndex(EmailAccount.NONE_INDEX);
			mEmailAccount.setSelectedProtocolIndex(EmailAccount.IMAP_INDEX);
		}else{
			initViewsValue();
			mTitleTv.setText(R.string.mail_account_settings);
		}
	}

	private void initViews(){
		mTitleTv = (TextView)findViewById(R.id.title);
		
		mEmailAddrEt = (EditText)findViewById(R.id.email_address_et);
		mUsernameEt = (EditText)findViewById(R.id.username_et);
		mPswdEt = (EditText)findViewById(R.id.password_et);
		mServerAddrEt = (EditText)findViewById(R.id.server_address_et);
		mServerAddrTv = (TextView)findViewById(R.id.server_address_text);
		mServerAddrTv.setText(R.string.imap_server);
		mServerPortEt = (EditText)findViewById(R.id.server_port_et);
		mServerPortEt.setText(EmailAccount.DEFAULT_IMAP_PORT);
		mProtocolBtn = (Button)findViewById(R.id.protocol);
		mProtocolBtn.setText(R.string.imap);
		mSecurityTypeBtn = (Button)findViewById(R.id.security_type);
		mSecurityTypeBtn.setText(R.string.none);
		mBackBtn = (Button)findViewById(R.id.back);
		mFinishBtn = (Button)findViewById(R.id.finish);
		
		mProtocolBtn.setOnClickListener(this);
		mSecurityTypeBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mFinishBtn.setOnClickListener(this);
		
	}
	
	/**
	 * Copies an existing account into the form. A null value leaves the field as initViews set it,
	 * so a missing port keeps the IMAP default. The stored indices must lie within PROTOCOLS and
	 * SECURITYTYPES, or the lookups at the end throw.
	 */
	private void initViewsValue(){
		String emailAddr = mEmailAccount.getEmailAddress();
		String userName = mEmailAccount.getUsername();
		String password = mEmailAccount.getPassword();
		String serverAddr = mEmailAccount.getServerAddress();
		String serverPort = mEmailAccount.getServerPort();
		int protocolIndex = mEmailAccount.getSelectedProtocolIndex();
		int securityIndex = mEmailAccount.getSelectedSecurityTypeIndex();
		
		if(emailAddr != null){
			mEmailAddrEt.setText(emailAddr);
		}
		
		if(userName != null){
			mUsernameEt.setText(userName);
		}
		
		if(password != null){
			mPswdEt.setText(password);
		}
		
		if(serverAddr != null){
			mServerAddrEt.setText(serverAddr);
		}
		
		if(serverPort != null){
			mServerPortEt.setText(serverPort);
		}
		
		// Any protocol index other than POP3 is labelled as an IMAP server.
		if(protocolIndex == EmailAccount.POP3_INDEX){
			mServerAddrTv.setText(R.string.pop_server);
		}else{
			mServerAddrTv.setText(R.string.imap_server);
		}
		
		mProtocolBtn.setText(EmailAccount.PROTOCOLS[protocolIndex]);
		mSecurityTypeBtn.setText(EmailAccount.SECURITYTYPES[securityIndex]);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.finish:
				addEmailAccount();
				break;
			case R.id.back:
				finish();
				break;
			case R.id.protocol:
				selectReceiveProtocol();
				break;
			case R.id.security_type:
				selectSecurityType();
				break;
		}
	}
	
	/**
	 * Preselects the account's current protocol; the position the user taps is passed as an index
	 * to mSelectReceiveProtocolListener.
	 */
	private void selectReceiveProtocol() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.protocol);

		int selectedItem = mEmailAccount.getSelectedProtocolIndex();
		builder.setSingleChoiceItems(R.array.email_protocol_array,
				selectedItem, mSelectReceiveProtocolListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void selectSecurityType() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.security_type);

		int selectedItem = mEmailAccount.getSelectedSecurityTypeIndex();
		builder.setSingleChoiceItems(R.array.email_security_type_array,
				selectedItem, mSelectSecurityTypeListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	/**
	 * The dialog passes the row position in email_protocol_array, and the same number indexes
	 * EmailAccount.PROTOCOLS and is stored as the protocol index. The resource array and PROTOCOLS
	 * must therefore list protocols in the same order.
	 */
	DialogInterface.OnClickListener mSelectReceiveProtocolListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			mProtocolBtn.setText(EmailAccount.PROTOCOLS[which]);
			mEmailAccount.setSelectedProtocolIndex(which);
			
			if(mEmailAccount.getSelectedProtocolIndex() == EmailAccount.IMAP_INDEX){
				mServerAddrTv.setText(R.string.imap_server);
			}else if(mEmailAccount.getSelectedProtocolIndex() == EmailAccount.POP3_INDEX){
				mServerAddrTv.setText(R.string.pop_server);
			}
			
			// Changing the protocol replaces any port the user typed with that protocol's default
			// for the current security type.
			setDefaultServerPort();
			
		}
	};
	
	
	/**
	 * Keeps the same index contract between email_security_type_array and SECURITYTYPES. The port
	 * is reset here too because its default depends on the security type.
	 */
	DialogInterface.OnClickListener mSelectSecurityTypeListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			mSecurityTypeBtn.setText(EmailAccount.SECURITYTYPES[which]);
			mEmailAccount.setSelectedSecurityTypeIndex(which);
			
			setDefaultServerPort();
		}
	};
	
	/**
	 * Picks the port from the protocol and from whether security is SSL; every other security
	 * index gets the plain port. For example, POP3 with SSL gives DEFAULT_POP3_SSL_PORT, and IMAP
	 * with no security gives DEFAULT_IMAP_PORT. A protocol index that is neither IMAP nor POP3
	 * leaves the field unchanged.
	 */
	private void setDefaultServerPort(){
		if(mEmailAccount.getSelectedProtocolIndex() == EmailAccount.IMAP_INDEX){
			if(mEmailAccount.getSelectedSecurityTypeIndex() == EmailAccount.SSL_INDEX){
				mServerPortEt.setText(EmailAccount.DEFAULT_IMAP_SSL_PORT);
			}else{
				mServerPortEt.setText(EmailAccount.DEFAULT_IMAP_PORT);
			}
		}else if(mEmailAccount.getSelectedProtocolIndex() == EmailAccount.POP3_INDEX){
			if(mEmailAccount.getSelectedSecurityTypeIndex() == EmailAccount.SSL_INDEX){
				mServerPortEt.setText(EmailAccount.DEFAULT_POP3_SSL_PORT);
			}else{
				mServerPortEt.setText(EmailAccount.DEFAULT_POP3_PORT);
			}
		}
	}
	
	/**
	 * Checks in order: network first, then the email is present and matches
	 * Patterns.EMAIL_ADDRESS, then username, password, server address and port are non-empty. The
	 * first failure shows a toast and stops, so nothing is written to mEmailAccount. Only when
	 * every check passes are the values stored and the account handed to ValidateEmailAccountTask.
	 */
	private void addEmailAccount(){
		String emailAddr = mEmailAddrEt.getText().toString();
		String username = mUsernameEt.getText().toString();
		String password = mPswdEt.getText().toString();
		String serverAddr = mServerAddrEt.getText().toString();
		String serverPort = mServerPortEt.getText().toString();
		
		if(checkNetworkStatus()){
			if (emailAddr == null || emailAddr.equals("")) {
				Toast.makeText(this, R.string.hint_enter_email, Toast.LENGTH_SHORT).show();
			} else {
				// not valid email
 				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
 				if (!emailPattern.matcher(emailAddr).matches()) {
 					Toast.makeText(this, R.string.hint_enter_email, Toast.LENGTH_SHORT).show();
 					return;
 				}
 				
 				if (username == null || username.equals("")) {
 					Toast.makeText(this, R.string.hint_enter_username, Toast.LENGTH_SHORT).show();
 					return;
 				}
 				
 				if (password == null || password.equals("")) {
 					Toast.makeText(this, R.string.hint_enter_password, Toast.LENGTH_SHORT).show();
 					return;
 				}
 				
 				if (serverAddr == null || serverAddr.equals("")) {
 					Toast.makeText(this, R.string.hint_enter_server_address, Toast.LENGTH_SHORT).show();
 					return;
 				}
 				
 				if (serverPort == null || serverPort.equals("")) {
 					Toast.makeText(this, R.string.hint_enter_server_port, Toast.LENGTH_SHORT).show();
 					return;
 				}
 				
 				// Protocol and security indices are not set here; they were already written by the
 				// dialogs or by onCreate.
 				mEmailAccount.setEmailAddress(emailAddr);
 				mEmailAccount.setPassword(password);
 				mEmailAccount.setServerAddress(serverAddr);
 				mEmailAccount.setServerPort(serverPort);
 				mEmailAccount.setUsername(username);
 				
 				ValidateEmailAccountTask validateTask = new ValidateEmailAccountTask();
 				validateTask.execute(new EmailAccount[]{mEmailAccount});
 				
 			}
			
		}else{
			// Offline, none of the fields are checked and only an error dialog is shown.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.network_error)
                .setMessage(R.string.network_off);
            dialog.create().show();
		}
		
	}
	
	/**
	 * Check if the network is connected or not.
	 * 
	 * @return true if it is connected to Network, and false otherwise.
	 */
	private boolean checkNetworkStatus() {
		// Only Wi-Fi and mobile networks are consulted, and a network that is still connecting
		// counts as connected. A network type the device lacks returns null, which is treated as
		// not connected.
		ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = con
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if ((wifiInfo != null && wifiInfo.isConnectedOrConnecting())
				|| (mobileInfo != null && mobileInfo.isConnectedOrConnecting())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks the account away from the UI thread. onPreExecute shows a progress dialog, and
	 * doInBackground returns one of the RESULT_ constants or the exception message. onPostExecute
	 * then either saves and returns the account or shows a toast.
	 */
	class ValidateEmailAccountTask extends AsyncTask<EmailAccount, Integer, String>{
		
		private static final String RESULT_OK = "OK";
		private static final String RESULT_SSL_ERROR = "SSL_ERROR";
		private static final String RESULT_AUTHEN_ERROR = "AUTHEN_ERROR";
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			dialog = new ProgressDialog(AddEmailAccountActivity.this);
			String message = getResources()
					.getString(R.string.checking_account_settings);
			dialog.setMessage(message);
			dialog.show();
			
		}
		
		@Override
		protected String doInBackground(EmailAccount... params) {
			
			String result = "";
			
			// Only the first account passed in is used. The receiver logs in with the email
			// address and password; the username is not passed to it.
			String email = params[0].getEmailAddress();
			String password = params[0].getPassword();
			String serverAddr = params[0].getServerAddress();
			String serverPort = params[0].getServerPort();
			String protocol = params[0].getProtocol();
			String security = params[0].getSecurity();
			
			MailReceiver mailReceiver = new MailReceiver(email, password);
			mailReceiver.setServer(serverAddr, protocol, serverPort, security);
			
			try {
				mailReceiver.validate();
				result = RESULT_OK;
			} catch (MessagingException e) {
				// A chained SSLException is tested before authentication failure. So an SSL
				// problem reports SSL_ERROR even when the outer exception is an
				// AuthenticationFailedException.
				Exception nextException = e.getNextException();
				if (nextException != null
						&& nextException instanceof SSLException) {
					result = RESULT_SSL_ERROR;
				} else if (e instanceof AuthenticationFailedException) {
					result = RESULT_AUTHEN_ERROR;
				} else {
					// Any other failure returns the raw exception message, which may be null;
					// onPostExecute then falls back to the generic text.
					result = e.getMessage();
				}
				e.printStackTrace();
			}finally{
				// Closing runs after success and failure alike; an error while closing is only
				// logged and does not change the result.
				try {
					mailReceiver.close();
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// isShowing guards against dismissing a dialog that is no longer on screen.
			if(dialog.isShowing())
				dialog.dismiss();
			
			if(result != null && result.equals(RESULT_OK)){
				// On success the account is stored, returned in the result intent under
				// EXTRA_EMAIL_ACCOUNT, and the screen closes.
				EmailAccountsManager.getInstance(AddEmailAccountActivity.this).addAccount(mEmailAccount);
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra(EXTRA_EMAIL_ACCOUNT, mEmailAccount);
				// Activity.RESULT_OK is named in full because the task's own RESULT_OK string
				// constant shadows it inside this class.
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}else{
				String toastString = getResources().getString(R.string.settings_incorrect);
				// A null or empty result keeps the plain settings_incorrect text, and the SSL and
				// authentication codes get their own strings. Any other message is appended; for
				// example, a result of "timeout" shows the settings_incorrect text followed by "
				// timeout".
				if(result != null && !result.equals("")){
					if(result.equals(RESULT_SSL_ERROR)){
						toastString = getResources().getString(R.string.ssl_not_support);
					}else if(result.equals(RESULT_AUTHEN_ERROR)){
						toastString = getResources().getString(R.string.authentication_error);
					}else{
						toastString = toastString + " " + result;
					}
				}
				Toast.makeText(AddEmailAccountActivity.this, toastString, Toast.LENGTH_LONG).show();
			}
			
		}
		
		
		
	}
	
	

}
