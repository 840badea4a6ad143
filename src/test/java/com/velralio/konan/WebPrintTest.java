/*
 * Drives the web printing screens in Robolectric, with DeviceWebView installed as WebView's shadow
 * so that no page is ever fetched. setUp reaches WebActivity from the main menu's item 3. Each
 * test then uses go, pageLoaded, addBookmark and previewStarted in that order of use: type an
 * address, replay the engine's page callbacks, and let the delayed preview start
 * WebPreviewActivity. The static helpers touch, field and draw serve the gesture test: touch
 * builds multi-pointer events, field reads private floats, and draw forces a draw pass. The print
 * test sends its job to a GreenMail server, which is stopped in a finally block.
 */
package com.velralio.konan;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.velralio.konan.ui.GalleryLayout;
import com.velralio.konan.ui.MovingImage;
import com.velralio.konan.ui.MovingViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow records loads, reloads, stops and history flags instead of running them. The tests
 * read those records and set contentHeight through the engine field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class WebPrintTest {

    /**
     * Fresh for every test: setUp builds a new main and web activity each time, so no state is
     * kept between tests.
     */
    WebActivity web;
    WebView webView;
    DeviceWebView engine;

    @Before
    public void setUp() {
        Device.playDevice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.main_func_list)).performItemClick(null, 3, 3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        webView = web.findViewById(R.id.web);
        // Gives the DeviceWebView shadow bound to this particular WebView. The tests both drive it
        // and check it through engine.
        engine = Shadow.extract(webView);
    }

    void go(String address) {
        EditText url = web.findViewById(R.id.url);
        url.requestFocus();
        shadowOf(web).setCurrentFocus(url); // Robolectric's activity reports no focus by itself
        url.setText(address);
        web.findViewById(R.id.go).performClick();
    }

    /** The engine loads the page: started, finished, and the page's width through HTMLOUT. */
    void pageLoaded(String url, int width, int height) throws Exception {
        // The started and finished callbacks are fired in the order a real engine uses. Firing
        // only the first leaves a page loading, as
        // browsingLoadsGoesBackAndForwardRefreshesAndStops relies on.
        engine.getWebViewClient().onPageStarted(webView, url, null);
        engine.getWebViewClient().onPageFinished(webView, url);
        Object htmlout = engine.getJavascriptInterface("HTMLOUT");
        // getMethod finds the public method by its single String parameter. setAccessible lets
        // invoke through even when the interface's class itself is not public.
        Method getContentWidth = htmlout.getClass().getMethod("getContentWidth", String.class);
        getContentWidth.setAccessible(true);
        // The width goes in as text, the same form the String parameter takes from page script.
        getContentWidth.invoke(htmlout, String.valueOf(width));
        // Set straight on the shadow. aPageOfUnknownSizeIsNotPreviewed passes 0 here to get the
        // "not known yet" toast.
        engine.contentHeight = height;
    }

    @Test
    public void browsingLoadsGoesBackAndForwardRefreshesAndStops() {
        assertFalse(webView.getSettings().getAllowFileAccess());
        go("example.com");
        assertEquals("http://example.com", engine.getLastLoadedUrl());
        go("http://localhost/a");
        assertEquals("http://localhost/a", engine.getLastLoadedUrl());
        // Back is made impossible explicitly. Forward gets its toast without such a call, so it
        // rests on the shadow reporting no forward page by default.
        engine.setCanGoBack(false);
        web.findViewById(R.id.back).performClick();
        assertEquals("No history to go back to.", ShadowToast.getTextOfLatestToast());
        web.findViewById(R.id.forward).performClick();
        assertEquals("No page to go forward to.", ShadowToast.getTextOfLatestToast());
        web.findViewById(R.id.refresh).performClick();
        assertEquals(1, engine.getReloadInvocations());
        // Only started, never finished: the page now counts as loading, and the go button stops it
        // instead of loading the address, which the stop count of 1 shows.
        engine.getWebViewClient().onPageStarted(webView, "http://localhost/b", null);
        web.findViewById(R.id.go).performClick();
        assertEquals(1, engine.stopInvocations);
    }

    @Test
    public void aTapSelectsTheAddressAndTheKeyboardsActionKeyLoadsIt() {
        EditText url = web.findViewById(R.id.url);
        url.setText("localhost/typed");
        // A drag with no movement acts as a tap in the middle of the field.
        IdCardTest.drag(url, url.getWidth() / 2f, url.getHeight() / 2f, 0, 0, 0); // a tap
        // Runs what the tap posted to the main looper; the selection is only checked afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, url.getSelectionStart());
        assertEquals(url.length(), url.getSelectionEnd());

        shadowOf(web).setCurrentFocus(url); // Robolectric's activity reports no focus by itself
        // imeOptions can carry flag bits besides the action, so they are masked off before the
        // action is compared with IME_ACTION_GO.
        int action = url.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        assertEquals(EditorInfo.IME_ACTION_GO, action);
        url.onEditorAction(action);
        assertEquals("http://localhost/typed", engine.getLastLoadedUrl());
    }

    /**
     * The title is always "Home"; only the URL varies. The looper is idled so the dialog's
     * positive action and its toast have run before the caller checks them.
     */
    void addBookmark(String url) {
        web.findViewById(R.id.add).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.bookmark_title)).setText("Home");
        ((TextView) dialog.findViewById(R.id.bookmark_url)).setText(url);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bookmarksAreAddedListedOpenedEditedAndDeleted() {
        // Only the first of these three adds is stored. The duplicate and the empty URL are
        // refused, so the list below holds exactly one row.
        addBookmark("http://localhost/home");
        assertEquals("Bookmark added.", ShadowToast.getTextOfLatestToast());
        addBookmark("http://localhost/home");
        assertEquals("The bookmark already exists.", ShadowToast.getTextOfLatestToast());
        addBookmark("");
        assertEquals("The URL is empty.", ShadowToast.getTextOfLatestToast());

        web.findViewById(R.id.bookmark).performClick();
        Intent toBookmarks = shadowOf(web).getNextStartedActivity();
        ActivityController<BookmarkActivity> controller = Robolectric.buildActivity(BookmarkActivity.class, toBookmarks).setup();
        BookmarkActivity bookmarks = controller.get();
        ListView list = bookmarks.findViewById(R.id.bookmark_list);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping a row finishes with a result whose "data" extra is the URL. receiveResult then
        // hands it to WebActivity as an activity result, and WebActivity loads it.
        list.performItemClick(null, 0, 0);
        Intent result = shadowOf(bookmarks).getResultIntent();
        assertEquals("http://localhost/home", result.getStringExtra("data"));
        shadowOf(web).receiveResult(toBookmarks, Activity.RESULT_OK, result);
        assertEquals("http://localhost/home", engine.getLastLoadedUrl());

        // A new BookmarkActivity is built on the same intent, so it reads the stored bookmarks
        // afresh.
        bookmarks = Robolectric.buildActivity(BookmarkActivity.class, toBookmarks).setup().get();
        list = bookmarks.findViewById(R.id.bookmark_list);
        for (String title : new String[] { "", "Start" }) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            // Item 0 of the menu that the long press opens leads to the edit dialog; item 1 is
            // used further down to delete.
            PrinterSettingsTest.pick(0);
            android.app.AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) edit.findViewById(R.id.bookmark_title)).setText(title);
            edit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The empty title is refused with this toast. The later save of "Start" shows none, so
        // this stays the latest toast.
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        bookmarks = Robolectric.buildActivity(BookmarkActivity.class, toBookmarks).setup().get();
        list = bookmarks.findViewById(R.id.bookmark_list);
        // The row is built by the adapter itself; the list is never laid out here, so it has no
        // children to read.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Start", ((TextView) row.findViewById(R.id.title)).getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        PrinterSettingsTest.pick(1);
        // The delete empties the adapter of this same activity at once, without a rebuild.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Bookmark deleted.", ShadowToast.getTextOfLatestToast());
    }

    /** Runs the preview that WebActivity starts after its delay and returns WebPreviewActivity. */
    WebPreviewActivity previewStarted() {
        web.findViewById(R.id.preview).performClick();
        // Two seconds on the looper clock is long enough for WebActivity's delayed start to run.
        // The null check after it fails the test if that start never happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent toPreview = shadowOf(web).getNextStartedActivity();
        assertNotNull(toPreview);
        return Robolectric.buildActivity(WebPreviewActivity.class, toPreview).setup().get();
    }

    @Test
    public void theWholePageIsPreviewedAsPagesAndPrinted() throws Exception {
        // Stopped in the finally block so a failing assertion does not leave the server running
        // into the next test.
        GreenMail mail = Device.startMailServer();
        try {
            PrinterSettingsTest.addPrinter(Device.USER, "localhost");
            go("localhost/long");
            pageLoaded("http://localhost/long", 600, 2500);
            WebPreviewActivity preview = previewStarted();
            File folder = new File(preview.mFolder);
            assertEquals("webpages", folder.getParentFile().getName());
            String[] pages = folder.list();
            // 2500 / 1169 is about 2.14, so two full pages and a third partial one. A page of 827
            // by 1169 pixels is A4 at 100 pixels per inch.
            assertEquals(3, pages.length); // 2500 px in pages of A4's 1169
            Bitmap page = Device.decode(new File(folder, pages[0]));
            assertEquals(827, page.getWidth());

            MovingViewPager pager = preview.findViewById(R.id.preview_pages);
            GalleryLayout thumbnails = preview.findViewById(R.id.thumbnail_gallery);
            assertEquals(3, pager.getAdapter().getCount());
            assertEquals(3, thumbnails.getChildCount());
            // laid out at an offset in its parent, the thumbnails still start at its own corner
            thumbnails.layout(6, 4, 6 + thumbnails.getWidth(), 4 + thumbnails.getHeight());
            assertEquals(0, thumbnails.getChildAt(0).getLeft());
            assertEquals(0, thumbnails.getChildAt(0).getTop());
            // Each thumbnail fills the gallery's full height.
            assertEquals(thumbnails.getHeight(), thumbnails.getChildAt(0).getBottom());
            // Pager and thumbnails follow each other both ways: a page change selects thumbnail 2,
            // and a thumbnail click moves the pager to page 1.
            pager.setCurrentItem(2);
            assertEquals(2, thumbnails.getSelectedIndex());
            thumbnails.getChildAt(1).performClick();
            assertEquals(1, pager.getCurrentItem());
            View shown = pager.findViewById(R.id.web_page_preview);
            // Each tap on the shown page toggles the title bar, hiding it and then bringing it
            // back.
            shown.performClick();
            assertEquals(View.GONE, preview.findViewById(R.id.title_bar).getVisibility());
            shown.performClick();
            assertEquals(View.VISIBLE, preview.findViewById(R.id.title_bar).getVisibility());

            preview.findViewById(R.id.print).performClick();
            Intent toPrint = shadowOf(preview).getNextStartedActivity();
            assertEquals(206, toPrint.getIntExtra("start.mode", 0));
            PrintPreviewActivity print = PicturePrintTest.preview(toPrint).get();
            assertTrue(((TextView) print.findViewById(R.id.file_introduction)).getText().toString()
                    .startsWith("Pages: 3, size: "));
            print.findViewById(R.id.printer_print).performClick();
            assertEquals(4, Device.firstPrinted(mail).getCount());

            // Cancel deletes the folder of rendered pages.
            preview.findViewById(R.id.cancel).performClick();
            assertFalse(folder.exists());
        } finally {
            mail.stop();
        }
    }

    /**
     * Takes x, y pairs and makes one pointer per pair with ids 0 to n-1. For example, (10, 20, 30,
     * 40) gives two pointers, and an odd trailing value is dropped by the integer division. Times,
     * meta state, device and source are 0 and precision is 1. The event is recycled once
     * dispatched, so a view must not keep it.
     */
    static void touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * getDeclaredField looks only at fields declared on the object's exact runtime class, not its
     * superclasses, and setAccessible opens private ones. getFloat throws if the field is not a
     * float.
     */
    static float field(Object object, String name) throws Exception {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(object);
    }

    /**
     * Draws into a throwaway bitmap of the view's size so that work done in onDraw runs. A view
     * with zero width or height makes createBitmap throw.
     */
    static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aFullScreenPageZoomsToBothLimitsAndPansWithoutJumps() throws Exception {
        go("localhost/long");
        pageLoaded("http://localhost/long", 600, 2500);
        WebPreviewActivity preview = previewStarted();
        MovingImage image = ((MovingViewPager) preview.findViewById(R.id.preview_pages)).findViewById(R.id.web_page_preview);
        image.performClick(); // full screen
        // A first draw before getInitScale is read, so the fit scale reflects the full-screen
        // size.
        draw(image);
        float fit = image.getInitScale();
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        // ACTION_POINTER_DOWN with pointer index 1 packed into the action's index bits, as a
        // second finger landing.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(image, MotionEvent.ACTION_DOWN, x - 50, y);
        touch(image, secondDown, x - 50, y, x + 50, y);
        // The fingers start 100 px apart and move to 150, a ratio of 1.5.
        touch(image, MotionEvent.ACTION_MOVE, x - 75, y, x + 75, y); // a step of 1.5
        draw(image);
        draw(image); // a redraw adds no step
        assertEquals(fit * 1.5f, field(image, "mTotalScale"), 1e-4);
        touch(image, MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y);
        // The spans go 150, 200 and then 300 against the starting 100, and the result is 3. The
        // scale follows the current span over the starting one, whether or not a draw came between
        // the moves.
        touch(image, MotionEvent.ACTION_MOVE, x - 150, y, x + 150, y); // two steps before one draw
        draw(image);
        assertEquals(fit * 3, field(image, "mTotalScale"), 1e-4);
        // A span of 800 would make 8 times the fit, but the zoom is capped at 4 times the fit. A
        // span of 20 would make 0.2, but the zoom never goes below the fit itself.
        touch(image, MotionEvent.ACTION_MOVE, x - 400, y, x + 400, y); // past the largest zoom
        draw(image);
        assertEquals(fit * 4, field(image, "mTotalScale"), 1e-4);
        touch(image, MotionEvent.ACTION_MOVE, x - 10, y, x + 10, y); // below the fit
        draw(image);
        assertEquals(fit, field(image, "mTotalScale"), 1e-4);
        touch(image, MotionEvent.ACTION_MOVE, x - 20, y, x + 20, y);
        draw(image);
        touch(image, MotionEvent.ACTION_UP, x - 20, y);

        // a tap on the zoomed page leaves full screen; the next one comes back
        touch(image, MotionEvent.ACTION_DOWN, x, y);
        touch(image, MotionEvent.ACTION_MOVE, x, y);
        touch(image, MotionEvent.ACTION_UP, x, y);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.title_bar).getVisibility());
        image.performClick();
        draw(image);
        touch(image, MotionEvent.ACTION_DOWN, x - 50, y);
        touch(image, secondDown, x - 50, y, x + 50, y);
        // Zooms to twice the fit, so the page can be panned.
        touch(image, MotionEvent.ACTION_MOVE, x - 100, y, x + 100, y);
        draw(image);
        float left = field(image, "mSrcLeft"), top = field(image, "mSrcTop");
        // one finger lifts and the other drags on: its first move is no jump
        touch(image, MotionEvent.ACTION_MOVE, x + 50, y + 100);
        draw(image);
        assertEquals(left, field(image, "mSrcLeft"), 1e-3);
        assertEquals(top, field(image, "mSrcTop"), 1e-3);
        // The finger moves 10 px left, and mSrcLeft drops by exactly 10.
        touch(image, MotionEvent.ACTION_MOVE, x + 40, y + 90);
        draw(image);
        assertEquals(left - 10, field(image, "mSrcLeft"), 1e-3);
    }

    @Test
    public void aPageOfUnknownSizeIsNotPreviewed() throws Exception {
        go("localhost/empty");
        // A content height of 0 makes the preview refuse with a toast and start no activity.
        pageLoaded("http://localhost/empty", 600, 0);
        web.findViewById(R.id.preview).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowToast.showedToast("The size of the web page is not known yet."));
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void copiedTextIsPreviewedWrappedWithinTheMarginsOrDropped() throws Exception {
        go("localhost/text");
        pageLoaded("http://localhost/text", 600, 900);
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        StringBuilder text = new StringBuilder();
        // 120 words of the form "wordN " are far more than one line holds, so wrapping has to
        // show.
        for (int i = 0; i < 120; i++) {
            text.append("word").append(i).append(' ');
        }
        // Setting the clip is enough: the activity reacts to the clipboard change itself, opening
        // the small preview and relabelling the two buttons.
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text));
        assertEquals(View.VISIBLE, web.findViewById(R.id.copied_preview).getVisibility());
        assertEquals("Continue", ((Button) web.findViewById(R.id.preview)).getText().toString());
        assertEquals("Cancel", ((Button) web.findViewById(R.id.options)).getText().toString());

        web.findViewById(R.id.preview).performClick(); // continue: the small preview closes
        assertEquals(View.GONE, web.findViewById(R.id.copied_preview).getVisibility());
        WebPreviewActivity preview = previewStarted();
        File[] pages = new File(preview.mFolder).listFiles();
        assertEquals(1, pages.length);
        Bitmap page = Device.decode(pages[0]);
        // The bounds start inverted, with top and left at their largest and right and bottom at 0,
        // so the first dark pixel sets all four.
        int top = page.getHeight(), left = page.getWidth(), right = 0, bottom = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                // A red channel below 128 counts as ink on the white page.
                if (Color.red(page.getPixel(x, y)) < 128) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // 125 px margins on each side of an 827 px page. Right past 500 shows the lines run well
        // across the page rather than being cut short.
        assertTrue("text from " + left + " to " + right, left >= 125 && right <= 827 - 125 && right > 500);
        // A bottom more than 20 px below the top means more than one line was drawn.
        assertTrue("text from " + top, top >= 80 && bottom > top + 20); // several lines

        // A second clip is offered and cancelled. Cancel clears mCopiedData, closes the small
        // preview and restores the Options label.
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "dropped"));
        web.findViewById(R.id.options).performClick();
        assertEquals(View.GONE, web.findViewById(R.id.copied_preview).getVisibility());
        assertEquals("Options", ((Button) web.findViewById(R.id.options)).getText().toString());
        assertEquals("", web.mCopiedData);
    }
}
