/*
 * Mails a file, or every entry of a directory, to the SMTP account of a chosen printer, together
 * with an XML file holding that printer's print settings, and reports the outcome to the user. The
 * framework calls onPreExecute first, which posts an ongoing "printing" notification. It then runs
 * doInBackground on a worker thread, and finally onPostExecute on the UI thread, which cancels
 * that notification and posts a success or failure one. The integer that doInBackground returns
 * picks the branch in onPostExecute. mErrorMessage carries the failure text across the two
 * threads. A start timestamp is stored in private preferences just before sending and removed in
 * onPostExecute.
 */
package com.velralio.konan.util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velralio.konan.R;
import com.velralio.konan.manager.PrinterManager;
import com.velralio.konan.util.email.MailSender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Execute with params[0] as the file or directory path and params[1] as the printer's index in the
 * PrinterManager list, written as a decimal string.
 */
public class PrintAsyncTask extends AsyncTask<String, Integer, Integer> {

	private Context mContext;
	/**
	 * Passed to recordTask, which tests only for TASK_STATUS_FINISHED; any other value stores a
	 * timestamp.
	 */
	public static final String TASK_STATUS_START = "started"; 
	public static final String TASK_STATUS_FINISHED = "finished"; 
	private static String TAG = "Konan";
	ProgressDialog waitDialog;
	NotificationManager mNotifyManager;
	/**
	 * PRINT_SUC_ID and PRINT_FAIL_ID serve as both result codes and notification IDs, so a new
	 * result replaces an earlier notification of the same kind. ERROR_FILE_NOT_EXIST is only a
	 * result code and is reported through the failure notification.
	 */
	public static final int PRINTING_ID = 10010;
	public static final int PRINT_SUC_ID = 10011;
	public static final int PRINT_FAIL_ID = 10012;
	public static final int ERROR_FILE_NOT_EXIST = 10013;
	/**
	 * Set by each recordTask call and reset to null once the task is recorded as finished.
	 */
	String mTaskTime;
	/**
	 * Written on the worker thread and read in onPostExecute. An exception without a message
	 * leaves it null, so no authentication dialog appears in that case.
	 */
	String mErrorMessage;
	SharedPreferences mPreference;
	
	/**
	 * Showing the AlertDialog in onPostExecute needs a context that can host a window, such as an
	 * Activity.
	 */
	public PrintAsyncTask(Context context) {
		this.mContext = context;
		mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mPreference = mContext.getSharedPreferences(
				Base.SHARED_PREFERENCE, Context.MODE_PRIVATE);
	}
	
    protected void onPreExecute() {
    	Resources res = mContext.getResources();
        // The PendingIntent wraps an empty Intent, so tapping the notification starts no
        // particular screen.
        PendingIntent p = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
        String notification_title = res.getString(R.string.printing);
        String notification_content = res.getString(R.string.task_printing);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
    	// Ongoing and not auto-cancelling, so the user cannot clear it while sending;
    	// onPostExecute removes it by PRINTING_ID.
    	builder.setAutoCancel(false);
    	builder.setOngoing(true);
    	builder.setSmallIcon(android.R.drawable.stat_sys_upload);
    	builder.setTicker(notification_title);
    	builder.setContentTitle(notification_title);
    	Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
    	builder.setLargeIcon(largeIcon);
    	builder.setContentText(notification_content);
    	builder.setContentIntent(p);
    	Notification noti = builder.build();
    	mNotifyManager.notify(PRINTING_ID, noti);
    	super.onPreExecute();
    }

