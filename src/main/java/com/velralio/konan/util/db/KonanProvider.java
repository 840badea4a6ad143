/*
 * Exposes three SQLite tables through a content provider. Each incoming content URI is matched to
 * a table, and query, insert, update and delete run against that table through the helper created
 * in onCreate. A URI ending in a numeric segment addresses one row: itemSelection and
 * itemSelectionArgs turn that segment into an _id condition placed in front of the caller's
 * selection. Writes that change at least one row notify observers. onCreate must run before any
 * data call, since every call reads mDbHelper.
 */
package com.velralio.konan.util.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public class KonanProvider extends ContentProvider
{
    /**
     * Maps each collection path and its "/#" item form to the codes below. It is shared by all
     * instances and filled once in the static block.
     */
    private static final UriMatcher sUriMatcher;

    private static final String DB_NAME = "konan";

    /**
     * Codes come in pairs: the odd code stands for a whole table, and the following even code for
     * the same table plus a numeric row id.
     */
    private static final int EMAILS = 1;

    private static final int EMAILS_ID = 2;

    private static final int EMAIL_ACCOUNTS = 3;

    private static final int EMAIL_ACCOUNTS_ID = 4;

    private static final int WEB_BOOKMARK = 5;

    private static final int WEB_BOOKMARK_ID = 6;

    /**
     * Passed to DatabaseHelper together with DB_NAME in onCreate.
     */
    private static final int DB_VERSION = 3;

    private DatabaseHelper mDbHelper;

    static
    {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The EMAILS codes are bound to the "printers" path, the same string as
        // PrinterDatabase.Emails.TABLE.
        sUriMatcher.addURI(PrinterDatabase.AUTHORITY, "printers", EMAILS);
        // "#" matches only an all-digit segment, so printers/7 gives EMAILS_ID while printers/abc
        // gives NO_MATCH.
        sUriMatcher.addURI(PrinterDatabase.AUTHORITY, "printers" + "/#", EMAILS_ID);

        sUriMatcher.addURI(PrinterDatabase.AUTHORITY, "emailaccounts", EMAIL_ACCOUNTS);
        sUriMatcher.addURI(PrinterDatabase.AUTHORITY, "emailaccounts" + "/#", EMAIL_ACCOUNTS_ID);
        
        sUriMatcher.addURI(PrinterDatabase.AUTHORITY, "webbookmark", WEB_BOOKMARK);
        sUriMatcher.addURI(PrinterDatabase.AUTHORITY, "webbookmark" + "/#", WEB_BOOKMARK_ID);
    }

    @Override
    public boolean onCreate()
    {
        // Returning true reports a successful start; the helper is the only state that later calls
        // share.
        mDbHelper = new DatabaseHelper(getContext(), DB_NAME, null, DB_VERSION);
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        String table = new String();
        // Item and collection codes pick the same table here, and insert ignores the id segment of
        // an item URI.
        switch (sUriMatcher.match(uri))
        {
            case EMAILS:
            case EMAILS_ID:
                table = PrinterDatabase.Emails.TABLE;
                break;
            case EMAIL_ACCOUNTS:
            case EMAIL_ACCOUNTS_ID:
                table = PrinterDatabase.EmailAccounts.TABLE;
                break;
            case WEB_BOOKMARK:
            case WEB_BOOKMARK_ID:
                table = PrinterDatabase.WebBookmark.TABLE;
                break;
            default:
                break;
        }

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, which the check below
        // turns into a null result.
        long id = db.insert(table, null, values);

        Uri newUri = null;

        if (id > 0)
        {
            // the row's address in the table it went into
            newUri = ContentUris.withAppendedId(Uri.parse("content://" + PrinterDatabase.AUTHORITY + "/" + table), id);
            // Observers are notified on the new row's URI, such as .../printers/12, not on the
            // caller's URI. Observers of the collection that registered with descendants enabled
            // still receive it.
            getContext().getContentResolver().notifyChange(newUri, null);
        }

        return newUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Reads use the same writable handle as writes.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        String table = new String();
        switch (sUriMatcher.match(uri))
        {
            case EMAILS:
            case EMAILS_ID:
                table = PrinterDatabase.Emails.TABLE;
                break;
            case EMAIL_ACCOUNTS:
            case EMAIL_ACCOUNTS_ID:
                table = PrinterDatabase.EmailAccounts.TABLE;
                break;
            case WEB_BOOKMARK:
            case WEB_BOOKMARK_ID:
                table = PrinterDatabase.WebBookmark.TABLE;
                break;
            default:
                break;
        }

        // A null projection returns all columns. For emailaccounts/3 with selection "user_name =
        // ?" and args {"x"}, the query becomes "_id = ? AND (user_name = ?)" with args {"3", "x"}.
        Cursor cursor = db.query(table, null, itemSelection(uri, selection),
                itemSelectionArgs(uri, selectionArgs), null, null, sortOrder);

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        String table = new String();
        switch (sUriMatcher.match(uri))
        {
            case EMAILS:
            case EMAILS_ID:
                table = PrinterDatabase.Emails.TABLE;
                break;
            case EMAIL_ACCOUNTS:
            case EMAIL_ACCOUNTS_ID:
                table = PrinterDatabase.EmailAccounts.TABLE;
                break;
            case WEB_BOOKMARK:
            case WEB_BOOKMARK_ID:
                table = PrinterDatabase.WebBookmark.TABLE;
                break;
            default:
                break;
        }

        // An item URI restricts the delete to its _id. A null selection on a collection URI
        // deletes every row, since SQLiteDatabase.delete treats a null where clause as all rows.
        int count = db.delete(table, itemSelection(uri, selection), itemSelectionArgs(uri, selectionArgs));

        if (count > 0)
        {
            // Only a change that touched rows is broadcast, and it goes to the URI the caller
            // used.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        String resultType = null;

        // For all three tables, collection codes map to CONTENT_TYPE and item codes to
        // CONTENT_ITEM_TYPE; an unmatched URI yields null.
        switch (sUriMatcher.match(uri))
        {
            case EMAILS:
                resultType = PrinterDatabase.CONTENT_TYPE;
                break;
            case EMAILS_ID:
                resultType = PrinterDatabase.CONTENT_ITEM_TYPE;
                break;
            case EMAIL_ACCOUNTS:
                resultType = PrinterDatabase.CONTENT_TYPE;
                break;
            case EMAIL_ACCOUNTS_ID:
                resultType = PrinterDatabase.CONTENT_ITEM_TYPE;
                break;
            case WEB_BOOKMARK:
                resultType = PrinterDatabase.CONTENT_TYPE;
                break;
            case WEB_BOOKMARK_ID:
                resultType = PrinterDatabase.CONTENT_ITEM_TYPE;
                break;
            default:
                break;
        }

        return resultType;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        String table = new String();
        switch (sUriMatcher.match(uri))
        {
            case EMAILS:
            case EMAILS_ID:
                table = PrinterDatabase.Emails.TABLE;
                break;
            case EMAIL_ACCOUNTS:
            case EMAIL_ACCOUNTS_ID:
                table = PrinterDatabase.EmailAccounts.TABLE;
                break;
            case WEB_BOOKMARK:
            case WEB_BOOKMARK_ID:
                table = PrinterDatabase.WebBookmark.TABLE;
                break;
            default:
                break;
        }

        // Narrowed the same way as delete, so an item URI only touches rows whose _id equals its
        // last segment.
        int count = db.update(table, values, itemSelection(uri, selection), itemSelectionArgs(uri, selectionArgs));

        if (count > 0)
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * True only for the three "/#" codes, the only URIs that carry a row id.
     */
    private static boolean isItemUri(Uri uri)
    {
        int match = sUriMatcher.match(uri);
        return match == EMAILS_ID || match == EMAIL_ACCOUNTS_ID || match == WEB_BOOKMARK_ID;
    }

    /**
     * An item address (…/#) narrows the selection to the row with that _id.
     */
    private static String itemSelection(Uri uri, String selection)
    {
        if (!isItemUri(uri))
        {
            return selection;
        }
        // The caller's clause is wrapped in parentheses so that an OR inside it stays bound to the
        // _id condition; "a=1 OR b=2" becomes "_id = ? AND (a=1 OR b=2)".
        return BaseColumns._ID + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    /**
     * The item address's id comes first, as the parameter of itemSelection's clause.
     */
    private static String[] itemSelectionArgs(Uri uri, String[] selectionArgs)
    {
        if (!isItemUri(uri))
        {
            return selectionArgs;
        }
        // A null args array counts as empty, which gives an array of length one holding just the
        // id.
        int given = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[given + 1];
        // For printers/42 this is "42"; the "#" match has already made sure it is all digits.
        args[0] = uri.getLastPathSegment();
        if (given > 0)
        {
            System.arraycopy(selectionArgs, 0, args, 1, given);
        }
        return args;
    }
}
