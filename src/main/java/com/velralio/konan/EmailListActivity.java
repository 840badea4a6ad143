/*
 * Shows one page of messages from a mail folder of the current email account, ten per page, and
 * lets the user page through them, refresh, and open a message. onCreate reads the account and
 * folder, initViews binds the buttons and list, and initEmailsListData falls back to the inbox and
 * starts the first load. Every load goes through getEmailList, which replaces any running
 * GetEmailsTask with a new one. The task fetches into its own list on a worker thread and copies
 * it into mEmailsList, which the adapter reads, when it finishes or is cancelled. mPage and
 * mEmailsCount are shared between the paging buttons and the task.
 */
package com.velralio.konan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velralio.konan.manager.EmailAccountsManager;
import com.velralio.konan.util.email.Email;
import com.velralio.konan.util.email.EmailAccount;
import com.velralio.konan.util.email.MailReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;

public class EmailListActivity extends Activity implements View.OnClickListener {

	public static final String EXTRA_EMAIL_ACCOUNT = "email.account";
	public static final String EXTRA_EMAIL_FOLDER = "email.folder";

	/**
	 * Page size: how many messages each load fetches, and the divisor for the page count shown in
	 * the indicator.
	 */
	private static final int GET_EMAIL_COUNT = 10;

	/**
	 * Request code for ViewEmailActivity; onActivityResult matches it to pass an OK result back
	 * up.
	 */
	private static final int REQUEST_CODE_VIEW_MAIL = 201;
	
	Button mBackBtn;
	Button mRefreshBtn;
	Button mFrontPageBtn;
	Button mNextPageBtn;
	TextView mTitleTv;
	TextView mPageIndicatorTv;
	TextView mEmailsBlankTv;
	ListView mEmailsLv;
	LinearLayout mMenuBar;

	EmailListAdapter mEmailsAdapter;
	/**
	 * Held by reference inside mEmailsAdapter, so it is cleared and refilled in place, never
	 * replaced.
	 */
	List<Email> mEmailsList;

	GetEmailsTask mGetEmailsTask;

	/**
	 * 1-based page number, changed by the paging buttons before a load and read by the task to
	 * pick the message range.
	 */
	int mPage;
	/**
	 * Total message count last reported for the folder; written on the worker thread and read by
	 * the next-page check and the page indicator.
	 */
	int mEmailsCount;

	String mFolder;
	EmailAccount mEmailAccount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mEmailAccount = EmailAccountsManager.getInstance(this)
				.getCurrentEmailAccount();
		// May be null or empty; initEmailsListData then replaces it with the inbox.
		mFolder = getIntent().getStringExtra(EXTRA_EMAIL_FOLDER);

		setContentView(R.layout.activity_email_list);

