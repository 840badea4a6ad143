/*
 * Keeps the saved email accounts in an in-memory list mirrored to a content provider table, plus
 * which account is current. The single instance loads the list from the provider when first
 * created and keeps the first Context it is given for later queries. Add, update and delete change
 * the list first, matched by List.indexOf, then write the same change to the provider, where rows
 * are matched by email address. setCurrentEmailAccount accepts only accounts already in the list.
 */
package com.velralio.konan.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velralio.konan.util.db.PrinterDatabase;
import com.velralio.konan.util.email.EmailAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple singleton class which is used to
 * manage email accounts, kept in memory and
 * in the database.
 */
public class EmailAccountsManager {
	private static final String TAG = "KONAN";
	/**
	 * The Context from the first getInstance call; later calls with other contexts do not replace
	 * it.
	 */
	private Context mContext;
	private List<EmailAccount> mEmailAccountsList;
	private static EmailAccountsManager mEmailAccountsManager;
	private EmailAccount mCurrentEmailAccount;
	
	private EmailAccountsManager(Context context) {
		mContext = context;
		// Always true here since the field starts null, so the list is loaded once per instance.
		if(mEmailAccountsList == null) {
			mEmailAccountsList = getEmailAccountsListFromDb();
		}
	}
	
	public static EmailAccountsManager getInstance(Context context) {
		if(mEmailAccountsManager == null) {
			mEmailAccountsManager = new EmailAccountsManager(context);
		}
		return mEmailAccountsManager;
	}
	
	public EmailAccount getCurrentEmailAccount() {
		if(mCurrentEmailAccount != null) {
			return mCurrentEmailAccount;
		} else {
			return null;
		}
	}
	
	public void setCurrentEmailAccount(int index) {
		// An index at or past the end leaves the current account unchanged.
		if(mEmailAccountsList != null && index < mEmailAccountsList.size()) {
			mCurrentEmailAccount = mEmailAccountsList.get(index);
		}
	}
	
	public void setCurrentEmailAccount(EmailAccount emailAccount) {
		// An account not found in the list is ignored, so it has to be added first.
		if(mEmailAccountsList != null && mEmailAccountsList.indexOf(emailAccount) != -1) {
			mCurrentEmailAccount = emailAccount;
		}
	}
	
	public List<EmailAccount> getEmailAccounts() {
		if(mEmailAccountsList != null) {
			// An empty list is re-read from the provider on each call; a non-empty list is
			// returned as it is, without reloading.
			if(mEmailAccountsList.size() <= 0) {
				mEmailAccountsList = getEmailAccountsListFromDb();
			}
			return mEmailAccountsList;
		}
		return null;
	}
	
	private List<EmailAccount> getEmailAccountsListFromDb() {
		List<EmailAccount> emailAccountsList = new ArrayList<EmailAccount>();
		Cursor cursor = mContext.getContentResolver().query(PrinterDatabase.EmailAccounts.CONTENT_URI, null, null, null, null);
		// moveToFirst is false on an empty result, giving an empty list rather than null; columns
		// are read by the same names the save and update methods write.
		if(cursor != null && cursor.moveToFirst()) {
			do {
				EmailAccount emailAccountFromDb = new EmailAccount();
				
				emailAccountFromDb.setEmailAddress(cursor.getString(cursor.getColumnIndex("email_address")));
				emailAccountFromDb.setPassword(cursor.getString(cursor.getColumnIndex("password")));
				emailAccountFromDb.setSelectedProtocolIndex(cursor.getInt(cursor.getColumnIndex("server_protocol")));
				emailAccountFromDb.setSelectedSecurityTypeIndex(cursor.getInt(cursor.getColumnIndex("security")));
				emailAccountFromDb.setServerAddress(cursor.getString(cursor.getColumnIndex("server_address")));
				emailAccountFromDb.setServerPort(cursor.getString(cursor.getColumnIndex("server_port")));
				emailAccountFromDb.setUsername(cursor.getString(cursor.getColumnIndex("user_name")));

				emailAccountsList.add(emailAccountFromDb);
			} while (cursor.moveToNext());
		}
		// The cursor is closed whether or not any rows were read.
		if (cursor != null) {
			cursor.close();
		}
		return emailAccountsList;
	}
	