    /**
     * The printer index is checked before the file, so a bad index fails even when the file
     * exists. A directory contributes the path of each direct entry, built with '/'. The config
     * XML is attached last, and the start is recorded just before sendMail. Any exception from
     * sendMail becomes PRINT_FAIL_ID, and its message is kept.
     */
    protected Integer doInBackground(String... params)
	{
    	Log.i(TAG, "send mail in background, params length: " + params.length);
		if (params.length >= 0 ) {
			// params[1] must be a decimal integer string.
			int printer_index = Integer.parseInt(params[1]);
			List<Printer> printers = PrinterManager.getInstance(mContext).getPrinters();
			// Example: with 3 printers, an index of 3 or -1 ends here with PRINT_FAIL_ID and a
			// generic message.
			if (printers == null || printer_index >= printers.size() || printer_index < 0) {
				
				Log.e(TAG, "cant send mail, printer list is " + printers + ", list's length is " + (printers == null ? 0 : printers.size()) + ", index is " + printer_index);
				mErrorMessage = "Can't send mail!";
				return PRINT_FAIL_ID;
			}
			Printer current_printer = printers.get(printer_index);
			String file_path = params[0];
			File file = new File(file_path);
			// Returns before anything is attached or recorded; onPostExecute then shows a toast
			// and the failure notification.
			if (!file.exists()) {
				return ERROR_FILE_NOT_EXIST;
			}
			MailSender sender = new MailSender(current_printer.getEmail(), current_printer.getPassword(), current_printer.getSmtpServer());
			if (file.isDirectory()) {
				String[] fileList = file.list();
				for (int i=0; i < fileList.length; i++) {
					sender.addAttachment(file_path + "/" + fileList[i]);
				}
			}else {
				sender.addAttachment(file_path);	
			}
			// The config holds the settings of the printer chosen by printer_index.
			String configPath = createConfigXmlFile(current_printer);
			sender.addAttachment(configPath);
			Log.i(TAG, "send mail, " + current_printer.getEmail());
			try {
				// The timestamp is stored only after every attachment has been added, right before
				// the send.
				recordTask(TASK_STATUS_START);
				sender.sendMail();
			} catch (Exception e) {
				Log.e(TAG, "send mail failed, " + e.getMessage());
				mErrorMessage = e.getMessage();
				return PRINT_FAIL_ID;
			}
			Log.i(TAG, "send mail over!");
		}
		return PRINT_SUC_ID;
	}

