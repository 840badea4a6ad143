/*
 * Test helpers shared by the Robolectric tests. playDevice puts the shadowed platform into a
 * usable state and clears the app's static managers, so it belongs in each test's setup before any
 * activity is built. startMailServer starts GreenMail with one account. The other helpers run the
 * main looper until a condition holds, set static fields by reflection, decode picture files and
 * draw a screenshot.
 */
package com.velralio.konan;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.velralio.konan.manager.EmailAccountsManager;
import com.velralio.konan.manager.PrintTaskManager;
import com.velralio.konan.manager.PrinterManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in runs and tests: mounted storage, a connected network, a camera, and
 * GreenMail as the mail server (SMTP on localhost port 25, IMAP 3143, POP3 3110).
 */
public class Device {

    /**
     * The address is also the login, and it is the printer name the tests read back.
     */
    public static final String USER = "alice@localhost";
    public static final String PASSWORD = "secret";

    public static void playDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // One Wi-Fi network, connected and available, is set both as the Wi-Fi entry and as the
        // active network, so a check of either kind sees a connection.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager scm = shadowOf(cm);
        scm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        scm.setActiveNetworkInfo(wifi);
        // A back-facing camera at index 0, together with the camera feature flag, lets the app
        // find a camera to open.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The app keeps its printers and print task in statics; a new run starts without them.
        setStatic(PrinterManager.class, "mPrinterManager", null);
        setStatic(PrintTaskManager.class, "printTask", null);
        setStatic(EmailAccountsManager.class, "mEmailAccountsManager", null);
    }

    public static GreenMail startMailServer() {
        // SMTP listens on port 25 because MailSender sets no port and connects to the default.
        // IMAP and POP3 use GreenMail's test ports.
        GreenMail mail = new GreenMail(new ServerSetup[] {
                new ServerSetup(25, "localhost", ServerSetup.PROTOCOL_SMTP),
                ServerSetupTest.IMAP, ServerSetupTest.POP3 });
        mail.start();
        // USER is both the account's address and its login.
        mail.setUser(USER, USER, PASSWORD);
        return mail;
    }

    /** Waits for the first mail to arrive and returns its parts. */
    public static jakarta.mail.Multipart firstPrinted(GreenMail mail) throws Exception {
        // Waits up to 20 s for at least one message; false means none arrived.
        if (!mail.waitForIncomingEmail(20000, 1)) {
            throw new AssertionError("nothing was mailed");
        }
        // The first message's content is cast to a multipart, which is the form MailSender sends.
        return (jakarta.mail.Multipart) mail.getReceivedMessages()[0].getContent();
    }

    /**
     * Reaches private static fields. A missing field or an access error fails the test as an
     * AssertionError.
     */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, as the device does, until the condition holds (30 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is 30 s of wall-clock time. The condition is tested before each round, so if
        // it already holds the method returns after a single final idle.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs the main-thread tasks that background work has posted, and the 20 ms
            // sleep gives that work time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever was posted by the change that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Bitmap decode(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            // BitmapFactory gives null, not an error, for data that is not a picture. Only a
            // failure to read the file fails the test.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Draws the activity's window into a bitmap, as a screenshot. */
    public static Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A view that has not been laid out yet has size 0, which createBitmap rejects, so the
        // bitmap is at least 1 x 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
                Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
