/*
 * Drives the PDF path of PrintPreviewActivity end to end under Robolectric. pdf writes a real PDF
 * with PDFBox into external storage. The tests open it by file URI or content URI through
 * PicturePrintTest.preview, then check the rendered first page and the introduction text. They
 * also check that no file descriptor stays open on the file, and what reaches the GreenMail
 * mailbox when printing. Printers are added in each test through PrinterSettingsTest.addPrinter,
 * so the saved settings a test relies on are set up inside it.
 */
package com.velralio.konan;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.velralio.konan.manager.PrinterManager;
import com.velralio.konan.ui.PrinterView;
import com.velralio.konan.util.Printer;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PdfPrintTest {

    @Before
    public void setUp() {
        Device.playDevice();
    }

    /** A PDF of the given pages, the first one holding a blue square. */
    static File pdf(String name, int pages, boolean encrypted, int paddingBytes) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File file = new File(dir, name);
        try (PDDocument doc = new PDDocument()) {
            // Pages are added before getPage(0) is used below, so pages must be at least 1; with
            // zero pages getPage(0) would fail.
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            // The try block closes the content stream before save, which PDFBox needs for the
            // drawing to be written. The square spans x 100 to 500 and y 300 to 700 in points,
            // inside PDFBox's default Letter page of 612 by 792. It is filled pure blue so the
            // rendered preview can be searched for Color.BLUE.
            try (PDPageContentStream content = new PDPageContentStream(doc, doc.getPage(0))) {
                content.setNonStrokingColor(0f, 0f, 1f);
                content.addRect(100, 300, 400, 400);
                content.fill();
            }
            // Random bytes from a fixed seed are stored as a stream under an extra key of the
            // first page's dictionary. Because the stream is reachable from the page, save writes
            // it, so the file grows by about paddingBytes.
            if (paddingBytes > 0) {
                byte[] noise = new byte[paddingBytes];
                new Random(1).nextBytes(noise);
                doc.getPage(0).getCOSObject().setItem(COSName.getPDFName("Padding"),
                        new PDStream(doc, new ByteArrayInputStream(noise)));
            }
            // Protection is set before save, since save is where the encryption is written; with a
            // user password the page can't be read without it.
            if (encrypted) {
                doc.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
            }
            doc.save(file);
        }
        return file;
    }

    /** How many of this process's file descriptors are open on the file. */
    static int openDescriptors(File file) throws Exception {
        int open = 0;
        // Each entry of /proc/self/fd links to something this process holds open. getCanonicalPath
        // resolves the link, so matching the file's own canonical path counts the descriptors
        // still open on it. 0 shows that every reader of the file was closed.
        for (File descriptor : new File("/proc/self/fd").listFiles()) {
            if (descriptor.getCanonicalPath().equals(file.getCanonicalPath())) {
                open++;
            }
        }
        return open;
    }

    static String introduction(PrintPreviewActivity preview) {
        return ((TextView) preview.findViewById(R.id.file_introduction)).getText().toString();
    }

    @Test
    public void aViewedPdfShowsItsFirstPageAndIntroductionAndPrints() throws Exception {
        GreenMail mail = Device.startMailServer();
        try {
            PrinterSettingsTest.addPrinter(Device.USER, "localhost");
            File file = pdf("doc.pdf", 2, false, 0);
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
            // A file URI sent with ACTION_VIEW and a PDF type must enter START_FROM_PDF and render
            // the first page, where the blue square lies.
            PrintPreviewActivity preview = PicturePrintTest.preview(view).get();
            assertEquals(PrintPreviewActivity.START_FROM_PDF, preview.mStartMode);
            assertTrue(PicturePrintTest.has(PicturePrintTest.shown(preview), Color.BLUE));
            // The size is the exact byte length, so this text follows any change to what pdf
            // writes.
            assertEquals("Pages: 2, size: " + file.length(), introduction(preview));
            // Checked after rendering: whatever the preview opened to read the file must be closed
            // again.
            assertEquals(0, openDescriptors(file));

            preview.findViewById(R.id.printer_print).performClick();
            assertEquals("doc.pdf", Device.firstPrinted(mail).getBodyPart(0).getFileName());

            // another app's content address: its bytes are previewed and printed
            Uri content = Uri.parse("content://com.other.files/shared/doc.pdf");
            // Robolectric's shadow resolver serves the file's bytes for this URI, so no file path
            // is available to the preview. It must still count 2 pages and report the same length.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                    .registerInputStream(content, new FileInputStream(file));
            PrintPreviewActivity shared = PicturePrintTest.preview(
                    new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/pdf")).get();
            assertTrue(PicturePrintTest.has(PicturePrintTest.shown(shared), Color.BLUE));
            assertEquals("Pages: 2, size: " + file.length(), introduction(shared));
            shared.findViewById(R.id.printer_print).performClick();
            // waitForIncomingEmail counts all received messages, so 2 means the second print has
            // arrived, at index 1. Its attachment takes the URI's last segment as its name.
            assertTrue(mail.waitForIncomingEmail(20000, 2));
            assertEquals("doc.pdf", ((jakarta.mail.Multipart) mail.getReceivedMessages()[1].getContent())
                    .getBodyPart(0).getFileName());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void anEncryptedPdfShowsThePlaceholder() throws Exception {
        File file = pdf("locked.pdf", 1, true, 0);
        // It arrives by ACTION_SEND with EXTRA_STREAM rather than ACTION_VIEW, yet must still
        // enter START_FROM_PDF.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        PrintPreviewActivity preview = PicturePrintTest.preview(send).get();
        assertEquals(PrintPreviewActivity.START_FROM_PDF, preview.mStartMode);
        // The placeholder is recognised by that exact pixel value, and the absence of blue shows
        // that no page content was drawn.
        assertTrue(PicturePrintTest.has(PicturePrintTest.shown(preview), 0xFFF1C40F));
        assertFalse(PicturePrintTest.has(PicturePrintTest.shown(preview), Color.BLUE));
    }

    @Test
    public void aPdfOverTenMegabytesIsRefused() throws Exception {
        PrinterSettingsTest.addPrinter(Device.USER, "localhost");
        // 11 * 1024 * 1024 = 11534336 bytes of padding makes the file larger than 10 MB however a
        // megabyte is counted, so the limit is passed with a margin.
        File file = pdf("big.pdf", 1, false, 11 * 1024 * 1024);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        PrintPreviewActivity preview = PicturePrintTest.preview(view).get();
        assertEquals("The PDF is larger than 10 MB and can't be printed.", introduction(preview));
        // Printing is refused with a dialog instead of a send; no mail server is started in this
        // test.
        preview.findViewById(R.id.printer_print).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The parameters are incorrect; this can't be printed.",
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void changePrinterForAPdfShowsAutoSizePortraitAndTheFirstSize() throws Exception {
        // Landscape and paper index 3 are saved first, so that the later reset can be seen.
        Printer printer = PrinterSettingsTest.addPrinter(Device.USER, "localhost");
        printer.getParams().setDirection(Printer.Params.DIRECTION_LAND);
        printer.getParams().setPaperSize(new com.velralio.konan.util.PaperSize(3));
        PrinterManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .updatePrinter(printer);
        File file = pdf("doc.pdf", 1, false, 0);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        PrintPreviewActivity preview = PicturePrintTest.preview(view).get();
        preview.findViewById(R.id.change_printer).performClick();
        Intent change = shadowOf(preview).getNextStartedActivity();
        // For this PDF preview the change-printer screen is started with EXTRA_TYPE 0.
        assertEquals(0, change.getIntExtra(ChangePrinterActivity.EXTRA_TYPE, -1));
        ChangePrinterActivity activity = Robolectric.buildActivity(ChangePrinterActivity.class, change).setup().get();
        ListView list = activity.findViewById(R.id.printer_list);
        PrinterView row = PrinterSettingsTest.row(list, 0);
        // For a PDF the row shows Auto. reread loads from storage, and it shows that opening the
        // screen stored portrait and paper index 0 over the earlier values.
        assertEquals("Auto", row.mPaperSize.getText().toString());
        Printer saved = PrinterSettingsTest.reread(0);
        assertEquals(Printer.Params.DIRECTION_PORT, saved.getParams().getDirection());
        assertEquals(0, saved.getParams().getPaperSize().getIndex());
        // Printing from the row must also leave no descriptor open on the file.
        row.mPrint.performClick();
        assertEquals(0, openDescriptors(file));
    }
}
