/*
 * Lists the saved web bookmarks from the content provider and returns the chosen URL to the
 * caller. onCreate loads every title/url row through initBookmarkList into mBookmarkList, which
 * backs a SimpleAdapter. A tap puts the URL into the result Intent under "data" with RESULT_OK and
 * finishes, while the back button finishes with RESULT_CANCELED. A long press opens an options
 * dialog that leads to editing or deleting. Both look the row up by its list position, match the
 * stored record by its url, then change mBookmarkList in place and notify the adapter, so the
 * screen follows the provider without a reload.
 */
package com.velralio.konan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velralio.konan.util.db.PrinterDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookmarkActivity extends Activity implements View.OnClickListener {
    public static final String EXTRA_CURRENT_PAGE_TITLE = "CURRENT_TITLE";
    public static final String EXTRA_CURRENT_PAGE_URL = "CURRENT_URL";
    /**
     * Keys of each row map. The SimpleAdapter binds them to R.id.title and R.id.url in the row
     * layout, so the from and to arrays in initBookmarkList must stay in the same order.
     */
    private static final String BOOKMARK_TITLE = "BOOKMARK_TITLE";
    private static final String BOOKMARK_URL = "BOOKMARK_URL";

    Resources mRes;
    Button mBackBtn;
    ListView mBookmarkLv;
    SimpleAdapter mBookmarkAdapter;
    /**
     * Row data for the list. An index here equals the ListView position, which the click, edit and
     * delete code all rely on.
     */
    List<HashMap<String, Object>> mBookmarkList;

    /**
     * These values must match the order of menuItems in the long-click dialog: edit first at 0,
     * delete second at 1.
     */
    private static final int CONTEXT_MENU_EDIT = 0;
    private static final int CONTEXT_MENU_DELETE = 1;

    AlertDialog mItemLongClickDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bookmark);

        mRes = getResources();
        mBackBtn = (Button) findViewById(R.id.back);
        mBackBtn.setOnClickListener(this);
        mBookmarkLv = (ListView) findViewById(R.id.bookmark_list);

        initBookmarkList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initBookmarkList() {
        // On a repeat call the old rows are dropped, so rows are not added twice.
        if (mBookmarkList == null) {
            mBookmarkList = new ArrayList<HashMap<String, Object>>();
        } else {
            mBookmarkList.clear();
        }

        String[] projections = { "title", "url" };
        Cursor cursor = getContentResolver().query( PrinterDatabase.WebBookmark.CONTENT_URI,
                projections, null, null, null );

        // moveToFirst returns false on an empty result, so the list stays empty and no column is
        // read from an empty cursor.
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, Object> map = new HashMap<String, Object>();

                String title = cursor.getString(cursor.getColumnIndex("title"));
                map.put(BOOKMARK_TITLE, title);

                String url = cursor.getString(cursor.getColumnIndex("url"));
                map.put(BOOKMARK_URL, url);

                mBookmarkList.add(map);
            } while (cursor.moveToNext());
        }

        // The cursor can close here because the adapter works from the copied maps, not from the
        // cursor.
        cursor.close();

        mBookmarkAdapter = new SimpleAdapter(this, mBookmarkList, R.layout.bookmark_view, new String[] {
                BOOKMARK_TITLE, BOOKMARK_URL }, new int[] { R.id.title, R.id.url });

        mBookmarkLv.setAdapter(mBookmarkAdapter);
        // Both listeners are field initializers, so they are already set when onCreate reaches
        // this point.
        mBookmarkLv.setOnItemClickListener(mOnBookmarkItemClickListener);
        mBookmarkLv.setOnItemLongClickListener(mOnBookmarkItemLongClickListener);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            setResult(RESULT_CANCELED);
            finish();
            break;
        }
    }

    AdapterView.OnItemClickListener mOnBookmarkItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The caller reads the bookmark URL from the extra named "data".
            String url = (String) mBookmarkList.get(position).get(BOOKMARK_URL);
            Intent data = new Intent();
            data.putExtra("data", url);

            setResult(RESULT_OK, data);
            finish();
        }
    };

    AdapterView.OnItemLongClickListener mOnBookmarkItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is copied into a final local so the dialog listener can capture it. It
            // names the row as it was at long-press time.
            final int index = position;
            String[] menuItems =
                new String[] { mRes.getString(R.string.edit_bookmark), mRes.getString(R.string.delete_bookmark) } ;
            AlertDialog.Builder builder = new AlertDialog.Builder( BookmarkActivity.this );
            builder.setTitle(R.string.options)
                    .setItems(menuItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index into menuItems, so 0 edits and 1 deletes.
                            switch (which) {
                            case CONTEXT_MENU_EDIT:
                                editBookmark(index);
                                break;
                            case CONTEXT_MENU_DELETE:
                                deleteBookmark(index);
                                break;
                            default:
                                break;
                            }

                        }
                    });
            mItemLongClickDialog = builder.create();
            mItemLongClickDialog.show();

            // Returning true consumes the long press, so the plain item click does not also fire
            // and finish the activity.
            return true;
        }
    };


    private void deleteBookmark(int index) {
        String url = (String) mBookmarkList.get(index).get(BOOKMARK_URL);

        // This deletes every stored row with this URL. If two bookmarks share a URL, both leave
        // the provider, but only this row leaves the list.
        String selection = "url = ?";
        String[] selectionArgs = new String[] { url };
        int ret = getContentResolver().delete(PrinterDatabase.WebBookmark.CONTENT_URI,
                selection, selectionArgs);

        // ret is the number of deleted rows. The list changes only when at least one row was
        // removed.
        if (ret > 0) {
            mBookmarkList.remove(index);
            mBookmarkAdapter.notifyDataSetChanged();
            Toast.makeText(this, R.string.delete_bookmark_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.delete_bookmark_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void editBookmark(final int index) {
        String url = (String) mBookmarkList.get(index).get(BOOKMARK_URL);
        String title = (String) mBookmarkList.get(index).get(BOOKMARK_TITLE);

        final View titleEditView = getLayoutInflater().inflate( R.layout.edit_bookmark_dialog, null);
        final EditText titleEt = (EditText) titleEditView.findViewById(R.id.bookmark_title);
        titleEt.setText(title);
        // Puts the cursor at the end of the current title.
        titleEt.setSelection(title.length());
        final TextView urlTv = (TextView) titleEditView.findViewById(R.id.bookmark_url);
        // The URL is shown as plain text, not an editable field, because saveBookmarkByUrl uses it
        // as the key to find the record.
        urlTv.setText(url);

        AlertDialog.Builder builder = new AlertDialog.Builder( BookmarkActivity.this );
        builder.setTitle(R.string.edit_bookmark);
        builder.setView(titleEditView);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String title = titleEt.getText().toString();
                String url = (String) urlTv.getText();

                // An empty title is refused with a hint and nothing is saved. The button still
                // closes the dialog, so the user has to reopen it to try again.
                if (title == null || title.equals("")) {
                    Toast.makeText(BookmarkActivity.this, R.string.input_bookmark_title, Toast.LENGTH_SHORT).show();
                } else {
                    saveBookmarkByUrl(title, url, index);
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Updates all rows with this URL. The update count is not checked, so the local list changes
     * even if no row matched.
     */
    private void saveBookmarkByUrl(String newTitle, String url, int index) {
        String selection = "url = ?";
        String[] selectionArgs = new String[] { url };
        ContentValues values = new ContentValues();
        values.put("title", newTitle);
        values.put("url", url);
        getContentResolver().update(PrinterDatabase.WebBookmark.CONTENT_URI, values, selection, selectionArgs);

        // The edited entry is taken from its position and appended, so it moves to the end until
        // the next load. For example, editing position 0 of 3 rows leaves it at position 2.
        HashMap<String, Object> map = mBookmarkList.get(index);
        mBookmarkList.remove(index);
        map.put(BOOKMARK_TITLE, newTitle);
        mBookmarkList.add(map);

        // Redraws the list from the changed mBookmarkList.
        mBookmarkAdapter.notifyDataSetChanged();
    }

}
