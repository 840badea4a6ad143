/*
 * Holds the names shared by the provider and its callers: the authority, the MIME types that
 * getType returns, and for each of three tables its content URI, table name and column names. Each
 * nested class implements BaseColumns, so _ID comes with it. Each CONTENT_URI path equals the
 * class's TABLE, which KonanProvider relies on when it rebuilds a row URI from the table name
 * after an insert.
 */
package com.velralio.konan.util.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class PrinterDatabase
{

    /**
     * KonanProvider's UriMatcher only accepts URIs under this authority, and every CONTENT_URI
     * here is built on it.
     */
    public static final String AUTHORITY = "com.velralio.konan.provider";

    /**
     * Returned by getType for collection URIs; CONTENT_ITEM_TYPE below is returned for single-row
     * URIs.
     */
    public static final String CONTENT_TYPE = "ricoh.cursor.dir/konan.provider";

    public static final String CONTENT_ITEM_TYPE = "ricoh.cursor.item/konan.provider";

    public static final class Emails implements BaseColumns
    {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "printers");

        public static final String TABLE = "printers";

        public static final String COLUMN_DEFAULT = "default_printer";

        public static final String COLUMN_EMAIL = "email";

        public static final String COLUMN_PASSWORD = "password";

        public static final String COLUMN_SMTP = "smtp_server";

        public static final String COLUMN_COPIES = "copies";

        public static final String COLUMN_PAPER_SIZE = "paper_size";

        public static final String COLUMN_DIRECTION = "direction";

        public Emails()
        {
        }
    }
    
    public static final class EmailAccounts implements BaseColumns
    {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "emailaccounts");

        public static final String TABLE = "emailaccounts";

        public static final String COLUMN_EMAIL_ADDR = "email_address";

        public static final String COLUMN_USER_NAME = "user_name";

        public static final String COLUMN_PASSWORD = "password";

        public static final String COLUMN_PROTOCOL = "server_protocol";

        public static final String COLUMN_SECURITY = "security";

        public static final String COLUMN_SERVER_ADDR = "server_address";

        public static final String COLUMN_SERVER_PORT = "server_port";

        public EmailAccounts()
        {
        }
    }
    
    public static final class WebBookmark implements BaseColumns
    {

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "webbookmark");

        public static final String TABLE = "webbookmark";

        public static final String COLUMN_TITLE = "title";

        public static final String COLUMN_URL = "url";

        public WebBookmark()
        {
        }
    }

}
