/*
 * Runs the schema for PrinterDatabase's Emails, EmailAccounts and WebBookmark contracts.
 * SQLiteOpenHelper calls onCreate the first time a database file is opened and onUpgrade when the
 * version passed to the constructor is higher than the stored one. Every table is keyed by an
 * autoincrementing BaseColumns._ID. The caller chooses the name, factory and version, so raising
 * the version is what starts an upgrade.
 */
package com.velralio.konan.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Makes the tables of PrinterDatabase: printers, emailaccounts and webbookmark.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Printer rows hold the login, the SMTP server, the print settings (copies, paper size as
        // an integer, direction as text) and an integer default flag.
        db.execSQL("CREATE TABLE " + PrinterDatabase.Emails.TABLE + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PrinterDatabase.Emails.COLUMN_EMAIL + " TEXT, "
                + PrinterDatabase.Emails.COLUMN_PASSWORD + " TEXT, "
                + PrinterDatabase.Emails.COLUMN_SMTP + " TEXT, "
                + PrinterDatabase.Emails.COLUMN_COPIES + " INTEGER, "
                + PrinterDatabase.Emails.COLUMN_PAPER_SIZE + " INTEGER, "
                + PrinterDatabase.Emails.COLUMN_DIRECTION + " TEXT, "
                + PrinterDatabase.Emails.COLUMN_DEFAULT + " INTEGER)");
        // Mail accounts store protocol and security as integers but the server port as TEXT, so
        // readers get the port back as a string.
        db.execSQL("CREATE TABLE " + PrinterDatabase.EmailAccounts.TABLE + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PrinterDatabase.EmailAccounts.COLUMN_EMAIL_ADDR + " TEXT, "
                + PrinterDatabase.EmailAccounts.COLUMN_USER_NAME + " TEXT, "
                + PrinterDatabase.EmailAccounts.COLUMN_PASSWORD + " TEXT, "
                + PrinterDatabase.EmailAccounts.COLUMN_PROTOCOL + " INTEGER, "
                + PrinterDatabase.EmailAccounts.COLUMN_SECURITY + " INTEGER, "
                + PrinterDatabase.EmailAccounts.COLUMN_SERVER_ADDR + " TEXT, "
                + PrinterDatabase.EmailAccounts.COLUMN_SERVER_PORT + " TEXT)");
        db.execSQL("CREATE TABLE " + PrinterDatabase.WebBookmark.TABLE + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PrinterDatabase.WebBookmark.COLUMN_TITLE + " TEXT, "
                + PrinterDatabase.WebBookmark.COLUMN_URL + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any upgrade, from any old version, drops all three tables and every row in them.
        // Dropping them first stops onCreate from failing on tables that already exist.
        db.execSQL("DROP TABLE IF EXISTS " + PrinterDatabase.Emails.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PrinterDatabase.EmailAccounts.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PrinterDatabase.WebBookmark.TABLE);
        onCreate(db);
    }
}
