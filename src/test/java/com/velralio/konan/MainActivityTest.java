/*
 * Checks the start screen's five function rows and title, the About screen opening and closing,
 * and a round trip through the printer content provider. Each test builds its own activity or uses
 * the application's content resolver, so none of them depends on another.
 */
package com.velralio.konan;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.konan.util.db.PrinterDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheFiveFunctionsWithTextsAndIcons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.main_func_list);
        // The order matters: other tests tap row 4 to reach mail printing.
        String[] names = { "Picture print", "Camera print", "ID card print", "Web page print", "Mail print" };
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.func_text)).getText().toString());
            // Each row's icon must be loaded as a bitmap, not left empty.
            assertTrue(((ImageView) row.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
        }
        assertEquals("Print Helper", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void aboutButtonOpensAboutWhichShowsTheVersionAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.about).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals("Konan", ((TextView) about.findViewById(R.id.name)).getText().toString());
        // go_back finishes About rather than starting another activity.
        about.findViewById(R.id.go_back).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void aPrinterRowInsertedThroughTheProviderComesBack() {
        // Insert and query both go through the content resolver and the Emails content URI, so the
        // provider, not the database directly, is under test.
        ContentValues values = new ContentValues();
        values.put(PrinterDatabase.Emails.COLUMN_EMAIL, "alice");
        values.put(PrinterDatabase.Emails.COLUMN_SMTP, "localhost");
        values.put(PrinterDatabase.Emails.COLUMN_COPIES, 2);
        assertNotNull(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(PrinterDatabase.Emails.CONTENT_URI, values));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(PrinterDatabase.Emails.CONTENT_URI, null, null, null, null);
        // The database is new for this test, so the first row is the one just inserted.
        assertTrue(c.moveToFirst());
        assertEquals("alice", c.getString(c.getColumnIndex(PrinterDatabase.Emails.COLUMN_EMAIL)));
        assertEquals(2, c.getInt(c.getColumnIndex(PrinterDatabase.Emails.COLUMN_COPIES)));
        // The cursor is closed here because nothing else owns it.
        c.close();
    }
}