	/**
	 * Clears the task key for every result, including ERROR_FILE_NOT_EXIST, where no key was
	 * stored. Example: a message starting "535 Error" yields the dialog and the failure
	 * notification.
	 */
	protected void onPostExecute(Integer result)
	{
		mNotifyManager.cancel(PRINTING_ID);
		recordTask(TASK_STATUS_FINISHED);
		// Comparing the Integer with an int constant unboxes it, so this compares values, not
		// references.
		if (result == PRINT_SUC_ID) {
	        PendingIntent p = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
	    	
	    	String subject = mContext.getResources().getString(R.string.print_success);
	    	
	    	// The result notification stays until the user taps it away.
	    	Notification noti = new Notification(R.drawable.print_ok, subject, System.currentTimeMillis());
	    	noti.flags = Notification.FLAG_AUTO_CANCEL;
	    	noti.contentIntent = p;
	    	RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification);
	        contentView.setTextViewText(R.id.message, subject);
	        contentView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
	        noti.contentView = contentView;
	    	mNotifyManager.notify(PRINT_SUC_ID, noti);
		}else {
			// The missing-file case adds a toast on top of the failure notification that follows.
			if (result == ERROR_FILE_NOT_EXIST) {
				Toast.makeText(mContext, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
			}
			// Only a message starting with "535 Error" brings up the dialog; every other failure
			// gets the notification alone.
			if (mContext != null && mErrorMessage != null 
					&& mErrorMessage.startsWith("535 Error")) {
				// the error code of use wrong authentication info is 535
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.authentication_failed)
				.setMessage(R.string.authentication_error)
				.setPositiveButton(R.string.ok, null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			PendingIntent p = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
			String subject = mContext.getResources().getString(R.string.print_failed);
	    	Notification noti = new Notification(R.drawable.print_failed, subject, System.currentTimeMillis());
	    	noti.flags = Notification.FLAG_AUTO_CANCEL;
	    	noti.contentIntent = p;
	    	RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification);
	        contentView.setTextViewText(R.id.message, subject);
	        contentView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
	        noti.contentView = contentView;
	        
	        mNotifyManager.notify(PRINT_FAIL_ID, noti);
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Record the print task in the private preference. <br>
	 * 
	 * When the task is TASK_STATUS_START, the current time is stored under 
	 * the key "task_status".<br>
	 *  
	 * When the task is TASK_STATUS_FINISHED, the key "task_status" is removed, 
	 * so no value can be found for it afterwards.
	 */
	private void recordTask(String status) {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		mTaskTime = formatter.format(date);
		// commit writes synchronously. The start record is therefore written on the worker thread,
		// while the finish record blocks the UI thread briefly.
		SharedPreferences.Editor editor = mPreference.edit();

		if (status.equals(TASK_STATUS_FINISHED)) { 
			editor.remove(Base.TASK_STATUS_KEY);
			Log.i(TAG, "remove last task is " + mTaskTime);
			// Clearing it after the log line means mTaskTime holds a value only between start and
			// finish.
			mTaskTime=null;
		} else {
			editor.putString(Base.TASK_STATUS_KEY, mTaskTime);
			Log.i(TAG, "put last task is " + mTaskTime);
		}
		editor.commit();
	}
	
	/**
	 * @return the path of the create config. <br>
	 * The format is: <br>
	 * -<SetupForPrint>
	 *    <parameter>
	 *      <NumberOfCopys>3</NumberOfCopys>
	 *      <Landscape>false</Landscape>
	 *      <PaperSize>Letter</PaperSize>
	 *    </parameter>
	 * </SetupForPrint>
	 */
	private String createConfigXmlFile(Printer current_printer){
		File storage = Environment.getExternalStorageDirectory();	
		Log.i(TAG, "external storage is " + storage.getPath());
		// Returns null when the SD card is unavailable; the storage path has already been logged
		// by then.
		if (!Base.isSDCardAvailable()) {
			return null;
		}else {
			// SAVE_CONFIG_XML_PATH is appended directly to the storage path, so it must begin with
			// a separator.
			String configPath = storage.getPath() + Base.SAVE_CONFIG_XML_PATH;
			File file = new File(configPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			// The same file name is used each time, and FileOutputStream truncates it, so each run
			// overwrites the previous config.
			File xmlFile = new File(configPath, Base.SAVE_CONFIG_XML_FILE);
			FileOutputStream fileos = null;
			try {
				// On any exception the error is logged and null is returned: no broken config is mailed.
				fileos=new FileOutputStream(xmlFile);
				javax.xml.transform.Result resultXml=new StreamResult(fileos);
	
				SAXTransformerFactory factory=(SAXTransformerFactory) SAXTransformerFactory.newInstance();
				// The TransformerHandler serializes SAX events into the stream, so every
				// startElement needs a matching endElement, in reverse order.
				TransformerHandler th=factory.newTransformerHandler();
				// get Transformer
				Transformer serializer=th.getTransformer();
				// Config xml indent and encoding
				serializer.setOutputProperty(OutputKeys.INDENT,"yes");
				serializer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
				// Write it in setupForPrint.xml file
				th.setResult(resultXml);
				// start document
				th.startDocument();
		
				//Define attribute used
				AttributesImpl attr=new AttributesImpl();
				//elements
				th.startElement("", "", "SetupForPrint", attr);
				//parameter -start
				th.startElement("", "", "parameter", attr);
				//NumberOfCopys
				th.startElement("", "", "NumberOfCopys", attr);
				// The count is at least 1 whenever it was set through setCopies; for example,
				// setCopies(0) writes 1.
				String number_copy = current_printer.getParams().getCopies() + "";
				th.characters(number_copy.toCharArray(), 0, number_copy.length());
				th.endElement("", "", "NumberOfCopys");
				
				//Landscape
				th.startElement("", "", "Landscape", attr);
				// Only an exact match with DIRECTION_LAND writes true; any other direction string
				// writes false.
				String is_landscape = "false";
				if (current_printer.getParams().getDirection().equals(Printer.Params.DIRECTION_LAND)) {
					is_landscape ="true";
					th.characters(is_landscape.toCharArray(), 0, is_landscape.length());
				}else {
					is_landscape = "false";
					th.characters(is_landscape.toCharArray(), 0, is_landscape.length());
				}
				th.endElement("", "", "Landscape");
				
				//PaperSize
				th.startElement("", "", "PaperSize", attr);
				// The element text is whatever PaperSize.toString returns.
				String paper_size = current_printer.getParams().getPaperSize().toString();
				th.characters(paper_size.toCharArray(), 0, paper_size.length());
				th.endElement("", "", "PaperSize");
				th.endElement("", "", "parameter");
				//parameter end
				//end SetupForPrint
				th.endElement("", "", "SetupForPrint");
				
				th.endDocument();
				
				// Closed here on success and in the catch on failure, so the stream is released on
				// both paths.
				fileos.close();
			} catch (Exception e) {
				Log.e(TAG, "create config file failed! " + e.getMessage());
				if (fileos != null) {
					try {
						fileos.close();
					} catch (IOException closeError) {
						Log.e(TAG, "close config file failed! " + closeError.getMessage());
					}
				}
				return null;
			}
			return xmlFile.toString();
		}
	}

}