	public void addAccount(EmailAccount acc) {
		if(mEmailAccountsList != null) {
			int index = mEmailAccountsList.indexOf(acc);
			// A matching account is replaced at the same position to keep list order, and its row
			// is updated instead of inserted, so no second row is written for it.
			if (index != -1) {
				mEmailAccountsList.remove(index);
				mEmailAccountsList.add(index, acc);
				
				updateAccountInDb(acc);
			} else {
				//add an email to array and database if no exist in database.
				mEmailAccountsList.add(acc);
				saveEmailAccountToDb(acc);
			}
		}
	}
	
	public void updateEmailAccount(EmailAccount acc) {
		if(mEmailAccountsList != null) {
			int index = mEmailAccountsList.indexOf(acc);
			if (index != -1) {
				mEmailAccountsList.remove(index);
				mEmailAccountsList.add(index, acc);
			}
		}
		// The provider update runs even when the account is not in the list.
		updateAccountInDb(acc);
	}
	
	public void deleteEmailAccount(EmailAccount acc) {
		
		if(mEmailAccountsList != null) {
			int index = mEmailAccountsList.indexOf(acc);
			if (index != -1) {
				mEmailAccountsList.remove(index);
			}
		}
		// The provider delete runs even when nothing was removed from the list, and removes every
		// row with this email address.
		removeEmailAccountInDb(acc);
	}
	
	/**
	 * Save email account into database
	 */
	public void saveEmailAccountToDb(EmailAccount emailAccount) {
		ContentValues values = new ContentValues();
		values.put("email_address", emailAccount.getEmailAddress());
		values.put("password", emailAccount.getPassword());
		
		values.put("server_protocol", emailAccount.getSelectedProtocolIndex());
		values.put("security", emailAccount.getSelectedSecurityTypeIndex());
		values.put("server_address", emailAccount.getServerAddress());
		values.put("server_port", emailAccount.getServerPort());
		values.put("user_name", emailAccount.getUsername());

		// The returned row URI is only logged; no duplicate check happens here, so addAccount is
		// the call that avoids double rows.
		Uri uri = mContext.getContentResolver().insert(PrinterDatabase.EmailAccounts.CONTENT_URI, values);
		Log.i(TAG, "save email account uri=" + uri);
	}
	
	public void updateAccountInDb(EmailAccount acc) {
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = getContentValuesFromEmailAccount(acc);
		// Rows are matched by the account's current email address, bound as a parameter.
		String whereClause = "email_address = ?";
		String[] whereArgs = new String[] { acc.getEmailAddress() };
		resolver.update(PrinterDatabase.EmailAccounts.CONTENT_URI, values, whereClause, whereArgs);
	}
	
	public void removeEmailAccountInDb(EmailAccount acc) {
		String whereClause = "email_address = ?";
		String[] whereArgs = new String[] { acc.getEmailAddress() };
		int res = mContext.getContentResolver().delete(PrinterDatabase.EmailAccounts.CONTENT_URI, whereClause, whereArgs);
		Log.i(TAG, "delete account: " + acc.getEmailAddress() + ", result: " + res);
	}
	
	private ContentValues getContentValuesFromEmailAccount(EmailAccount acc) {
		// Null for a null account; otherwise the same seven columns saveEmailAccountToDb writes.
		ContentValues cv = null;
		if (acc != null) {
			cv = new ContentValues();
			cv.put("email_address", acc.getEmailAddress());
			cv.put("password", acc.getPassword());
			cv.put("server_protocol", acc.getSelectedProtocolIndex());
			cv.put("security", acc.getSelectedSecurityTypeIndex());
			cv.put("server_address", acc.getServerAddress());
			cv.put("server_port", acc.getServerPort());
			cv.put("user_name", acc.getUsername());
		}
		return cv;
	}
}
