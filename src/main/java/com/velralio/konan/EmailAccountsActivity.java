/*
 * Lists the saved email accounts held by the EmailAccountsManager singleton and routes the user to
 * the folder screen. Each resume rebuilds the adapter from manager.getEmailAccounts(). Tapping a
 * row makes that position the current account and opens EmailFoldersActivity, but only while Wi-Fi
 * or mobile data is connected or connecting. A long press offers deletion. A new account from
 * AddEmailAccountActivity becomes current before the folder screen opens, and a RESULT_OK from the
 * folder screen finishes this activity too.
 */
package com.velralio.konan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.konan.manager.EmailAccountsManager;
import com.velralio.konan.util.email.EmailAccount;

import java.util.List;

public class EmailAccountsActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code for the add-account flow; onActivityResult matches it to open the folder screen
	 * for the new account.
	 */
	public static final int ADD_EMAIL_ACCOUNT_CODE = 201;
	private static final int REQUEST_CODE_MAIL_FOLDER = 202;
	/**
	 * Index of "delete" in the one-entry items array of the long-press dialog, so it is the only
	 * choice that does anything.
	 */
	private static final int CONTEXT_MENU_DELETE = 0;

	ListView mAccountsLv;
	Button mOptionsBtn, mAddBtn;

	AccountAdapter mAccountsAdapter;
	List<EmailAccount> mAccountsList;

	AlertDialog mItemLongClickDialog;

	Resources mRes;

	/**
	 * A fresh dialog is built on every long press, and position is final so the later onClick can
	 * use it. Returning true marks the long press as consumed.
	 */
	AdapterView.OnItemLongClickListener mListItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {

			final String[] items = { mRes.getString(R.string.delete_email_account) };
			AlertDialog.Builder builder = new AlertDialog.Builder(
					EmailAccountsActivity.this);
			builder.setTitle(R.string.options).setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case CONTEXT_MENU_DELETE:
								// update() only asks the adapter to redraw from the list it
								// already holds. It does not read the accounts from the manager
								// again.
								EmailAccount account = (EmailAccount) mAccountsAdapter
										.getItem(position);
								EmailAccountsManager manager = EmailAccountsManager
										.getInstance(EmailAccountsActivity.this);
								manager.deleteEmailAccount(account);
								update();
								break;

							default:
								break;
							}
						}
					});
			mItemLongClickDialog = builder.create();
			mItemLongClickDialog.show();
			return true;
		}
	};

	AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int itemPosition, long itemId) {
			// Without a connection no account is made current and only an error dialog is shown.
			if (checkNetworkStatus() == true) {
				EmailAccountsManager manager = EmailAccountsManager
						.getInstance(EmailAccountsActivity.this);
				// Selection is by list position, which indexes the list that
				// setupEmailAccountsList took from the manager.
				manager.setCurrentEmailAccount(itemPosition);

				Intent emailFolderIntent = new Intent(
						EmailAccountsActivity.this, EmailFoldersActivity.class);
				startActivityForResult(emailFolderIntent,
						REQUEST_CODE_MAIL_FOLDER);
			}  else  {
				AlertDialog.Builder builder = new AlertDialog.Builder(EmailAccountsActivity.this);
				builder.setTitle(R.string.network_error).setMessage(R.string.network_off);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_accounts);
		mAccountsLv = (ListView) findViewById(R.id.email_accounts);
		mOptionsBtn = (Button) findViewById(R.id.options);
		mAddBtn = (Button) findViewById(R.id.add_account);

		mOptionsBtn.setOnClickListener(this);
		mAddBtn.setOnClickListener(this);

		mRes = getResources();
	}

	@Override
	protected void onResume() {
		// Called on every resume, so the list is read from the manager again on returning from
		// another screen. The adapter and both listeners are attached anew each time.
		setupEmailAccountsList();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.options:
			// The options button only closes this screen.
			finish();
			break;

		case R.id.add_account:
			Intent addIntent = new Intent(this, AddEmailAccountActivity.class);
			startActivityForResult(addIntent, ADD_EMAIL_ACCOUNT_CODE);
			break;
		}
	}

	private void setupEmailAccountsList() {
		EmailAccountsManager manager = EmailAccountsManager
				.getInstance(EmailAccountsActivity.this);
		mAccountsList = manager.getEmailAccounts();

		mAccountsAdapter = new AccountAdapter(mAccountsList);
		mAccountsLv.setAdapter(mAccountsAdapter);

		mAccountsLv.setOnItemLongClickListener(mListItemLongClickListener);
		mAccountsLv.setOnItemClickListener(mListItemClickListener);
	}

	private void update() {
		mAccountsAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If adding returns RESULT_OK, the returned account becomes current when data is present.
		// The folder screen opens either way, so with null data it shows whichever account was
		// already current.
		if (requestCode == ADD_EMAIL_ACCOUNT_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Intent folderIntent = new Intent(this,
						EmailFoldersActivity.class);
				if (data != null) {
					EmailAccount emailAccount = data
							.getParcelableExtra(AddEmailAccountActivity.EXTRA_EMAIL_ACCOUNT);

					EmailAccountsManager manager = EmailAccountsManager
							.getInstance(this);
					manager.setCurrentEmailAccount(emailAccount);
				}
				startActivityForResult(folderIntent, REQUEST_CODE_MAIL_FOLDER);

			}
		} else if (requestCode == REQUEST_CODE_MAIL_FOLDER) {
			// The folder screen returns RESULT_OK only when the screen after it did, so the whole
			// chain closes together.
			if (resultCode == Activity.RESULT_OK) {
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * True if either network type is connected or connecting; a null NetworkInfo counts as down.
	 * Example: Wi-Fi off and mobile connecting gives false || true, which is true.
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


	/**
	 * Binds rows to the list passed in, held by reference and not copied.
	 */
	class AccountAdapter extends BaseAdapter {
		List<EmailAccount> accountsList;

		public AccountAdapter(List<EmailAccount> list) {
			accountsList = list;
		}

		@Override
		public int getCount() {
			// A null list shows as an empty list and not a crash.
			return accountsList != null ? accountsList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return accountsList != null ? accountsList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A new row is inflated only when there is no recycled view. Its two TextViews are cached
		 * in the view's tag, so recycled rows skip findViewById. Each row shows the account's
		 * username above its address.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder view;
			if (convertView == null) {
				convertView = LayoutInflater.from(EmailAccountsActivity.this)
						.inflate(R.layout.email_account_item, null);
				view = new ViewHolder();
				view.accountName = (TextView) convertView
						.findViewById(R.id.account_name);
				view.accountAddress = (TextView) convertView
						.findViewById(R.id.account_address);
				convertView.setTag(view);
			} else {
				view = (ViewHolder) convertView.getTag();
			}
			EmailAccount account = accountsList.get(position);
			view.accountName.setText(account.getUsername());
			view.accountAddress.setText(account.getEmailAddress());
			return convertView;
		}

		class ViewHolder {
			TextView accountName, accountAddress;
		}
	}
}
