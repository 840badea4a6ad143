/*
 * Shows the saved printers in a list and lets the user change each printer's paper size, copy
 * count and orientation, delete a printer, or open the add-printer screen. The list and adapter
 * are rebuilt from PrinterManager in onResume, so a printer added on the next screen appears on
 * return. Row buttons carry their list position as a tag; the shared click listener reads it,
 * edits that Printer's Params, saves it through PrinterManager and calls update() to redraw.
 * Long-pressing a row opens a one-item menu whose only entry deletes that printer.
 */
package com.velralio.konan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.velralio.konan.manager.PrinterManager;
import com.velralio.konan.ui.PrinterView;
import com.velralio.konan.util.Base;
import com.velralio.konan.util.PaperSize;
import com.velralio.konan.util.Printer;

import java.util.List;

public class PrinterSettingsActivity extends Activity {

	ListView mPrinterListView;
	PrinterAdapter mPrintersAdapter;
	Button mOptionsBtn;
	Button mAddPrinterBtn;
	Resources mRes;
	AlertDialog mItemLongClickDialog;

	/**
	 * Index of the delete entry in the long-press menu; it must match the entry's position in
	 * menuItems.
	 */
	private static final int CONTEXT_MENU_DELETE = 0;


	/**
	 * Returning true consumes the long press, so a normal item click does not also fire.
	 */
	AdapterView.OnItemLongClickListener mListItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int index, long id) {

			final String[] menuItems = new String[] {
				mRes.getString(R.string.delete_printer)
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(PrinterSettingsActivity.this);
			builder.setTitle(R.string.options)
			.setItems( menuItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
					switch( which ) {
					case CONTEXT_MENU_DELETE:
						{
							// index is the captured row position, and getItem returns null for a
							// position outside the list.
							Printer printer = (Printer)mPrintersAdapter.getItem(index);
							PrinterManager.getInstance(PrinterSettingsActivity.this).deletePrinter(printer);
							update();
							break;
						}
					}
				}
			});

			mItemLongClickDialog = builder.create();
			mItemLongClickDialog.show();

			return true;
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printer_settings);

		mPrinterListView = (ListView)findViewById(R.id.printer_list);
		mOptionsBtn      = (Button)findViewById(R.id.options);
		mAddPrinterBtn   = (Button)findViewById(R.id.add_printer);
		mRes             = getResources();
		// Listeners are attached here once, while the list itself is filled in onResume.
		setOnClickListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setupPrinterList();
	}


	private void setupPrinterList() {

		// Reloading on every resume picks up printers added in AddPrinterActivity.
		List<Printer> list = PrinterManager.getInstance(this).getPrinters();
		mPrintersAdapter   = new PrinterAdapter(list);

		mPrinterListView.setAdapter(mPrintersAdapter);
		mPrinterListView.setOnItemLongClickListener(mListItemLongClickListener);

	}

	private void setOnClickListener() {

		/**
		 * オプション
		 */
		mOptionsBtn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The options button closes this screen and returns to the activity below it.
				finish();
			}
		});

		/**
		 * プリンター追加ボタン
		 */
		mAddPrinterBtn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent addIntent = new Intent(PrinterSettingsActivity.this,AddPrinterActivity.class);
				String settings = mRes.getString(R.string.printer_setting);
				// Tells AddPrinterActivity it was opened from printer settings, using the
				// printer_setting resource string.
				addIntent.putExtra(AddPrinterActivity.EXTRA_START_FROM, settings);
				startActivity(addIntent);
			}
		});

	}

	private void update() {
		// Only redraws rows from the adapter's current list; it does not reload from
		// PrinterManager.
		mPrintersAdapter.notifyDataSetChanged();
	}

	private class PrinterAdapter extends BaseAdapter {

		List<Printer> mList;

		public PrinterAdapter(List<Printer> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView shows no rows.
			return mList!=null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (mList!=null && position >= 0 && position < mList.size()) ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so code must use the position and not the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			PrinterView view;

			// A new row is inflated only when there is no recycled view; its PrinterView is kept
			// in the tag so recycled rows skip findViewById.
			if( convertView == null ) {
				convertView = LayoutInflater.from(PrinterSettingsActivity.this).inflate(R.layout.printer_view, null);
				view = (PrinterView)convertView.findViewById(R.id.printer_view);
				convertView.setTag(view);
			}
			else {
				view = (PrinterView)convertView.getTag();
			}

			Printer printer = mList.get(position);
			view.setPrinter(printer);
			// The print button is hidden because printing is not offered on this settings screen.
			view.mPrint.setVisibility(View.GONE);

			setOnClickListener(view, position );

			return convertView;
		}

		private void setOnClickListener(PrinterView view, int position) {
			view.mPaperSize.setOnClickListener( mOnClickListener );
			view.mCopies.setOnClickListener( mOnClickListener );
			view.mDirection.setOnClickListener( mOnClickListener );
			// Recycled rows get the current position written again here, so a click always edits
			// the printer now shown in that row.
			view.mCopies.setTag(position);
			view.mPaperSize.setTag(position);
			view.mDirection.setTag(position);
		}

		View.OnClickListener mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.printer_papersize:
					selectPaperSize( (Integer)v.getTag() );
					break;
				case R.id.printer_copies:
					selectCopies( (Integer)v.getTag() );
					break;
				case R.id.printer_direction:
					changeDirection( (Integer)v.getTag() );
					break;
				}
			}
		};


		private void changeDirection( int position ) {
			Printer printer = mList.get(position);
			Printer.Params params = printer.getParams();
			// Only DIRECTION_LAND flips to portrait; any other value, including portrait, becomes
			// landscape.
			if( params.getDirection().equals(Printer.Params.DIRECTION_LAND) ) {
				params.setDirection(Printer.Params.DIRECTION_PORT);
			}
			else {
				params.setDirection(Printer.Params.DIRECTION_LAND);
			}
			PrinterManager.getInstance(PrinterSettingsActivity.this).updatePrinter(printer);
			update();
		}


		private void selectPaperSize( final int index ) {
			// Names are built in the same order as Base.PAPER_SIZE_ARRAY, so the chosen index
			// which maps straight back to that size code.
			final String[] paperSizeArray = new String[Base.PAPER_SIZE_ARRAY.length];
			for ( int i=0 ; i<Base.PAPER_SIZE_ARRAY.length ; i++ ) {
				paperSizeArray[i] = PaperSize.getName(Base.PAPER_SIZE_ARRAY[i]);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(PrinterSettingsActivity.this);
			builder.setItems( paperSizeArray, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Printer printer = mList.get(index);
					Printer.Params params = printer.getParams();
					PaperSize papersize = new PaperSize( Base.PAPER_SIZE_ARRAY[which] );
					params.setPaperSize(papersize);
					PrinterManager.getInstance(PrinterSettingsActivity.this).updatePrinter(printer);

					update();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		private void selectCopies( final int index ) {
			// Entries run from "1" to Base.MAX_COPIES, so which 0 gives "1" and which 2 gives "3",
			// and parsing the label yields the copy count.
			final String[] copiesArray = new String[Base.MAX_COPIES];
			for ( int i=0 ; i<copiesArray.length ; i++ ) {
				copiesArray[i] = String.valueOf(i+1);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(PrinterSettingsActivity.this);
			builder.setItems( copiesArray, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Printer printer = mList.get(index);
					Printer.Params params = printer.getParams();
					params.setCopies(Integer.parseInt(copiesArray[which]));
					PrinterManager.getInstance(PrinterSettingsActivity.this).updatePrinter(printer);

					update();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}



	}
}
