/*
 * Lists the saved printers so the user can pick one, change its copies, paper size and
 * orientation, or send the file named in the launching intent to it. onCreate reads the file path,
 * content type and, for ID cards, the front and back image paths from the intent, then binds
 * PrinterManager's printer list through the inner adapter. Each row's buttons carry the row
 * position as their tag, and one shared listener sends a click to printer selection, a setting
 * editor or doPrint. Every setting change is saved through PrinterManager.updatePrinter, and then
 * the list is redrawn.
 */
package com.velralio.konan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.radaee.pdf.Document;
import com.velralio.konan.manager.PrintTaskManager;
import com.velralio.konan.manager.PrinterManager;
import com.velralio.konan.ui.PrinterView;
import com.velralio.konan.util.Base;
import com.velralio.konan.util.PaperSize;
import com.velralio.konan.util.PrintAsyncTask;
import com.velralio.konan.util.PrintPreviewer;
import com.velralio.konan.util.Printer;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ChangePrinterActivity extends Activity {
	/**
	 * Intent extra keys a caller fills before starting this screen. The ID front and back extras
	 * are read only when the type extra equals PrintPreviewer.TYPE_ID.
	 */
	public static final String EXTRA_FILE_TO_SEND = "file_to_send";
	public static final String EXTRA_FROM = "from";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_ID_FRONT_FILE = "id_card_front";
	public static final String EXTRA_ID_BACK_FILE = "id_card_back";
	
	static final String TAG = "KONAN";

	TextView mGoBackTv;
	ListView mPrinters;
	PrinterAdapter mPrintersAdapter;

	/**
	 * Path handed to the print task. For ID cards it is also where createIDCombineImage writes the
	 * combined picture before printing.
	 */
	String mFilePath;
	int mType;
	String mIDFrontPath;
	String mIDBackPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_printer);
		mGoBackTv = (TextView) findViewById(R.id.go_back);
		mPrinters = (ListView) findViewById(R.id.printer_list);
		Intent intent = getIntent();
		mFilePath = intent.getStringExtra(EXTRA_FILE_TO_SEND);
		// Type defaults to a picture when the extra is absent. Only an ID card reads the front and
		// back paths.
		mType = intent.getIntExtra(EXTRA_TYPE, PrintPreviewer.TYPE_IMG);
		String from = intent.getStringExtra(EXTRA_FROM);

		if (mType == PrintPreviewer.TYPE_ID) {
			mIDFrontPath = intent.getStringExtra(EXTRA_ID_FRONT_FILE);
			mIDBackPath = intent.getStringExtra(EXTRA_ID_BACK_FILE);
		}
		// The back control shows the label passed in the from extra. Tapping it only closes this
		// screen and leaves the current printer as it was.
		mGoBackTv.setText(from);
		mGoBackTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setupPrinterList();
	}

	private void setupPrinterList() {
		// The adapter keeps this same list reference, so changes to its Printer objects appear
		// after notifyDataSetChanged without reloading the list.
		List<Printer> ps = PrinterManager.getInstance(this).getPrinters();
		mPrintersAdapter = new PrinterAdapter(ps);
		mPrinters.setAdapter(mPrintersAdapter);
	}
	/**
	 * Forces portrait and A4 paper, then persists them. getView calls this on every bind
	 * for PDFs and web pages, so any stored direction or size for those types is overwritten.
	 */
	private void setPrinterPDFMode(Printer printer) {
		Printer.Params params = printer.getParams();
		params.setDirection(Printer.Params.DIRECTION_PORT);
		params.setPaperSize(new PaperSize(PaperSize.INDEX_A4));
    	PrinterManager.getInstance(this).updatePrinter(printer);
	}
	
	/**
	 * Sends the file to the printer at the given list position. With no Wi-Fi or mobile
	 * connection, only an error dialog appears. A PDF must open with the PDF library and be no
	 * larger than Base.PDF_MAX_SIZE. ID cards are first combined into one image using the
	 * printer's paper size and orientation. Any other type goes straight to the task. The task
	 * receives the path and the position as a decimal string, e.g. {path, "2"} for the third row,
	 * and nothing runs when PrintTaskManager returns null.
	 */
	private void doPrint(int position) {
		Log.i(TAG, "doPrint");
		if(checkNetworkStatus()){
			if (mType == PrintPreviewer.TYPE_PDF) {
				if (mFilePath != null) {
					Document doc = new Document();
					File file = new File(mFilePath);
					// The document is opened only as a check and closed straight away. When Open
					// returns non-zero, nothing is printed and no message is shown.
					if (doc.Open(mFilePath, null) == 0) {
						doc.Close();
						// files larger than 10 MB are rejected
						if ( file.length() > Base.PDF_MAX_SIZE) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(R.string.incorrect_param_cant_print);
							builder.setPositiveButton(R.string.ok, null);

							AlertDialog dialog = builder.create();
							dialog.show();
						} else {

							String[] fileAndParameters = new String[2];
							fileAndParameters[0] = mFilePath;
							fileAndParameters[1] = position + "";
							PrintAsyncTask printTask = PrintTaskManager.getPrintTask(this);
							if (printTask != null) {
								printTask.execute(fileAndParameters);
							}
						}
					}
				}

			} else if (mType == PrintPreviewer.TYPE_ID) {

				PrintAsyncTask printTask = PrintTaskManager.getPrintTask(this);
				if (printTask != null) {
					String[] ids = { mIDFrontPath, mIDBackPath };
					List<Printer> ps = PrinterManager.getInstance(this).getPrinters();
					if (ps != null && position < ps.size() && position >= 0) {
						Printer p = ps.get(position);
						Printer.Params params = p.getParams();
						// Any direction other than landscape counts as portrait here.
						boolean portrait = true;
						
						if (params.getDirection().equals(Printer.Params.DIRECTION_LAND)) {
							portrait = false;
						}

						try {
							// The combined image is written to mFilePath, which is then the file
							// the task sends.
							PrintPreviewer.createIDCombineImage(ids,
									params.getPaperSize().getIndex(), portrait,
									mFilePath);
						} catch (IOException e) {
							String failMsg = getResources().getString(
									R.string.fail_to_save_photo);
							failMsg += " " + e.getMessage();
							Toast.makeText(this, failMsg, Toast.LENGTH_SHORT)
									.show();
							e.printStackTrace();
							// nothing is sent without the combined picture
							return;
						}
					}
					String[] fileAndParameters = new String[2];
					fileAndParameters[0] = mFilePath;
					fileAndParameters[1] = position + "";
					printTask.execute(fileAndParameters);
				}
			} else {
				String[] fileAndParameters = new String[2];
				fileAndParameters[0] = mFilePath;
				fileAndParameters[1] = position + "";
				PrintAsyncTask printTask = PrintTaskManager.getPrintTask(this);
				if (printTask != null) {
					printTask.execute(fileAndParameters);
				}
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog dialog = builder.setTitle(R.string.network_error).
					setMessage(R.string.network_off).
					create();
			dialog.show();
		}

	}
	/**
	 * Returns true when either the Wi-Fi or the mobile network is connected or still connecting. A
	 * null NetworkInfo for a type counts as off, so a device without mobile data depends on Wi-Fi
	 * alone.
	 */
	private boolean checkNetworkStatus(){
		ConnectivityManager con=(ConnectivityManager)getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);   
        NetworkInfo mobile = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);     
        if((wifi!=null && wifi.isConnectedOrConnecting()) || (mobile!=null && mobile.isConnectedOrConnecting()))
        	return true;
        else 
        	return false;

	}

	/**
	 * Redraws every row from the shared list. Callers run it after updatePrinter so each row shows
	 * the saved values.
	 */
	private void update() {
		mPrintersAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds each Printer to a PrinterView row. A null list shows zero rows, but getView and the
	 * edit methods index mList directly and expect a valid position.
	 */
	private class PrinterAdapter extends BaseAdapter {
		List<Printer> mList;

		public PrinterAdapter(List<Printer> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mList != null && position >= 0 && position < mList.size() ? mList.get(position)
					: null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are told apart by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PrinterView view;
			// Holder pattern: on first inflation the PrinterView is stored as the row's tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(ChangePrinterActivity.this).inflate(
						R.layout.printer_view, null);
				view = (PrinterView) convertView.findViewById(R.id.printer_view);
				convertView.setTag(view);
			} else {
				view = (PrinterView) convertView.getTag();
			}
			Printer p = mList.get(position); 
			// For PDFs and web pages, the row shows an auto-size label in place of the stored
			// paper size.
			if(mType == PrintPreviewer.TYPE_PDF || mType == PrintPreviewer.TYPE_WEB){
		    	setPrinterPDFMode(p);
			    view.setPrinter(p);
			    view.mPaperSize.setText(R.string.auto_size);		    
		    }
		    else
				view.setPrinter(p);
			setOnClickListener(view, position);

			return convertView;
		}

		private void setOnClickListener(PrinterView view, int position) {

			// PDFs and web pages only let the user change copies. Size and direction still get tags but
			// no listener.
			if (mType == PrintPreviewer.TYPE_PDF || mType == PrintPreviewer.TYPE_WEB)
				view.mCopies.setOnClickListener(mOnClickListener);
			else{
				view.mCopies.setOnClickListener(mOnClickListener);
				view.mPaperSize.setOnClickListener(mOnClickListener);
				view.mDirection.setOnClickListener(mOnClickListener);
			}				
			view.mPrinterSignal.setOnClickListener(mOnClickListener);
			view.mPrint.setOnClickListener(mOnClickListener);

			// Tags are set again on every bind because recycled views move between positions. The
			// shared listener reads each tag back as the Integer position.
			view.mCopies.setTag(position);
			view.mPaperSize.setTag(position);
			view.mDirection.setTag(position);
			view.mPrinterSignal.setTag(position);
			view.mPrint.setTag(position);
		}

		/**
		 * One listener serves all rows and buttons and switches on the clicked view's id. Choosing
		 * the signal button makes that printer the current one and closes the screen.
		 */
		View.OnClickListener mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.printer_signal:
					PrinterManager.getInstance(ChangePrinterActivity.this).setCurrentPrinter((Integer) v.getTag());
					finish();
					break;
				case R.id.printer_papersize:
					selectPaperSize((Integer) v.getTag());
					break;
				case R.id.printer_copies:
					selectCopies((Integer) v.getTag());
					break;

				case R.id.printer_direction:
					changeDirection((Integer) v.getTag());
					break;

				case R.id.printer_print:
					doPrint((Integer) v.getTag());
					break;

				default:
					break;
				}
			}

		};
		/**
		 * Toggles between landscape and portrait for the printer at position. For ID cards, the
		 * new orientation is first checked with isPaperSizeWrapID against the current paper size.
		 * If the images don't fit, an error dialog appears and nothing is saved. For example, a
		 * landscape printer gives portrait true, so the check asks whether the IDs fit portrait
		 * paper before switching to portrait.
		 */
		private void changeDirection(int position){
			Printer p = mList.get(position);
			Printer.Params params = p.getParams();
			if (mType == PrintPreviewer.TYPE_ID) {
				boolean portrait;
				String[] ids = new String[2];
				ids[0] = mIDFrontPath;
				ids[1] = mIDBackPath;

				int paperSize = params.getPaperSize().getIndex();
				// orientation after the toggle
				portrait = false;

				if (params.getDirection().equals(Printer.Params.DIRECTION_LAND)) {
					portrait = true;
				}
				try {
					boolean isPaperSizeWrapID = PrintPreviewer.isPaperSizeWrapID(ids, paperSize, portrait);

					if (!isPaperSizeWrapID) {

						AlertDialog.Builder errbuilder = new AlertDialog.Builder(ChangePrinterActivity.this);
						errbuilder.setMessage(R.string.id_size_not_match).setPositiveButton(
								R.string.ok,
								null);

						AlertDialog errdialog = errbuilder.create();
						errdialog.show();
						return;

					} else {
						if (params.getDirection().equals(Printer.Params.DIRECTION_LAND)) {

							params.setDirection(Printer.Params.DIRECTION_PORT);

						} else {
							params.setDirection(Printer.Params.DIRECTION_LAND);
						}

					}
				} catch (IOException e) {
					Toast.makeText(ChangePrinterActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}

			} else {
				if (params.getDirection().equals(Printer.Params.DIRECTION_LAND)) {

					params.setDirection(Printer.Params.DIRECTION_PORT);

				} else {
					params.setDirection(Printer.Params.DIRECTION_LAND);

				}

			}
			// Saves the params and redraws the list. This also runs after an IOException, when the
			// direction was left unchanged.
			PrinterManager.getInstance(ChangePrinterActivity.this).updatePrinter(p); 
			update();
		}
		/**
		 * Shows a dialog of the names built from Base.PAPER_SIZE_ARRAY. The chosen entry's index
		 * maps back to the same array, so which 0 builds a PaperSize from PAPER_SIZE_ARRAY[0]. The
		 * position is copied into a final local so the dialog callback can capture it.
		 */
		private void selectPaperSize(int position) {
			final int index = position;
			final String[] paperSizeArray = new String[Base.PAPER_SIZE_ARRAY.length];
			for (int i = 0; i < Base.PAPER_SIZE_ARRAY.length; i++) {
				paperSizeArray[i] = PaperSize.getName(Base.PAPER_SIZE_ARRAY[i]);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ChangePrinterActivity.this);

			builder.setItems(paperSizeArray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Printer p = mList.get(index);
					Printer.Params params = p.getParams();
					PaperSize papersize = new PaperSize(Base.PAPER_SIZE_ARRAY[which]);
					if (mType == PrintPreviewer.TYPE_ID) {
						boolean portrait;
						String[] ids = new String[2];
						ids[0] = mIDFrontPath;
						ids[1] = mIDBackPath;

						// In this dialog portrait is true when the current direction is portrait. In
						// changeDirection it means the orientation after the toggle.
						portrait = false;
						if (params.getDirection().equals(Printer.Params.DIRECTION_PORT)) {
							portrait = true;
						}
						try {
							boolean sizeFits = PrintPreviewer.isPaperSizeWrapID(ids,
									papersize.getIndex(), portrait);

							if (!sizeFits) {
								// try the other orientation before rejecting the size
								boolean rotatedFits = PrintPreviewer
										.isPaperSizeWrapID(ids, papersize.getIndex(), !portrait);

								if (!rotatedFits) {
									AlertDialog.Builder errbuilder = new AlertDialog.Builder(
											ChangePrinterActivity.this);
									errbuilder.setMessage(R.string.id_size_not_match)
											.setPositiveButton(R.string.ok, null);

									AlertDialog errdialog = errbuilder.create();
									errdialog.show();
									return;
								} else {
									// A portrait that did not fit means landscape did, so the
									// orientation is switched to whichever one holds the ID
									// images.
									if (portrait) {
										params.setDirection(Printer.Params.DIRECTION_LAND);
									} else {
										params.setDirection(Printer.Params.DIRECTION_PORT);
									}
								}
							}

						} catch (IOException e) {
							Toast.makeText(ChangePrinterActivity.this, e.getMessage(),
									Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}

					// Reached when the size fits in some orientation, when the type is not an ID
					// card, or after an IOException toast.
					params.setPaperSize(papersize);
					PrinterManager.getInstance(ChangePrinterActivity.this).updatePrinter(p); 
					update();

				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}

		/**
		 * Offers 1 through Base.MAX_COPIES copies. Each label is its number as text, so entry
		 * which sets which + 1 copies, e.g. the third entry sets 3.
		 */
		private void selectCopies(int position) {
			final int index = position;
			final String[] copiesArray = new String[Base.MAX_COPIES];
			for (int i = 0; i < copiesArray.length; i++) {
				copiesArray[i] = (i + 1) + "";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ChangePrinterActivity.this);

			builder.setItems(copiesArray, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Printer p = mList.get(index);
					Printer.Params params = p.getParams();
					params.setCopies(Integer.parseInt(copiesArray[which]));
					
					PrinterManager.getInstance(ChangePrinterActivity.this).updatePrinter(p); 
					update();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}
}
