/*
 * Tests printer storage, the two screens that edit it, PrinterSettingsActivity and
 * ChangePrinterActivity, and the per-row URIs of the bookmark content provider. addPrinter, row,
 * pick and reread are shared with the other tests. addPrinter stores a printer with
 * Device.PASSWORD, and row rebuilds a list row so its current state can be read. pick clicks an
 * item of the latest dialog, and reread drops PrinterManager's cached instance so the printer is
 * loaded from storage. Changes made through a row's controls are checked both on screen and after
 * rereading.
 */
package com.velralio.konan;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.velralio.konan.manager.PrinterManager;
import com.velralio.konan.ui.PrinterView;
import com.velralio.konan.util.Printer;
import com.velralio.konan.util.db.PrinterDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrinterSettingsTest {

    @Before
    public void setUp() {
        Device.playDevice();
    }

    static Printer addPrinter(String user, String server) {
        // Only email, password and server are set; params keep their defaults, such as the A4 that
        // PrintTaskTest expects.
        Printer printer = new Printer();
        printer.setEmail(user);
        printer.setPassword(Device.PASSWORD);
        printer.setSmtpServer(server);
        PrinterManager.getInstance(RuntimeEnvironment.getApplication()).addPrinter(printer);
        return printer;
    }

    static PrinterView row(ListView list, int position) {
        // getView with no convertView builds a fresh row from the adapter's current data, so
        // calling row again after a click shows the updated values.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.printer_view);
    }

    static void pick(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
    }

    static Printer reread(int index) {
        // Clearing the static mPrinterManager by reflection makes getInstance build a new manager,
        // so the printer returned was read back from storage and not kept in memory.
        Device.setStatic(PrinterManager.class, "mPrinterManager", null);
        return PrinterManager.getInstance(RuntimeEnvironment.getApplication()).getPrinters().get(index);
    }

    @Test
    public void aRowsAddressReadsUpdatesAndDeletesThatRowAlone() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri table = PrinterDatabase.WebBookmark.CONTENT_URI;
        Uri[] rows = new Uri[2];
        for (int i = 0; i < 2; i++) {
            ContentValues values = new ContentValues();
            values.put("url", "http://localhost/" + i);
            values.put("title", "Page " + i);
            rows[i] = resolver.insert(table, values);
            // Each inserted row's URI is the table URI plus /id, so stripping the trailing digits
            // must give the table URI back.
            assertEquals(table, Uri.parse(rows[i].toString().replaceAll("/\\d+$", "")));
        }
        // Querying a row URI returns just that row.
        try (Cursor one = resolver.query(rows[1], null, null, null, null)) {
            assertEquals(1, one.getCount());
            one.moveToFirst();
            assertEquals("Page 1", one.getString(one.getColumnIndex("title")));
        }
        ContentValues renamed = new ContentValues();
        renamed.put("title", "Renamed");
        // update and delete on a row URI each touch exactly one row, leaving the renamed row 0 as
        // the only one.
        assertEquals(1, resolver.update(rows[0], renamed, null, null));
        assertEquals(1, resolver.delete(rows[1], null, null));
        try (Cursor all = resolver.query(table, null, null, null, null)) {
            assertEquals(1, all.getCount());
            all.moveToFirst();
            assertEquals("Renamed", all.getString(all.getColumnIndex("title")));
        }
    }

    @Test
    public void printersAreEqualBySenderAndServerWhateverIsUnset() {
        Printer printer = addPrinter(Device.USER, "localhost");
        Printer same = new Printer();
        same.setEmail(Device.USER);
        same.setSmtpServer("localhost");
        // Equality rests on email and server alone: same has no password.
        assertTrue(printer.equals(same));
        assertFalse(printer.equals(null));
        assertFalse(printer.equals(Device.USER));
        // An empty Printer equals no stored printer, so indexOf gives -1.
        assertFalse(new Printer().equals(printer));
        assertEquals(-1, PrinterManager.getInstance(RuntimeEnvironment.getApplication()).getPrinters().indexOf(new Printer()));
    }

    /** Paper size, copies and direction change from a row's controls and persist. */
    private static void changeSettings(ListView list) {
        row(list, 0).mPaperSize.performClick();
        pick(3); // Base.PAPER_SIZE_ARRAY[3] is Letter
        row(list, 0).mCopies.performClick();
        pick(4); // "5"
        // One click toggles direction from the default portrait to landscape.
        row(list, 0).mDirection.performClick();
        // The row is fetched again so the view reflects the three changes.
        PrinterView view = row(list, 0);
        assertEquals("Letter", view.mPaperSize.getText().toString());
        assertEquals("5", view.mCopies.getText().toString());
        Printer saved = reread(0);
        assertEquals(3, saved.getParams().getPaperSize().getIndex());
        assertEquals(5, saved.getParams().getCopies());
        assertEquals(Printer.Params.DIRECTION_LAND, saved.getParams().getDirection());
    }

    @Test
    public void settingsChangeAndPersistAndLongPressDeletes() {
        addPrinter(Device.USER, "localhost");
        PrinterSettingsActivity settings = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.printer_list);
        // The settings screen hides each row's print button.
        assertEquals(View.GONE, row(list, 0).mPrint.getVisibility());
        changeSettings(list);

        // A new activity reads the list again, so it shows what was stored.
        settings = Robolectric.buildActivity(PrinterSettingsActivity.class).setup().get();
        list = settings.findViewById(R.id.printer_list);
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        // Item 0 of the long-press dialog deletes the printer.
        pick(0);
        assertEquals(0, list.getAdapter().getCount());
        Device.setStatic(PrinterManager.class, "mPrinterManager", null);
        assertTrue(PrinterManager.getInstance(settings).getPrinters().isEmpty());
    }

    @Test
    public void changePrinterPicksCurrentChangesSettingsAndPrintsFromARow() throws Exception {
        GreenMail mail = Device.startMailServer();
        try {
            mail.setUser("bob@localhost", "bob@localhost", Device.PASSWORD);
            addPrinter(Device.USER, "localhost");
            addPrinter("bob@localhost", "localhost");
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.txt");
            try (FileWriter w = new FileWriter(file)) {
                w.write("hello");
            }
            // EXTRA_FILE_TO_SEND gives the rows' print buttons a file to send.
            Intent intent = new Intent().putExtra(ChangePrinterActivity.EXTRA_FILE_TO_SEND, file.getPath())
                    .putExtra(ChangePrinterActivity.EXTRA_FROM, "Back");
            ChangePrinterActivity change = Robolectric.buildActivity(ChangePrinterActivity.class, intent).setup().get();
            ListView list = change.findViewById(R.id.printer_list);
            assertEquals(2, list.getAdapter().getCount());
            // changeSettings edits row 0 only; row 1 keeps its own settings.
            changeSettings(list);

            // Printing from row 1 sends as bob, even though the current printer is the first one.
            row(list, 1).mPrint.performClick();
            assertTrue(mail.waitForIncomingEmail(20000, 1));
            assertEquals("bob@localhost", mail.getReceivedMessages()[0].getFrom()[0].toString());

            // Tapping a row's signal makes that printer current and default, clears default from
            // the other printer, and closes the screen.
            row(list, 1).mPrinterSignal.performClick();
            assertTrue(change.isFinishing());
            assertEquals("bob@localhost", PrinterManager.getInstance(change).getCurrentPrinter().getEmail());
            assertEquals(Printer.DEFAULT, reread(1).getIsDefault());
            assertEquals(Printer.NON_DEFAULT, reread(0).getIsDefault());
        } finally {
            mail.stop();
        }
    }
}
