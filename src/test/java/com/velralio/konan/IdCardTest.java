/*
 * Robolectric tests for the ID-card print flow. MainActivity's function list opens
 * CredentialsActivity, each card side goes through CameraActivity and CropActivity, and preview
 * combines both sides into one picture that PrintPreviewActivity prints by mail. DeviceCamera's
 * shadows stand in for the camera hardware, GreenMail for the mail server, and playDevice resets
 * state before each test. No screen starts another here: each test takes the next started intent,
 * builds the target activity from it and returns results with receiveResult, in the order the app
 * itself would.
 */
package com.velralio.konan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.velralio.konan.manager.PrintTaskManager;
import com.velralio.konan.manager.PrinterManager;
import com.velralio.konan.util.PaperSize;
import com.velralio.konan.util.Printer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DeviceCamera.class, DeviceCamera.DeviceSurfaceView.class })
public class IdCardTest {

    @Before
    public void setUp() {
        Device.playDevice();
    }

    // Clicking position 2 of the function list starts CredentialsActivity, which is built from
    // that intent.
    static CredentialsActivity credentials() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.main_func_list)).performItemClick(null, 2, 2);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(CredentialsActivity.class, intent).setup().get();
    }

    /** The user takes a photo in CameraActivity; the device gives it a surface and focuses. */
    static CameraActivity takePhoto(Intent toCamera) {
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class, toCamera).setup();
        CameraActivity camera = controller.get();
        // The view's shadow is DeviceCamera's DeviceSurfaceView. Its surface is given the view's
        // laid-out size.
        DeviceCamera.DeviceSurfaceView surface = Shadow.extract(camera.findViewById(R.id.surface_view));
        surface.showSurface(camera.findViewById(R.id.surface_view).getWidth(),
                camera.findViewById(R.id.surface_view).getHeight());
        // Window focus is given after the surface exists, and by then the capture hint rectangle
        // must have a drawable.
        controller.windowFocusChanged(true);
        assertNotNull(((ImageView) camera.findViewById(R.id.id_capture_hint_rect)).getDrawable());
        camera.findViewById(R.id.take_photo).performClick();
        ShadowCamera shadowCamera = Shadow.extract(camera.mCamera);
        // Taking the photo goes through autofocus, and reporting success to the callback lets it
        // go on to DeviceCamera's JPEG.
        shadowCamera.invokeAutoFocusCallback(true, camera.mCamera);
        return camera;
    }

    /** Takes one side through the camera and the crop, and returns the cut file. */
    static File takeSide(CredentialsActivity credentials, int view, String prefix) {
        credentials.findViewById(view).performClick();
        Intent toCamera = shadowOf(credentials).getNextStartedActivity();
        // The camera intent names the raw file through EXTRA_OUTPUT. It must be a .jpg that starts
        // with the side's prefix and sits in a photos folder.
        File raw = new File(((Uri) toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(raw.getName().startsWith(prefix) && raw.getName().endsWith(".jpg"));
        assertEquals("photos", raw.getParentFile().getName());
        CameraActivity camera = takePhoto(toCamera);
        assertTrue(camera.isFinishing());
        // The raw file now holds DeviceCamera's 640-pixel-wide picture.
        assertEquals(640, Device.decode(raw).getWidth());
        // Handing back RESULT_OK with no data makes CredentialsActivity start the crop next.
        shadowOf(credentials).receiveResult(toCamera, Activity.RESULT_OK, null);

        Intent toCrop = shadowOf(credentials).getNextStartedActivity();
        // The crop is asked for a 337 x 212 output, the size the cut must come back at.
        assertEquals(337, toCrop.getIntExtra(CropActivity.EXTRA_OUT_X, 0));
        assertEquals(212, toCrop.getIntExtra(CropActivity.EXTRA_OUT_Y, 0));
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, toCrop).setup().get();
        Device.screenshot(crop); // the crop view lays out its picture and rectangle when drawn
        crop.findViewById(R.id.save).performClick();
        Intent result = shadowOf(crop).getResultIntent();
        // The cut comes back as a bitmap in the result's data extra. After receiveResult the
        // side's image view must show that same bitmap object.
        Bitmap cut = result.getParcelableExtra("data");
        assertEquals(337, cut.getWidth());
        assertEquals(212, cut.getHeight());
        shadowOf(credentials).receiveResult(toCrop, Activity.RESULT_OK, result);
        assertSame(cut, ((BitmapDrawable) ((ImageView) credentials.findViewById(view)).getDrawable()).getBitmap());
        // CredentialsActivity also writes the cut to its own file for that side. Decoding the file
        // shows the width was kept.
        File cutFile = new File(view == R.id.credential_front ? credentials.mCutFrontFilePath : credentials.mCutBackFilePath);
        Bitmap saved = Device.decode(cutFile);
        assertEquals(337, saved.getWidth());
        return cutFile;
    }

    @Test
    public void aSideGoesThroughCameraAndCropAndCancelKeepsTheSample() {
        CredentialsActivity credentials = credentials();
        File front = takeSide(credentials, R.id.credential_front, "front");
        assertTrue(front.exists());

        ImageView back = credentials.findViewById(R.id.credential_back);
        // The back side starts with a sample drawable. Both cancellations below must leave this
        // exact object in place.
        Object sample = back.getDrawable();
        credentials.findViewById(R.id.credential_back).performClick();
        Intent toCamera = shadowOf(credentials).getNextStartedActivity();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
        // Cancelling in the camera gives RESULT_CANCELED, and handing that back starts no crop.
        camera.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        shadowOf(credentials).receiveResult(toCamera, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(credentials).getNextStartedActivity());
        assertSame(sample, back.getDrawable());

        credentials.findViewById(R.id.credential_back).performClick();
        toCamera = shadowOf(credentials).getNextStartedActivity();
        File raw = new File(((Uri) toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        takePhoto(toCamera);
        shadowOf(credentials).receiveResult(toCamera, Activity.RESULT_OK, null);
        Intent toCrop = shadowOf(credentials).getNextStartedActivity();
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, toCrop).setup().get();
        // Cancelling the crop must delete the raw photo the camera wrote.
        crop.findViewById(R.id.cancel).performClick();
        shadowOf(credentials).receiveResult(toCrop, Activity.RESULT_CANCELED, null);
        assertFalse(raw.exists());
        assertSame(sample, back.getDrawable());

        // The options button finishes the screen and deletes the cut front file.
        credentials.findViewById(R.id.options).performClick();
        assertFalse(front.exists());
        assertTrue(credentials.isFinishing());
    }

    @Test
    public void aSampleThatCannotBeWrittenIsReportedOnTheScreen() throws Exception {
        File app = new File(Environment.getExternalStorageDirectory(), "print_assistant");
        app.mkdirs();
        assertTrue(new File(app, "photos").createNewFile()); // a file where the photo folder goes
        CredentialsActivity credentials = credentials();
        // Preview first writes the sample sides to files. That write fails, the failure shows
        // later as a toast, and no screen starts.
        credentials.findViewById(R.id.preview).performClick();
        Device.waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Failed to create the file.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(credentials).getNextStartedActivity());
    }

    @Test
    public void aPhotoThatCannotBeWrittenIsNoSuccessAndOneWithASpaceIsCropped() throws Exception {
        File missing = new File(Environment.getExternalStorageDirectory(), "missing/front.jpg");
        // The missing folder does not exist, so the photo cannot be written. The camera screen
        // still finishes, but with RESULT_CANCELED.
        CameraActivity camera = takePhoto(new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(missing)));
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());

        // A file name containing a space must still be read, leaving a bitmap in the crop.
        Intent toCrop = new Intent().setData(Uri.fromFile(PicturePrintTest.picture("my photo.png", Color.GRAY)))
                .putExtra(CropActivity.EXTRA_OUT_X, 337).putExtra(CropActivity.EXTRA_OUT_Y, 212);
        assertNotNull(Robolectric.buildActivity(CropActivity.class, toCrop).setup().get().mBitmap);
    }

    @Test
    public void aCardPictureNamedByItsWholePathIsWrittenWithTheStorageRemoved() throws Exception {
        // With storage marked removed, a full path into the cache folder is still written, and
        // createIDCardPic returns that path unchanged.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Bitmap card = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        File whole = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.png");
        assertEquals(whole.getPath(), com.velralio.konan.util.Base.createIDCardPic(card, whole.getPath()));
        assertEquals(40, Device.decode(whole).getWidth());
        try {
            com.velralio.konan.util.Base.createIDCardPic(card, "bare.png");
            throw new AssertionError("a bare name needs the photo folder");
        } catch (java.io.IOException expected) {
            // reported as a failed write, which the screens show
        }
    }

    /** A finger's drag from (x, y) by (dx, dy) in the given number of moves. */
    static void drag(View view, float x, float y, float dx, float dy, int moves) {
        // Every event uses the same time stamp. The moves are even steps; for example, dx 60 in 6
        // moves is 10 px per move, and the up event lands on the end point.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= moves; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
                    x + dx * i / moves, y + dy * i / moves, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void dragsPastTheLeftAndTheBottomEdgeCutWhatLiesUnderTheRectangle() {
        CredentialsActivity credentials = credentials();
        credentials.findViewById(R.id.credential_front).performClick();
        Intent toCamera = shadowOf(credentials).getNextStartedActivity();
        takePhoto(toCamera);
        shadowOf(credentials).receiveResult(toCamera, Activity.RESULT_OK, null);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class,
                shadowOf(credentials).getNextStartedActivity()).setup().get();
        // Drawing lays out the crop view, so the picture and rectangle exist before the drags.
        Device.screenshot(crop);
        View view = crop.findViewById(R.id.crop_image);
        // The 640 x 480 photo shows 320 x 240 on the 320 x 422 view, the rectangle at 64,151 -
        // 256,271. Shrinking it by its left edge zooms the photo to 1:1 on release: the rectangle
        // is then 88,166 - 232,256 over photo columns 248 to 392, the photo at -160,-29.
        drag(view, 64, 211, 60, 0, 6);
        drag(view, 160, 211, -248, 0, 1); // 88 px to the view's edge, then the photo slides 160
        drag(view, 72, 211, 0, 195, 1); // 166 px to the view's bottom, then the photo slides 29
        crop.findViewById(R.id.save).performClick();
        Bitmap cut = shadowOf(crop).getResultIntent().getParcelableExtra("data");
        // photo column 0, row 390 at the top left; column 143, the last row at the bottom right
        int topLeft = cut.getPixel(0, 0);
        int bottomRight = cut.getPixel(cut.getWidth() - 1, cut.getHeight() - 1);
        assertEquals(0, Color.red(topLeft), 3);
        assertEquals(390 * 255 / 479, Color.green(topLeft), 3);
        assertEquals(143 * 255 / 639, Color.red(bottomRight), 3);
        // A green of 255 means the cut reaches the photo's last row, 479.
        assertEquals(255, Color.green(bottomRight), 3);
    }

    static Intent preview(CredentialsActivity credentials) {
        credentials.findViewById(R.id.preview).performClick();
        // peek leaves the intent in place, so getNextStartedActivity can still take it. The wait
        // is needed because preview prepares its files in the background.
        Device.waitFor(() -> shadowOf(credentials).peekNextStartedActivity() != null);
        return shadowOf(credentials).getNextStartedActivity();
    }

    @Test
    public void previewCombinesBothCardsKeepsSizesThatHoldThemAndPrints() throws Exception {
        // The mail server is only for this test and is stopped in finally, even when an assertion
        // fails.
        GreenMail mail = Device.startMailServer();
        try {
            Printer printer = PrinterSettingsTest.addPrinter(Device.USER, "localhost");
            // The printer is set to landscape and saved, so the preview starts in landscape.
            printer.getParams().setDirection(Printer.Params.DIRECTION_LAND);
            PrinterManager.getInstance(RuntimeEnvironment.getApplication()).updatePrinter(printer);
            CredentialsActivity credentials = credentials();
            File front = takeSide(credentials, R.id.credential_front, "front");
            Intent toPreview = preview(credentials);
            // The preview intent carries start.mode 203, the cut front's path, and a file for the
            // back, which was never taken and so holds the sample.
            assertEquals(203, toPreview.getIntExtra("start.mode", 0));
            assertEquals(front.getPath(), toPreview.getStringExtra("id.card.front"));
            assertTrue(new File(toPreview.getStringExtra("id.card.back")).exists()); // the sample, as a file

            PrintPreviewActivity preview = PicturePrintTest.preview(toPreview).get();
            Bitmap shown = PicturePrintTest.shown(preview);
            // The shown picture must contain white and no pure black.
            assertTrue(PicturePrintTest.has(shown, Color.WHITE));
            assertFalse(PicturePrintTest.has(shown, Color.BLACK));

            // A6 can't hold both cards side by side: the preview turns to portrait
            preview.findViewById(R.id.printer_papersize).performClick();
            PrinterSettingsTest.pick(5);
            // The picked entry set the paper to A6, which made the preview switch to portrait as
            // well.
            assertEquals(PaperSize.INDEX_A6, printer.getParams().getPaperSize().getIndex());
            assertEquals(Printer.Params.DIRECTION_PORT, printer.getParams().getDirection());
            // and refuses to turn back to landscape
            preview.findViewById(R.id.printer_direction).performClick();
            AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("The paper can't hold both sides of the ID card.",
                    shadowOf(refused).getMessage().toString());
            assertEquals(Printer.Params.DIRECTION_PORT, printer.getParams().getDirection());

            File combined = new File(preview.mFilePath);
            Bitmap picture = Device.decode(combined);
            // The combined file now has exactly A6's width and height in pixels.
            assertEquals(PaperSize.getWidth(PaperSize.INDEX_A6), picture.getWidth());
            assertEquals(PaperSize.getHeight(PaperSize.INDEX_A6), picture.getHeight());
            preview.findViewById(R.id.printer_print).performClick();
            // Printing mails the combined file as the first part of the first message.
            assertEquals(combined.getName(), Device.firstPrinted(mail).getBodyPart(0).getFileName());

            preview.findViewById(R.id.change_printer).performClick();
            Intent change = shadowOf(preview).getNextStartedActivity();
            ChangePrinterActivity changer = Robolectric.buildActivity(ChangePrinterActivity.class, change).setup().get();
            // Printing again from the first row of ChangePrinterActivity must send a second
            // message.
            PrinterSettingsTest.row(changer.findViewById(R.id.printer_list), 0).mPrint.performClick();
            assertTrue(mail.waitForIncomingEmail(20000, 2));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void aCardFileThatIsNoPictureIsReportedAndNothingIsSent() throws Exception {
        PrinterSettingsTest.addPrinter(Device.USER, "localhost");
        File photos = new File(Environment.getExternalStorageDirectory(), "print_assistant/photos");
        // The front is a text file named .jpg in the photo folder; the back is a real picture.
        File front = PrintTaskTest.writeFile(photos, "front.jpg", "no picture");
        File back = PicturePrintTest.picture("back.png", Color.GRAY);
        Intent intent = new Intent().putExtra("start.mode", 203)
                .putExtra("id.card.front", front.getPath()).putExtra("id.card.back", back.getPath());
        PrintPreviewActivity preview = PicturePrintTest.preview(intent).get();
        // Getting the preview fails straight away with a toast that starts with this text. The
        // full toast text is the assertion message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Failed to get the preview."));

        preview.findViewById(R.id.change_printer).performClick();
        ChangePrinterActivity changer = Robolectric.buildActivity(ChangePrinterActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        PrinterSettingsTest.row(changer.findViewById(R.id.printer_list), 0).mPrint.performClick();
        // Printing from the printer list fails too, with its own toast, and leaves no print task
        // running.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to save the photo."));
        assertFalse(PrintTaskManager.isPrinting());
    }

    @Test
    public void finishKeepsTheCombinedPictureOnlyWithTheSaveSwitchOn() {
        PrinterSettingsTest.addPrinter(Device.USER, "localhost");
        // Runs twice: first with the save switch turned on, then without it.
        for (boolean save : new boolean[] { true, false }) {
            // Broadcasts are cleared each round, so only this round's scan request counts.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            CredentialsActivity credentials = credentials();
            if (save) {
                credentials.findViewById(R.id.save_btn).performClick();
            }
            Intent toPreview = preview(credentials);
            PrintPreviewActivity preview = PicturePrintTest.preview(toPreview).get();
            File combined = new File(preview.mFilePath);
            File front = new File(toPreview.getStringExtra("id.card.front"));
            File back = new File(toPreview.getStringExtra("id.card.back"));
            assertTrue(combined.exists() && front.exists() && back.exists());
            preview.findViewById(R.id.finish).performClick();
            // Finish keeps the combined picture only when saving, and deletes both side files
            // either way.
            assertEquals(save, combined.exists());
            assertFalse(front.exists() || back.exists());
            java.util.List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // Saving must also ask the media scanner to scan exactly the combined file, and not
            // saving must not.
            assertEquals(save, broadcasts.stream().anyMatch(b ->
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(b.getAction())
                            && b.getData().getPath().equals(combined.getPath())));
            // Deletes the kept picture so the next round starts without it.
            combined.delete();
        }
    }
}
