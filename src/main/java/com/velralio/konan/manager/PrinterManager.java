/*
 * Keeps an in-memory list of printer records (email, password, SMTP server, copy count, direction,
 * paper size index and a default flag) that mirrors a content provider table, and loads that list
 * once when the single shared instance is built. The add, update and delete methods change the
 * list first and then write the same change through the ContentResolver, matching stored rows by
 * email and SMTP server. The current printer is the row loaded with the default flag, or else the
 * first in the list. setCurrentPrinter moves the flag and stores both affected records.
 */
package com.velralio.konan.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velralio.konan.util.PaperSize;
import com.velralio.konan.util.Printer;
import com.velralio.konan.util.db.PrinterDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterManager {
	
    private static final String TAG = "KONAN";
    private Context mContext;
    private List<Printer> mPrintersList;
    private Printer mCurrentPrinter;
    /**
     * Created on the first getInstance call. The Context from that call serves every later
     * database access, and contexts passed to later calls are ignored.
     */
    private static PrinterManager mPrinterManager;
    
    private PrinterManager(Context context) {
        mContext = context;
        if (mPrintersList == null) {
            // Loading also sets mCurrentPrinter when a stored row carries the default flag.
            mPrintersList = getPrintersFromDb();
        }
    }
    
    public static PrinterManager getInstance(Context context) {
        if (mPrinterManager == null) {
            mPrinterManager = new PrinterManager(context);
        }
        
        return mPrinterManager;
    }
    
    public Printer getCurrentPrinter() {
        // Falls back to the first printer when no row was flagged default or the current one was
        // deleted. This choice is cached but not written to the database as the default.
        if (mCurrentPrinter == null && mPrintersList != null
                && mPrintersList.size() > 0) {
            mCurrentPrinter = mPrintersList.get(0);
        }
        
        return mCurrentPrinter;
    }
    
    public void setCurrentPrinter(int index) {
        // An index out of range does nothing. Indexes follow the sorted list order, so they shift
        // after addPrinter.
        if (mPrintersList != null && index >= 0 && index < mPrintersList.size()) {
            //reset default printer 
            if (mCurrentPrinter != null) {
                // The old default is cleared and stored before the new one is flagged, so only one
                // stored row keeps the flag. For example, with printer 0 current,
                // setCurrentPrinter(2) writes row 0 with NON_DEFAULT and then row 2 with DEFAULT.
                mCurrentPrinter.setIsDefault(Printer.NON_DEFAULT);
                updatePrinter(mCurrentPrinter);
            }
            
            Printer printer = mPrintersList.get(index);
            printer.setIsDefault(Printer.DEFAULT);
            mCurrentPrinter = printer;
            
            updatePrinter(printer);
        }
    }
    
    public Printer.Params getPrinterParams(Printer printer) {
        return printer.getParams();
    }
    
    public List<Printer> getPrinters() {
        // Returns the live list itself, so callers see later changes. An empty list triggers a
        // reload from the provider.
        List<Printer> result = null;
        
        if (mPrintersList != null) {
            if (mPrintersList.size() <= 0) {
                mPrintersList = getPrintersFromDb();
            }
            
            result = mPrintersList;
        }
        
        return result;
    }
   
    private List<Printer> getPrintersFromDb() {
        List<Printer> printersList = new ArrayList<Printer>();
        // Rows come back sorted by email. A null cursor or no rows gives an empty list.
        Cursor c = mContext.getContentResolver().query(PrinterDatabase.Emails.CONTENT_URI,
                null, null, null, "email");
        
        if (c != null && c.moveToFirst()) {
            do {
                Printer printer = new Printer();
                int nameIdx = c.getColumnIndex("email");
                printer.setEmail(c.getString(nameIdx));
                nameIdx = c.getColumnIndex("password");
                printer.setPassword(c.getString(nameIdx));
                nameIdx = c.getColumnIndex("smtp_server");
                printer.setSmtpServer(c.getString(nameIdx));
                nameIdx = c.getColumnIndex("default_printer");
                printer.setIsDefault(c.getInt(nameIdx));
                
                Printer.Params printerParams = new Printer.Params();
                nameIdx = c.getColumnIndex("copies");
                printerParams.setCopies(c.getInt(nameIdx));
                nameIdx = c.getColumnIndex("direction");
                printerParams.setDirection(c.getString(nameIdx));
                nameIdx = c.getColumnIndex("paper_size");
                int paperSizeIndex = c.getInt(nameIdx);
                // Paper size is stored as an integer index and rebuilt into a PaperSize here.
                PaperSize paper = new PaperSize(paperSizeIndex);
                printerParams.setPaperSize(paper);
                
                printer.setParams(printerParams);
                
                printersList.add(printer);
                
                if (printer.getIsDefault() == Printer.DEFAULT) {
                    // Each flagged row overwrites the previous one, so if several rows are flagged
                    // the last in email order becomes current.
                    mCurrentPrinter = printer;
                }
                
            } while (c.moveToNext());
        }
        
        if (c != null) {
            c.close();
        }
        
        return printersList;
    }
    
    public void addPrinter(Printer printer) {
        if (mPrintersList != null) {
            // Matching uses Printer.equals. An equal entry is replaced in place and its stored row
            // updated; otherwise the printer is appended and inserted as a new row. Nothing
            // happens, including no database write, when the list is null.
            int index = mPrintersList.indexOf(printer);
            
            // already exist
            if (index != -1) {
                // remove old one
                mPrintersList.remove(index);
                // insert new one
                mPrintersList.add(index, printer);
                updatePrinterInDb(printer);
            } else {
                mPrintersList.add(printer);
                
                savePrinterToDb(printer);
            }
            
            // sort
            Collections.sort(mPrintersList);
        }
    }
    
    public void updatePrinter(Printer printer) {
        if (mPrintersList != null) {
            // Unlike addPrinter, the list is not re-sorted, and the database update runs even when
            // the printer is not in the list.
            int index = mPrintersList.indexOf(printer);
            
            if (index != -1) {
                mPrintersList.remove(index);
                mPrintersList.add(index, printer);
            }
        }
        
        updatePrinterInDb(printer);
    }
    
    public void deletePrinter(Printer printer) {
        if (mPrintersList != null) {
            // reset mCurrentPrinter
            if (mCurrentPrinter != null && mCurrentPrinter.equals(printer)) {
                mCurrentPrinter = null;
            }
            
            int index = mPrintersList.indexOf(printer);
            
            if (index != -1) {
                mPrintersList.remove(index);
            }
        }
        
        removePrinterInDb(printer);
    }
    
    public void savePrinterToDb(Printer printer) {
        ContentValues values = new ContentValues();
        values.put("email", printer.getEmail());
        values.put("password", printer.getPassword());
        values.put("smtp_server", printer.getSmtpServer());
        values.put("copies", printer.getParams().getCopies());
        values.put("direction", printer.getParams().getDirection());
        values.put("paper_size", printer.getParams().getPaperSize()
                .getIndex());
        values.put("default_printer", printer.getIsDefault());
        
        // A successful insert returns a URI whose last path segment is the new row id. A null URI
        // or empty segment is only logged; the caller is not told.
        Uri uri = mContext.getContentResolver().insert(PrinterDatabase.Emails.CONTENT_URI,
                values);
        Log.i(TAG, "save printer uri=" + uri);
        
        if (uri != null) {
            String id = uri.getLastPathSegment();
            
            if (TextUtils.isEmpty(id)) {
                Log.e(TAG, "save printer failure!");
            } else {
                Log.i(TAG, "save printer success! the id is " +  id);
            }
        } else {
            Log.e(TAG, "save printer failure!");
        }



    }
    
    public void updatePrinterInDb(Printer printer) {
        ContentResolver contentResolver = mContext.getContentResolver();
        ContentValues values = getContentValuesFromPrinter(printer);
        // Rows are found by the email and SMTP server pair, so if either value has changed on the
        // Printer the update matches no stored row and the result is 0.
        String where = "email = ? AND smtp_server = ?";
        String[] selectionArgs = {printer.getEmail(), printer.getSmtpServer()};
        int result = contentResolver.update(PrinterDatabase.Emails.CONTENT_URI, values, where,
                selectionArgs);
        Log.i(TAG, "update printer " + printer.getEmail() + ", "
                + printer.getSmtpServer() + ", result: " + result);
    }
    
    public void removePrinterInDb(Printer printer) {
        // Uses the same email and SMTP server match as the update, so every stored row with that
        // pair is deleted.
        String where = "email = ? AND smtp_server = ?";
        String[] selectionArgs = {printer.getEmail(), printer.getSmtpServer()};
        
        int result = mContext.getContentResolver().delete(PrinterDatabase.Emails.CONTENT_URI,
                where, selectionArgs);
        Log.i(TAG, "delete: " + printer.getEmail() + ", "
                + printer.getSmtpServer() + ", result: " + result);
    }
    
    private ContentValues getContentValuesFromPrinter(Printer printer) {
        // Uses the same column mapping as savePrinterToDb, and returns null for a null printer.
        ContentValues values = null;
        
        if (printer != null) {
            values = new ContentValues();
            values.put("email", printer.getEmail());
            values.put("password", printer.getPassword());
            values.put("smtp_server", printer.getSmtpServer());
            values.put("copies", printer.getParams().getCopies());
            values.put("direction", printer.getParams().getDirection());
            values.put("paper_size", printer.getParams().getPaperSize()
                    .getIndex());
            values.put("default_printer", printer.getIsDefault());
            return values;
        }
        
        return values;
    }

}
