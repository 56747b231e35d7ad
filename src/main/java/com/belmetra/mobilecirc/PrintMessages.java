package com.belmetra.mobilecirc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import org.json.JSONArray;

/**
 * The texts that the receipt print paths show. The caller may replace them by position, in the
 * same order as the indices below.
 */
public class PrintMessages {
	static final int PRINTING       = 0;
	static final int OK             = 1;
	static final int PRINTER_ERROR  = 2;
	static final int ERROR_OCCURRED = 3;
	static final int OPEN_FAILURE   = 4;

	private static String printMessageStrings [] = {
		"Printing receipt...",
		"OK",
		"Printer error",
		"An error occurred",
		"Could not connect to the printer"
	};

	/**
	 * Replaces the texts with the entries of messages from index first on. Missing entries keep
	 * their current text, and extra entries are ignored.
	 */
	public static void setPrintMessages(JSONArray messages, int first) {
		for (int i = 0; messages != null && first + i < messages.length() && i < printMessageStrings.length; ++i) {
			printMessageStrings [i] = messages.optString(first + i, printMessageStrings [i]);
		}
	}

	public static String printing() {
		return printMessageStrings [PRINTING];
	}

	public static String ok() {
		return printMessageStrings [OK];
	}

	public static String printerError() {
		return printMessageStrings [PRINTER_ERROR];
	}

	public static String errorOccurred() {
		return printMessageStrings [ERROR_OCCURRED];
	}

	public static String openFailure() {
		return printMessageStrings [OPEN_FAILURE];
	}

	/**
	 * Shows the printing progress dialog, which the caller dismisses when the print ends.
	 */
	static ProgressDialog showPrinting(Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(printing());
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/**
	 * Shows a print failure in a dialog.
	 */
	static void showError(final Activity activity, final String message) {
		// This is called from worker threads, but dialogs must be built and shown on the UI
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setNegativeButton(ok(), null);
				AlertDialog dialog = builder.create();
				dialog.setTitle(printerError());
				dialog.setMessage(message);
				dialog.show();
			}
		});
	}
}
