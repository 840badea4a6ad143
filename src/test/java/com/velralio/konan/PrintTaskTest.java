/*
 * Exercises the mail-sending print task that PrintTaskManager hands out, against a GreenMail
 * server started before each test and stopped after it, with a MainActivity as the context. send
 * runs one task to the end and reports which result notifications remain. The tests check the
 * sender, recipient, subject and parts including the config XML, and which printer's settings are
 * sent. They also cover failure from a missing file or a wrong password, refusal of a second send
 * while one runs, and the report of a send left unfinished.
 */
package com.velralio.konan;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.velralio.konan.manager.PrintTaskManager;
import com.velralio.konan.manager.PrinterManager;
import com.velralio.konan.util.Base;
import com.velralio.konan.util.PaperSize;
import com.velralio.konan.util.PrintAsyncTask;
import com.velralio.konan.util.Printer;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrintTaskTest {

    GreenMail mail;
    Context context;

    @Before
    public void setUp() {
        Device.playDevice();
        mail = Device.startMailServer();
        context = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    /**
     * Creates dir if needed and writes text into name, replacing any earlier content;
     * PicturePrintTest uses it too.
     */
    static File writeFile(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    /**
     * Sends through the task that PrintTaskManager hands out and returns the ids of the result
     * notifications that stay once it has finished.
     */
    Set<Integer> send(String path) {
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Set<Integer> seen = new ConcurrentSkipListSet<>();
        PrintAsyncTask task = PrintTaskManager.getPrintTask(context);
        // The path and "0" are the task's arguments; with "0" the first printer added is used, as
        // these tests show.
        task.execute(path, "0");
        // The printing notification must already be posted when execute returns, before the
        // background work ends.
        assertNotNull(notifications.getNotification(PrintAsyncTask.PRINTING_ID));
        Device.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Once the task has finished, the printing notification is gone and only the success or
        // failure notification can remain. The set lets callers compare against Set.of.
        assertNull(notifications.getNotification(PrintAsyncTask.PRINTING_ID));
        for (int id : new int[] { PrintAsyncTask.PRINT_SUC_ID, PrintAsyncTask.PRINT_FAIL_ID }) {
            if (notifications.getNotification(id) != null) {
                seen.add(id);
            }
        }
        return seen;
    }

    @Test
    public void aFolderOfFilesReachesThePrintersMailboxWithItsConfig() throws Exception {
        Printer printer = PrinterSettingsTest.addPrinter(Device.USER, "localhost");
        printer.getParams().setCopies(3);
        printer.getParams().setDirection(Printer.Params.DIRECTION_LAND);
        // updatePrinter saves the changed copies and direction.
        PrinterManager.getInstance(context).updatePrinter(printer);
        File folder = new File(context.getCacheDir(), "pages");
        writeFile(folder, "1.txt", "one");
        writeFile(folder, "2.txt", "two");

        // Two text files plus the config give 3 parts, with the config last at index 2. Paper size
        // was never set, so A4 is what gets sent.
        Set<Integer> seen = send(folder.getPath());
        assertEquals(Set.of(PrintAsyncTask.PRINT_SUC_ID), seen);
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        MimeMessage message = received[0];
        // The printer's address is both the sender and the recipient.
        assertEquals(Device.USER, message.getFrom()[0].toString());
        assertEquals(Device.USER, message.getAllRecipients()[0].toString());
        assertTrue(message.getSubject().contains("[PrintHelper]"));
        Multipart parts = (Multipart) message.getContent();
        assertEquals(3, parts.getCount());
        BodyPart config = parts.getBodyPart(2);
        assertEquals(Base.SAVE_CONFIG_XML_FILE, config.getFileName());
        String xml = GreenMailUtil.getBody(config);
        assertTrue(xml, xml.contains("<NumberOfCopys>3</NumberOfCopys>"));
        assertTrue(xml, xml.contains("<Landscape>true</Landscape>"));
        assertTrue(xml, xml.contains("<PaperSize>A4</PaperSize>"));
        // A finished send leaves TASK_STATUS_KEY empty; a non-empty value at start-up is what
        // produces the unfinished-send report tested below.
        assertEquals("", Base.readPreference(context, Base.TASK_STATUS_KEY));
    }

    @Test
    public void aSendThroughAnotherPrinterCarriesThatPrintersSettings() throws Exception {
        // GreenMail must know bob to accept the second printer's login.
        mail.setUser("bob@localhost", "bob@localhost", Device.PASSWORD);
        PrinterSettingsTest.addPrinter(Device.USER, "localhost").getParams().setCopies(2);
        Printer other = PrinterSettingsTest.addPrinter("bob@localhost", "localhost");
        other.getParams().setCopies(4);
        other.getParams().setDirection(Printer.Params.DIRECTION_LAND);
        other.getParams().setPaperSize(new PaperSize(PaperSize.INDEX_A6));
        // The first printer stays current, so the second argument "1" alone routes the send
        // through bob's printer, with its copies, direction and A6.
        assertEquals(Device.USER, PrinterManager.getInstance(context).getCurrentPrinter().getEmail());

        PrintTaskManager.getPrintTask(context).execute(
                writeFile(context.getCacheDir(), "a.txt", "a").getPath(), "1");
        Multipart parts = Device.firstPrinted(mail);
        assertEquals("bob@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        // With one file the config is part 1.
        String xml = GreenMailUtil.getBody(parts.getBodyPart(1));
        assertTrue(xml, xml.contains("<NumberOfCopys>4</NumberOfCopys>"));
        assertTrue(xml, xml.contains("<Landscape>true</Landscape>"));
        assertTrue(xml, xml.contains("<PaperSize>A6</PaperSize>"));
    }

    @Test
    public void aMissingFileGivesFileNotExistAndTheFailureNotification() {
        PrinterSettingsTest.addPrinter(Device.USER, "localhost");
        // The path names no file, so the task fails before any mail is sent.
        Set<Integer> seen = send(new File(context.getCacheDir(), "gone.jpg").getPath());
        assertEquals(Set.of(PrintAsyncTask.PRINT_FAIL_ID), seen);
        assertEquals("The file does not exist.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    public void aWrongPasswordGivesTheFailureNotification() throws Exception {
        // The password is changed on the object addPrinter returned, without updatePrinter; the
        // expected failure relies on the task using that same object.
        PrinterSettingsTest.addPrinter(Device.USER, "localhost").setPassword("wrong");
        File file = writeFile(context.getCacheDir(), "a.txt", "a");
        assertEquals(Set.of(PrintAsyncTask.PRINT_FAIL_ID), send(file.getPath()));
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    public void aSecondSendWhileOneRunsIsRefused() throws Exception {
        PrinterSettingsTest.addPrinter(Device.USER, "localhost");
        File file = writeFile(context.getCacheDir(), "a.txt", "a");
        PrintAsyncTask first = PrintTaskManager.getPrintTask(context);
        first.execute(file.getPath(), "0");
        // While the first task runs, isPrinting is true and getPrintTask shows the warning and
        // returns null, so callers must check for null.
        assertTrue(PrintTaskManager.isPrinting());
        assertNull(PrintTaskManager.getPrintTask(context));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A print is being sent. Please wait until it finishes.",
                shadowOf(warning).getMessage().toString());
        Device.waitFor(() -> first.getStatus() == AsyncTask.Status.FINISHED);
        // isPrinting turns false again once the task has finished.
        assertFalse(PrintTaskManager.isPrinting());
    }

    @Test
    public void aSendThatNeverFinishedIsReportedOnceOnResume() {
        // A non-empty status at start-up makes MainActivity report an unfinished task, quoting the
        // stored value.
        Base.savePreference(context, Base.TASK_STATUS_KEY, "2026-12-16 10:00:00");
        org.robolectric.android.controller.ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The print task started at 2026-12-16 10:00:00 did not finish.",
                shadowOf(report).getMessage().toString());
        // After the shadow's dialogs are cleared, pausing and resuming the same activity must not
        // report again.
        ShadowAlertDialog.reset();
        main.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