		initViews();
	}

	private void initViews() {
		mBackBtn = (Button) findViewById(R.id.back);
		mBackBtn.setOnClickListener(this);
		mRefreshBtn = (Button) findViewById(R.id.refresh);
		mRefreshBtn.setOnClickListener(this);
		mFrontPageBtn = (Button) findViewById(R.id.front_page);
		mFrontPageBtn.setOnClickListener(this);
		
		mMenuBar = (LinearLayout) findViewById(R.id.menu_bar);
		mNextPageBtn = (Button) findViewById(R.id.next_page);
		mNextPageBtn.setOnClickListener(this);
		mEmailsLv = (ListView) findViewById(R.id.email_list);
		mEmailsBlankTv = (TextView) findViewById(R.id.email_list_blank);
		
		mTitleTv = (TextView) findViewById(R.id.title);
		mTitleTv.setText(mFolder);
		mPageIndicatorTv = (TextView) findViewById(R.id.page_indicator);

		setupEmailsListView();
		initEmailsListData();
	}

	/**
	 * The null checks create the list and adapter once and reuse them if this runs again.
	 */
	private void setupEmailsListView() {
		if (mEmailsList == null) {
			mEmailsList = new ArrayList<Email>();
		}
		if (mEmailsAdapter == null) {
			mEmailsAdapter = new EmailListAdapter(mEmailsList);
		}
		mEmailsLv.setAdapter(mEmailsAdapter);
		mEmailsLv.setOnItemClickListener(mEmailClickListener);
	}

	private void initEmailsListData() {
		if (mFolder == null || mFolder.equals("")) {
			mFolder = MailReceiver.INBOX;
		}
		mPage = 1;
		getEmailList();
	}

	/**
	 * Keeps one load at a time: a running task is cancelled, with interruption of its worker,
	 * before the new one starts.
	 */
	private void getEmailList() {
		if (mGetEmailsTask != null) {
			mGetEmailsTask.cancel(true);
			mGetEmailsTask = null;
		}
		mGetEmailsTask = new GetEmailsTask();
		mGetEmailsTask.execute(mFolder);
	}

	AdapterView.OnItemClickListener mEmailClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Opening a message needs a connection; without wifi or mobile data a dialog is shown
			// instead.
			if (checkNetworkStatus()) {
				Email email = mEmailsList.get(position);
				if (email != null) {
					Intent viewEmailIntent = new Intent(EmailListActivity.this,
							ViewEmailActivity.class);
					// The message number is the folder index set by GetEmailsTask, so the viewer
					// can fetch the same message from mFolder.
					viewEmailIntent.putExtra(ViewEmailActivity.EXTRA_EMAIL_NUMBER, email.getEmailNumber());
					viewEmailIntent.putExtra(EXTRA_EMAIL_FOLDER, mFolder);
					startActivityForResult(viewEmailIntent, REQUEST_CODE_VIEW_MAIL);
				}
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(EmailListActivity.this);
				dialog.setTitle(R.string.network_error)
				.setMessage(R.string.network_off);
				dialog.create().show();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from the viewer is forwarded to this activity's caller and the screen
		// closes; other results leave it open.
		if (requestCode == REQUEST_CODE_VIEW_MAIL && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
			mPage = 1;
			getEmailList();
			break;
		case R.id.front_page:
			if (mPage > 1) {
				mPage--;
				getEmailList();
			} else {
				Toast.makeText(this, R.string.already_first_page, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.next_page:
			// A next page exists while the messages on the pages so far are fewer than the total:
			// with 25 messages, page 2 gives 20 < 25 and page 3 loads, but page 3 gives 30 < 25,
			// false, so the toast shows.
			if (mPage * GET_EMAIL_COUNT < mEmailsCount) {
				mPage++;
				getEmailList();
			} else {
				Toast.makeText(this, R.string.already_last_page, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * True when the wifi or mobile network is connected or connecting; other network types are not
	 * checked.
	 */
	private boolean checkNetworkStatus() {
		ConnectivityManager con = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = con
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if ((wifi != null && wifi.isConnectedOrConnecting())
				|| (mobile != null && mobile.isConnectedOrConnecting())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads one page: onPreExecute clears the shown list and shows a cancelable progress dialog,
	 * doInBackground fills emailList, and onPostExecute or onCancelled copies it into the shared
	 * list through updateList.
	 */
	class GetEmailsTask extends AsyncTask<String, Integer, Boolean> {
		ProgressDialog dialog;
		List<Email> emailList;
		String error;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mEmailsList != null) {
				mEmailsList.clear();
			}
			// Synchronized: a cancel copies it on the UI thread while the worker may still add to it.
			emailList = Collections.synchronizedList(new ArrayList<Email>());
			dialog = new ProgressDialog(EmailListActivity.this);
			String dialogMessage = getResources().getString(
					R.string.load_emails);
			dialog.setMessage(dialogMessage);
			// Backing out of the progress dialog cancels the task and at once shows whatever
			// messages were fetched so far.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					GetEmailsTask.this.cancel(true);
					updateList();
				}
			});
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... path) {
			// With no current account nothing is fetched; error stays null, so only an empty list
			// appears, with no toast.
			if (mEmailAccount == null) {
				return false;
			}
			MailReceiver mailReceiver = new MailReceiver(mEmailAccount);
			String folder = path[0];
			try {
				mEmailsCount = mailReceiver.getMessagesCount(folder);

				// messages are fetched newest first, one page at a time
				final int START = mEmailsCount - (mPage - 1) * GET_EMAIL_COUNT;
				// START is the highest message number on the page: with 25 messages, page 2 gives
				// 25 - 10 = 15. A page past the end gives START <= 0 and fetches nothing.
				if (START <= 0) {
					return false;
				}
				// END is clamped to 1: on page 3 of 25, START is 5 and END is 1, so five messages
				// load, numbered 5 down to 1.
				final int END = START - GET_EMAIL_COUNT + 1 < 1 ? 1 : START
						- GET_EMAIL_COUNT + 1;
				for (int i = START; i >= END; i--) {
					// A null message is skipped, and one that fails to convert is logged and
					// skipped, so a page can hold fewer than ten entries.
					Message message = mailReceiver.receiveMessage(folder, i);
					if (message != null) {
						try {
							Email email = new Email(message, false);
							email.setEmailNumber(i);
							emailList.add(email);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (MessagingException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (MessagingException e) {
				e.printStackTrace();
				// Any MessagingException from the count or from a message fetch ends the load with
				// this text; messages already added stay in emailList and updateList still shows
				// them.
				error = getResources().getString(
						R.string.fail_to_get_email_count)
						+ e.getMessage();
				return false;
			} finally {
				try {
					// The receiver is closed on every path, and a close failure returns false with
					// its own message, overriding the try block's result.
					mailReceiver.close();
				} catch (MessagingException e) {
					e.printStackTrace();
					error = e.getMessage();
					return false;

				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// A toast appears only when a failure set error; the no-account and past-the-end cases
			// stay silent.
			if (!result && error != null) {
				Toast.makeText(EmailListActivity.this, error, Toast.LENGTH_SHORT).show();
			}
			updateList();
		}

		@Override
		protected void onCancelled(Boolean result) {
			super.onCancelled();
			updateList();
		}

		/**
		 * Replaces the shared list's contents with this task's messages and refreshes the adapter,
		 * so the ListView reflects them.
		 */
		private void updateList() {
			mEmailsList.clear();
			mEmailsList.addAll(emailList);
			mEmailsAdapter.notifyDataSetChanged();
			if (mEmailsList.size() > 0) {
				mEmailsLv.setSelection(0);
				mMenuBar.setVisibility(View.VISIBLE);
				mEmailsBlankTv.setVisibility(View.GONE);
				
				// The page count rounds up: 25 messages give (24 / 10) + 1 = 3, shown as "2/3" on
				// page 2.
				String indicatorText = mPage + "/"
						+ ((mEmailsCount - 1) / GET_EMAIL_COUNT + 1);
				mPageIndicatorTv.setText(indicatorText);
			} else {
				mEmailsBlankTv.setVisibility(View.VISIBLE);
				mPageIndicatorTv.setText("");
			}
		}
	}

	/**
	 * Adapter over the activity's shared message list, recycling row views through ViewHolder.
	 */
	class EmailListAdapter extends BaseAdapter {
		List<Email> list;

		public EmailListAdapter(List<Email> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A row is inflated only when no recycled view is passed in; the holder kept in the
			// tag saves repeated findViewById lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(EmailListActivity.this)
						.inflate(R.layout.email_list_item, null);

				viewHolder = new ViewHolder();
				viewHolder.subject = (TextView) convertView
						.findViewById(R.id.subject);
				viewHolder.date = (TextView) convertView.findViewById(R.id.date);
				viewHolder.address = (TextView) convertView
						.findViewById(R.id.address);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Email email = list.get(position);

			if (email != null) {
				// A null or empty subject shows the no-subject placeholder.
				if (email.getSubject() != null && email.getSubject().equals("") != true) {
					viewHolder.subject.setText(email.getSubject());
				} else {
					viewHolder.subject.setText(R.string.email_no_subject);
				}
				viewHolder.date.setText(email.getDate());
				// The address shown is worked out by Email relative to the account's own address.
				viewHolder.address.setText(email.getOppositeAddress(mEmailAccount
						.getEmailAddress()));
			}

			return convertView;
		}

		class ViewHolder {
			TextView subject, date, address;
		}
	}
}
