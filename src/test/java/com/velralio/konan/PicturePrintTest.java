package com.velralio.konan;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PicturePrintTest {

    /** The host's media store: content://media rows whose _data names a file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * A URI's row number is the index into this list. The list is static so takePhoto can
         * reach it, and setUp clears it so indices start at 0 in each test.
         */
        static final List<String> paths = new ArrayList<>();

        static Uri add(String path) {
            paths.add(path);
            // For example, the first path added gets .../images/media/0 and the second
            // .../images/media/1.
            return Uri.parse("content://media/external/images/media/" + (paths.size() - 1));
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its projection or selection, returns one row holding the path at
         * the index named by the URI's last segment. An index that was never added throws.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { paths.get(Integer.parseInt(uri.getLastPathSegment())) });
            return cursor;
        }
        /** MediaStore.scanFile, which turns a camera's output file into a media URI. */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Any method name is accepted: arg is taken as a path, added to the list, and its new
            // row URI is returned under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, add(arg));
            return out;
        }
        /**
         * Every row reports image/png, even the JPEG that takePhoto writes.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        Device.playDevice();
        MediaProvider.paths.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /**
     * Writes a 400 by 300 PNG filled with one colour into external storage. PNG is lossless and
     * ignores the quality value, so every pixel decodes back to exactly color.
     */
    static File picture(String name, int color) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Shows the preview as the device does once the window has focus. */
    static ActivityController<PrintPreviewActivity> preview(Intent intent) {
        ActivityController<PrintPreviewActivity> controller =
                Robolectric.buildActivity(PrintPreviewActivity.class, intent).setup();
        // The image view only gets a height from layout. Waiting for it before windowFocusChanged
        // means focus arrives once there is a size to render into.
        Device.waitFor(() -> controller.get().findViewById(R.id.image_preview).getHeight() > 0);
        controller.windowFocusChanged(true);
        return controller;
    }

    static Bitmap shown(Activity activity) {
        ImageView image = activity.findViewById(R.id.image_preview);
        // Returns null when nothing is shown yet; a drawable other than a BitmapDrawable would
        // fail the cast.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    static boolean has(Bitmap bitmap, int color) {
        // Samples every second pixel in each direction, a quarter of the image, and needs an exact
        // ARGB match. A coloured area must therefore cover at least one point with even x and even
        // y; a 2 by 2 block always does.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void pickedPictureIsPreviewedOnPaperAndPrinted() throws Exception {
        GreenMail mail = Device.startMailServer();
        try {
            PrinterSettingsTest.addPrinter(Device.USER, "localhost");
            File file = picture("red.png", Color.RED);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            ListView functions = main.get().findViewById(R.id.main_func_list);
            // Position 0 of the function list is the picture function, which must start
            // ACTION_PICK.
            functions.performItemClick(null, 0, 0);
            Intent pick = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // The result holds a MediaProvider URI, so a file path in picture.path shows that main
            // read the _data column through the provider.
            shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(MediaProvider.add(file.getPath())));
            Intent open = shadowOf(main.get()).getNextStartedActivity();
            // 201 is the start mode main sets for a picked picture.
            assertEquals(201, open.getIntExtra("start.mode", 0));
            assertEquals(file.getPath(), open.getStringExtra("picture.path"));

            PrintPreviewActivity preview = preview(open).get();
            Bitmap first = shown(preview);
            // White next to red shows the picture is drawn on a page rather than filling the whole
            // view.
            assertTrue(has(first, Color.RED));
            assertTrue(has(first, Color.WHITE));
            // Changing direction must render a new bitmap object.
            preview.findViewById(R.id.printer_direction).performClick();
            assertNotSame(first, shown(preview));
            assertTrue(first.getWidth() > 0);

            preview.findViewById(R.id.printer_print).performClick();
            assertEquals("red.png", Device.firstPrinted(mail).getBodyPart(0).getFileName());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void withNoPrinterAddMailShowsAndOpensAddPrinter() throws Exception {
        // No printer is added in this test, so the preview offers add_mail instead of
        // change_printer.
        Intent intent = new Intent().putExtra("start.mode", 201)
                .putExtra("picture.path", picture("blue.png", Color.BLUE).getPath());
        PrintPreviewActivity preview = preview(intent).get();
        assertEquals(View.GONE, preview.findViewById(R.id.change_printer).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.add_mail).getVisibility());
        preview.findViewById(R.id.add_mail).performClick();
        assertEquals(AddPrinterActivity.class.getName(),
                shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withStorageRemovedThePictureFunctionAsksForIt() {
        // With storage reported as removed, the picture function shows a toast and starts no
        // activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.main_func_list)).performItemClick(null, 0, 0);
        assertEquals("Please insert an SD card", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The camera app's part: it writes a JPEG to the media row it was given. */
    static void takePhoto(Intent capture) throws Exception {
        // The output URI must be one that MediaProvider handed out, since its last segment indexes
        // paths. A 320 by 240 yellow JPEG is written at that path.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.YELLOW);
        String path = MediaProvider.paths.get(Integer.parseInt(output.getLastPathSegment()));
        try (FileOutputStream out = new FileOutputStream(path)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void cameraPhotoIsPreviewedAndACancelledOneDeleted() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView functions = main.get().findViewById(R.id.main_func_list);
        // Position 1 of the function list is the camera function.
        functions.performItemClick(null, 1, 1);
        Intent capture = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // main chooses the photo path before starting the camera, inside print_assistant/photos in
        // external storage.
        File photo = new File(main.get().mPhotoFilePath);
        assertEquals("photos", photo.getParentFile().getName());
        assertEquals("print_assistant", photo.getParentFile().getParentFile().getName());
        takePhoto(capture);
        // The result is RESULT_OK with null data, so main must fall back on the path it chose.
        // That gives start mode 202 with the photo path.
        shadowOf(main.get()).receiveResult(capture, Activity.RESULT_OK, null);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(202, open.getIntExtra("start.mode", 0));
        assertEquals(photo.getPath(), open.getStringExtra("picture.path"));

        PrintPreviewActivity preview = preview(open).get();
        assertTrue(has(shown(preview), Color.YELLOW));
        // left_btn on a camera preview starts another capture.
        preview.findViewById(R.id.left_btn).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(preview).getNextStartedActivity().getAction());

        // A second capture is started and then cancelled. Its file already exists before the
        // result, and RESULT_CANCELED must delete it and start nothing.
        functions.performItemClick(null, 1, 1);
        Intent cancelled = shadowOf(main.get()).getNextStartedActivity();
        File unused = new File(main.get().mPhotoFilePath);
        assertTrue(unused.exists());
        shadowOf(main.get()).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertFalse(unused.exists());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void backDeletesAPageFolderOnlyWhenItIsTheAppsOwn() throws Exception {
        // own lies under print_assistant in external storage and foreign in the app's private
        // files dir. Each holds one file, so each folder is non-empty.
        File own = PrintTaskTest.writeFile(new File(Environment.getExternalStorageDirectory(),
                "print_assistant/webpages/page"), "0.jpg", "x").getParentFile();
        File foreign = PrintTaskTest.writeFile(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "private"), "0.jpg", "x").getParentFile();
        for (File folder : new File[] { own, foreign }) {
            // Mode 206 passes a folder of pages as picture.path. The preview is built without
            // waiting for layout, because only the back key is tested.
            Intent intent = new Intent().putExtra("start.mode", 206).putExtra("picture.path", folder.getPath());
            PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, intent).setup().get();
            preview.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        // Back removed only the folder inside print_assistant.
        assertFalse(own.exists());
        assertTrue(foreign.exists());
    }

    @Test
    public void aPictureSharedOrViewedByAnotherAppIsPreviewedAndPrinted() throws Exception {
        GreenMail mail = Device.startMailServer();
        try {
            PrinterSettingsTest.addPrinter(Device.USER, "localhost");
            Uri green = Uri.fromFile(picture("green.png", Color.GREEN));
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(green, "image/png");
            PrintPreviewActivity viewed = preview(view).get();
            // A file URI viewed as image/png enters START_FROM_VIEW_PIC.
            assertEquals(PrintPreviewActivity.START_FROM_VIEW_PIC, viewed.mStartMode);
            assertTrue(has(shown(viewed), Color.GREEN));
            // a content address whose provider names no file: its bytes are previewed
            Uri content = Uri.parse("content://com.other.files/shared/green.png");
            // The shadow resolver serves the PNG's bytes for this URI, and the provider has no
            // _data column to read, so the preview must work from the stream.
            shadowOf(viewed.getContentResolver()).registerInputStream(content,
                    new java.io.FileInputStream(green.getPath()));
            PrintPreviewActivity copied = preview(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "image/png")).get();
            assertTrue(has(shown(copied), Color.GREEN));

            // A file URI shared through EXTRA_STREAM enters the same mode, and printing keeps
            // green.png as the attachment name.
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, green);
            PrintPreviewActivity shared = preview(send).get();
            assertEquals(PrintPreviewActivity.START_FROM_VIEW_PIC, shared.mStartMode);
            shared.findViewById(R.id.printer_print).performClick();
            assertEquals("green.png", Device.firstPrinted(mail).getBodyPart(0).getFileName());
        } finally {
            mail.stop();
        }
    }
}
