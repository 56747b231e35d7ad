package com.belmetra.mobilecirc;

import android.app.Activity;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

/**
 * Prints plain text on a Star receipt printer through the StarIO library.
 */
public class StarPrinter {
	private static final int TIMEOUT_MS = 10000;

	/**
	 * Sends the text to the printer on portName ("BT:" for the paired Bluetooth printer). A failure
	 * is shown in a dialog and thrown on to the caller.
	 */
	public static void simplePrint(Activity activity, String portName, String portSettings, String text) throws StarIOPortException {
		StarIOPort port = null;
		try {
			port = StarIOPort.getPort(portName, portSettings, TIMEOUT_MS, activity);
			byte[] data = text.getBytes();
			port.writePort(data, 0, data.length);
		} catch (StarIOPortException e) {
			PrintMessages.showError(activity, PrintMessages.errorOccurred() + ": " + e.getLocalizedMessage());
			throw e;
		} finally {
			if (port != null)
				StarIOPort.releasePort(port);
		}
	}
}
