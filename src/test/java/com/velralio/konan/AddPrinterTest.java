/*
 * Robolectric tests for adding a mail printer. The settings screen opens AddPrinterActivity, each
 * provider row there opens AddEmailActivity with that provider's SMTP server and title, and
 * submitting checks the login against GreenMail before the printer is saved. Every test starts
 * from playDevice's state and a new mail server that holds Device.USER with Device.PASSWORD. No
 * activity stack runs, so each test reads the next started intent itself and hands results back
 * with receiveResult in the order the app expects.
 */
package com.velralio.konan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.velralio.konan.manager.PrinterManager;
import com.velralio.konan.ui.PrinterView;
import com.velralio.konan.util.Printer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddPrinterTest {

    /**
     * A new server is started for every test and stopped in tearDown. One test stops it earlier so
     * that nothing answers.
     */
    GreenMail mail;

    @Before
    public void setUp() {
        Device.playDevice();
        mail = Device.startMailServer();
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    /**
     * Builds AddEmailActivity from the given intent, fills the three fields and presses finish.
     * Empty fields are reported at once with a toast. The login check finishes later, so callers
     * that expect a dialog or a finished screen wait with Device.waitFor.
     */
    private AddEmailActivity fillAndSubmit(Intent intent, String server, String user, String password) {
        AddEmailActivity add = Robolectric.buildActivity(AddEmailActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.smtp_server)).setText(server);
        ((EditText) add.findViewById(R.id.username)).setText(user);
        ((EditText) add.findViewById(R.id.password)).setText(password);
        add.findViewById(R.id.finish).performClick();
        return add;
    }

    /**
     * Returns null while no alert is showing or while the latest alert is a ProgressDialog. This
     * lets a wait on it skip the progress and stop at the dialog that carries the result.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog ? null
                : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void settingsAddPrinterOtherMailSavesTheCheckedLogin() {
        ActivityController<PrinterSettingsActivity> settings =
                Robolectric.buildActivity(PrinterSettingsActivity.class).setup();
        settings.get().findViewById(R.id.add_printer).performClick();
        Intent toAddPrinter = shadowOf(settings.get()).getNextStartedActivity();
        AddPrinterActivity addPrinter =
                Robolectric.buildActivity(AddPrinterActivity.class, toAddPrinter).setup().get();
        addPrinter.findViewById(R.id.other_mail).performClick();
        Intent toAddEmail = shadowOf(addPrinter).getNextStartedActivity();
        // The other-mail row passes no smtp extra, so the user has to type the server.
        assertNull(toAddEmail.getStringExtra("smtp"));

        AddEmailActivity add = fillAndSubmit(toAddEmail, "localhost", Device.USER, Device.PASSWORD);
        assertEquals("Other mail", ((TextView) add.findViewById(R.id.title)).getText().toString());
        Device.waitFor(add::isFinishing);
        // The check passed: the screen finishes with RESULT_OK. Handing that result to
        // AddPrinterActivity must close it as well.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(addPrinter).receiveResult(toAddEmail, Activity.RESULT_OK, null);
        assertTrue(addPrinter.isFinishing());

        // Pausing and resuming the settings screen reloads its list, which must now hold one
        // printer named after its user.
        settings.pause().resume();
        ListView list = settings.get().findViewById(R.id.printer_list);
        assertEquals(1, list.getAdapter().getCount());
        PrinterView row = list.getAdapter().getView(0, null, list).findViewById(R.id.printer_view);
        assertEquals(Device.USER, row.mPrinterName.getText().toString());

        // Clearing the singleton makes getInstance build a new manager. The printer is then read
        // back from storage, which shows the server and password were saved as entered.
        Device.setStatic(PrinterManager.class, "mPrinterManager", null);
        List<Printer> reread = PrinterManager.getInstance(settings.get()).getPrinters();
        assertEquals(1, reread.size());
        assertEquals("localhost", reread.get(0).getSmtpServer());
        assertEquals(Device.PASSWORD, reread.get(0).getPassword());
    }

    @Test
    public void providerRowsFillServerAndTitle() {
        AddPrinterActivity addPrinter = Robolectric.buildActivity(AddPrinterActivity.class).setup().get();
        // The three arrays line up by index: the row clicked, the SMTP server it fills in, and the
        // title the screen shows.
        int[] rows = { R.id.qq_mail, R.id.net_163_mail, R.id.net_126_mail, R.id.gmail };
        String[] servers = { "smtp.qq.com", "smtp.163.com", "smtp.126.com", "smtp.gmail.com" };
        String[] titles = { "QQ Mail", "163 Mail", "126 Mail", "Gmail" };
        for (int i = 0; i < rows.length; i++) {
            addPrinter.findViewById(rows[i]).performClick();
            // Each intent is taken right after its click, so each one belongs to the row just
            // clicked.
            Intent intent = shadowOf(addPrinter).getNextStartedActivity();
            AddEmailActivity add = Robolectric.buildActivity(AddEmailActivity.class, intent).setup().get();
            assertEquals(servers[i], ((EditText) add.findViewById(R.id.smtp_server)).getText().toString());
            assertEquals(titles[i], ((TextView) add.findViewById(R.id.title)).getText().toString());
        }
        // backing out of AddEmailActivity keeps AddPrinterActivity open
        shadowOf(addPrinter).receiveResult(new Intent(addPrinter, AddEmailActivity.class),
                Activity.RESULT_CANCELED, null);
        assertFalse(addPrinter.isFinishing());
    }

    @Test
    public void emptyFieldsGiveTheirToastAndSaveNothing() {
        // Each check comes before any connection is made, server first, then user name, then
        // password, and each has its own toast.
        fillAndSubmit(new Intent(), "", Device.USER, Device.PASSWORD);
        assertEquals("Please enter the SMTP server.", ShadowToast.getTextOfLatestToast());
        fillAndSubmit(new Intent(), "localhost", "", Device.PASSWORD);
        assertEquals("Please enter the user name.", ShadowToast.getTextOfLatestToast());
        AddEmailActivity add = fillAndSubmit(new Intent(), "localhost", Device.USER, "");
        assertEquals("Please enter the password.", ShadowToast.getTextOfLatestToast());
        // None of the three attempts saved a printer.
        assertEquals(0, PrinterManager.getInstance(add).getPrinters().size());
    }

    @Test
    public void wrongPasswordGivesTheAuthenticationDialog() {
        // GreenMail rejects the password. The screen must show the authentication dialog, stay
        // open and save nothing.
        AddEmailActivity add = fillAndSubmit(new Intent(), "localhost", Device.USER, "wrong");
        Device.waitFor(() -> dialogMessage() != null);
        assertEquals("The user name or password is wrong.", dialogMessage());
        assertFalse(add.isFinishing());
        assertEquals(0, PrinterManager.getInstance(add).getPrinters().size());
    }

    @Test
    public void serverWithNothingListeningGivesCantConnect() {
        // With the server stopped, nothing listens on localhost port 25, so the connection itself
        // fails instead of the login.
        mail.stop();
        fillAndSubmit(new Intent(), "localhost", Device.USER, Device.PASSWORD);
        Device.waitFor(() -> dialogMessage() != null);
        assertEquals("Could not connect to the SMTP server.", dialogMessage());
    }
}
