/*
 * Shows the folders of the current email account and opens the message list for a chosen folder.
 * onCreate reads the current account from EmailAccountsManager and starts GetFolderTask. The task
 * shows a cancellable progress dialog and opens a MailReceiver on a background thread. It stores
 * each folder name in mFolderList as a map under FOLDER_NAME, then closes the receiver. Back on
 * the UI thread it binds the list through a SimpleAdapter or shows the error in a toast. The
 * settings button edits the account and fetches the folders again afterwards.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.velralio.konan.manager.EmailAccountsManager;
import com.velralio.konan.util.email.EmailAccount;
import com.velralio.konan.util.email.MailReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.mail.Folder;
import javax.mail.MessagingException;

public class EmailFoldersActivity extends Activity implements
		AdapterView.OnItemClickListener {
	/**
	 * Key of the folder name in each row map. SimpleAdapter reads it to fill R.id.folder_name, and
	 * onItemClick reads it to pass the name on.
	 */
	private static final String FOLDER_NAME = "folder.name";
	private static final int ACCOUNT_SETTINGS_CODE = 200;
	private static final int REQUEST_CODE_MAIL_LIST = 201;

	EmailAccount mEmailAccount;
	ProgressDialog mWaitdialog;

	ListView mFoldersLv;
	Button mBackBtn, mSettingsBtn;

	SimpleAdapter mAdapter;

	List<HashMap<String, Object>> mFolderList;

	Thread mGetFoldersThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_folders);

		mFoldersLv = (ListView) findViewById(R.id.email_folder_list);
		mBackBtn = (Button) findViewById(R.id.email_accounts);
		mSettingsBtn = (Button) findViewById(R.id.settings);

		mBackBtn.setOnClickListener(mOnClickListener);
		mSettingsBtn.setOnClickListener(mOnClickListener);

		EmailAccountsManager manager = EmailAccountsManager
				.getInstance(EmailFoldersActivity.this);
		mEmailAccount = manager.getCurrentEmailAccount();

		// With no current account nothing is fetched, no adapter is set and the list stays empty.
		initEmailFolders();
	}

	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent settingsIntent = null;
			switch (v.getId()) {
			case R.id.email_accounts:
				finish();
				break;

			case R.id.settings:
				settingsIntent = new Intent(EmailFoldersActivity.this,
						AddEmailAccountActivity.class);
				// The account is passed in for editing. On RESULT_OK the edited account comes back
				// in the result data.
				settingsIntent.putExtra(AddEmailAccountActivity.EXTRA_EMAIL_ACCOUNT, mEmailAccount);
				startActivityForResult(settingsIntent, ACCOUNT_SETTINGS_CODE);
				break;
			}
		}
	};

	private void initEmailFolders() {
		// A new list on each fetch, so folders are not listed twice and the list behind the shown
		// adapter is not changed from the worker thread.
		mFolderList = new ArrayList<HashMap<String, Object>>();
		if (mEmailAccount != null) {
			GetFolderTask getFoldersTask = new GetFolderTask();
			getFoldersTask.execute(mEmailAccount);
		}
	}

	private void setupEmailFoldersList() {
		// Called only after a fetch that succeeded and found at least one folder, so the item
		// click listener exists only then.
		mAdapter = new SimpleAdapter(this, mFolderList,
				R.layout.email_folder_item, new String[] { FOLDER_NAME },
				new int[] { R.id.folder_name });
		mFoldersLv.setAdapter(mAdapter);
		mFoldersLv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int itemPosition,
			long itemId) {
		if (checkNetworkStatus() == true) {
			// itemPosition indexes mFolderList, the same list the adapter was built on.
			HashMap<String, Object> map = mFolderList.get(itemPosition);
			if (null != map) {
				String folder = (String) map.get(FOLDER_NAME);
				Intent emailListIntent = new Intent(this,
						EmailListActivity.class);
				// The folder name and the account are passed as extras instead of through the
				// manager, so EmailListActivity gets both directly.
				emailListIntent.putExtra(EmailListActivity.EXTRA_EMAIL_FOLDER, folder);
				emailListIntent.putExtra(EmailListActivity.EXTRA_EMAIL_ACCOUNT, mEmailAccount);
				startActivityForResult(emailListIntent, REQUEST_CODE_MAIL_LIST);
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.network_error).setMessage(
					R.string.network_off);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A settings result carries the edited account, which becomes the current one.
		if (data != null && requestCode == ACCOUNT_SETTINGS_CODE
				&& resultCode == Activity.RESULT_OK) {

			EmailAccountsManager manager = EmailAccountsManager
					.getInstance(EmailFoldersActivity.this);
			manager.setCurrentEmailAccount((EmailAccount) data
					.getParcelableExtra(AddEmailAccountActivity.EXTRA_EMAIL_ACCOUNT));
			mEmailAccount = manager.getCurrentEmailAccount();

			initEmailFolders();
		} else if (requestCode == REQUEST_CODE_MAIL_LIST) {
			if (resultCode == Activity.RESULT_OK) {
				// Passing RESULT_OK up lets EmailAccountsActivity finish in turn, closing every
				// screen of the chain.
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * True if Wi-Fi or mobile data is connected or connecting; a missing NetworkInfo counts as not
	 * connected.
	 */
	private boolean checkNetworkStatus() {
		ConnectivityManager con = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		boolean wifi = false;
		boolean internet = false;
		NetworkInfo info = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info != null && info.isConnectedOrConnecting()) {
			wifi = true;
		}
		
		NetworkInfo mobileInfo = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) {
			internet = true;
		}
		
		return wifi || internet;
	}

	class GetFolderTask extends AsyncTask<EmailAccount, Integer, Boolean> {
		/**
		 * Written by doInBackground and read in onPostExecute to fill the toast.
		 */
		String error;
		
		@Override
		protected void onPreExecute() {
			mWaitdialog = new ProgressDialog(EmailFoldersActivity.this);
			String message = getResources().getString(R.string.loading);
			mWaitdialog.setMessage(message);
			mWaitdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog, for example with the back key, cancels the task.
					// AsyncTask then skips onPostExecute, so no list is bound and no toast is
					// shown.
					cancel(true);
				}
				
			});
			mWaitdialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(EmailAccount... params) {
			// params[0] is the single account passed to execute() in initEmailFolders.
			MailReceiver mailReceiver = new MailReceiver(params[0]);
			try {
				Folder[] folders = mailReceiver.getEmailFolders();
				if (folders != null) {
					for (int i = 0; i < folders.length; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						String name = folders[i].getName();
						map.put(FOLDER_NAME, name);
						mFolderList.add(map);
					}
				}
			} catch (MessagingException e) {
				e.printStackTrace();
				error = e.getMessage();
				// On a fetch failure the receiver is still closed. A failure while closing is only
				// printed, so error keeps the fetch message for the toast.
				try {
					mailReceiver.close();
				} catch (MessagingException closeError) {
					closeError.printStackTrace();
				}
				return false;
			}
			// A close failure after a good fetch stores its message but still returns true. The
			// folders are then shown and no toast appears.
			try {
				mailReceiver.close();
			} catch (MessagingException e) {
				e.printStackTrace();
				error = e.getMessage();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog is dismissed only if still showing.
			if (mWaitdialog.isShowing()) {
				mWaitdialog.dismiss();
			}
			if (result)  {
				// A successful fetch with zero folders binds nothing and shows no message.
				if (mFolderList != null && mFolderList.size() > 0) {
					setupEmailFoldersList();
				}
			} else {
				// A failure with a null exception message also shows nothing.
				if (error != null) {
					Toast toast = Toast.makeText(EmailFoldersActivity.this, error, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	}
}
