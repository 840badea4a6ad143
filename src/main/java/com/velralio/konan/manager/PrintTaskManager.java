/*
 * Hands out at most one running print task at a time through a static field. getPrintTask shows a
 * warning dialog and returns null while the last task runs; otherwise it replaces it with a new
 * task, which the caller must execute. isPrinting reports the same running check.
 */
package com.velralio.konan.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.velralio.konan.R;
import com.velralio.konan.util.PrintAsyncTask;

public class PrintTaskManager {
	
	static PrintAsyncTask printTask;
	
	public static PrintAsyncTask getPrintTask(Context context) {
		if (printTask != null) {
			if (printTask.getStatus() == AsyncTask.Status.RUNNING) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.warn).setMessage(R.string.wait_print)
					.setPositiveButton(R.string.ok, null);
				AlertDialog dialog = builder.create();
				dialog.show();
				return null;
			} else {
				// A pending or finished task is discarded and replaced.
				printTask = new PrintAsyncTask(context);
				return printTask;
			}
		} else {
			printTask = new PrintAsyncTask(context);
			return printTask;
		} 
	}
	
	public static boolean isPrinting() {
		if (printTask != null && printTask.getStatus() == AsyncTask.Status.RUNNING) {
			return true;
		} else {
			return false;
		}
	}
	
}
