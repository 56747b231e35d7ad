/*
 * Cordova plugin that serves JavaScript actions with native helpers: receipt printing to paired
 * Bluetooth devices, soft-keyboard control, version and camera queries, and a self-update path for
 * the web application. The update path downloads a zip only when a fetched SHA-1 differs from the
 * one stored in SharedPreferences. It then unpacks the zip into a new numbered directory under the
 * files dir and bumps the stored "appDir" counter; a separate action later deletes up to two older
 * numbered directories. copyCordova is a static entry point that replays a command list from the
 * assets into a directory. The update dialog is driven from both the download thread and the UI
 * thread, so its state lives in updateState and alertDialog, guarded by updateLock.
 */
package com.belmetra.mobilecirc;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BCMCPlugin extends CordovaPlugin {
	private static final String API_LEVEL = "1.2.0";
	private static final String TAG = "MobileCirc";
	/**
	 * Name of the private SharedPreferences file that holds the printer cache, the copied-assets
	 * timestamp "appts", the current "appDir" counter and the stored zip SHA-1.
	 */
	private static final String SHARED_PREFERENCES_TAG = "com.belmetra.mobilecirc";
	/**
	 * The 16 KB buffer is used for asset copies; the 4 KB buffer for network reads and zip
	 * entries.
	 */
	private static final int BUFFER_SIZE_16KB = 16384;
	private static final int BUFFER_SIZE_4KB = 4096;

	/**
	 * Printer id prefixes: printReceipt2 routes on which prefix the requested printer name starts
	 * with, and getReceiptPrinters builds ids by prepending a prefix to the device MAC.
	 */
	private static String prefixIpc = "ipc-bt|";
	private static String prefixStar = "star-";
	/**
	 * Created on the first print to this family and then reused, since the field is static and
	 * outlives a single plugin instance.
	 */
	private static IpcPrinter ipcPrinter = null;
	private static String prefixZebra = "zebra-bt|";
	private static ZebraReceiptPrinter zebraReceiptPrinter = null;

	// Tone generator for the beep, set volume to 100, a relative, not absolute
	// num
	static final ToneGenerator TG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
	
	/**
	 * Dialog text; it is replaced by the optional second download argument and, being an instance
	 * field, keeps that value for later calls.
	 */
	private String updateMessage = "Checking for update";
	/**
	 * updateStart is set before downloading, and showUpdatingAlert moves it to updateShowAlert
	 * only if it is still updateStart. removeUpdatingAlert always ends at updateEnd, so a show
	 * request that reaches the UI thread after removal does nothing.
	 */
	enum UpdateState { updateIdle, updateStart, updateShowAlert, updateEnd }
	enum DownloadStatus { DOWNLOADERROR, DOWNLOADSAME, DOWNLOADNEW }
	private volatile UpdateState updateState = UpdateState.updateIdle;
	private final Object updateLock = new Object();
	private AlertDialog alertDialog = null;

	/**
	 * Each known action replies through the callback and the method returns true; an unknown
	 * action returns false so Cordova treats it as not handled. Keyboard actions reply at once,
	 * while downloadApplication replies later from a worker thread.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("getApiLevel")) {
			getApiLevel(callbackContext);
		} else if (action.equals("hasCamera")) {
			hasCamera(callbackContext);
		} else if (action.equals("loadAppIndex")) {
			loadAppIndex(callbackContext);
		} else if (action.equals("downloadApplication")) {
			startDownloadApplication(args, callbackContext);
		} else if (action.equals("getVersionAndBuild")) {
			getVersionAndBuild(callbackContext);
		} else if (action.equals("removePreviousApplication")) {
			removePreviousApplication(callbackContext);
		} else if (action.equals("showKeyboard")) {
			showKeyboard();
			callbackContext.success("");
		} else if (action.equals("hideKeyboard")) {
			hideKeyboard();
			callbackContext.success("");
		} else if (action.equals("isKeyboardShowing")) {
			// Keyboard state is sent as the string "1" or "0", not as a boolean.
			callbackContext.success(isKeyboardShowing() ? "1" : "0");
		} else if (action.equals("toggleKeyboard")) {
			callbackContext.success(toggleKeyboard() ? "1" : "0");
		} else if (action.equals("printReceipt")) {
			printReceipt(args, callbackContext);
		} else if (action.equals("printReceipt2")) {
			printReceipt2(args, callbackContext);
		} else if (action.equals("printReceiptPrinters")) {
			printReceiptPrinters(args, callbackContext);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Empty args succeed without printing. Otherwise the first argument is the raw text for
	 * StarPrinter.simplePrint, and the whole args array goes to PrintMessages with 1, where
	 * printReceipt2 passes its messages array with 0. Any exception becomes an empty error reply.
	 */
	private void printReceipt(JSONArray args, CallbackContext callbackContext) {
		if (args.length() == 0) {
			callbackContext.success("");
			return;
		}
		PrintMessages.setPrintMessages(args, 1);
		try {
			String message = args.getString(0);
			StarPrinter.simplePrint(cordova.getActivity(), "BT:", "mini", message);
			callbackContext.success("");
		} catch (Exception ex) {
			callbackContext.error("");
			ex.printStackTrace();
		}
	}

	/**
	 * The single argument is a JSON string with "printer", "text" and "messages". Fields read
	 * before a parse failure keep their values and the rest stay empty or null, so a missing
	 * printer name falls through to the error reply. Example: printer "zebra-bt|00:11:22:33:44:55"
	 * matches prefixZebra and the whole object goes to ZebraReceiptPrinter. Unlike printReceipt,
	 * empty args reply "1".
	 */
	private void printReceipt2(JSONArray args, CallbackContext callbackContext) {
		if (args.length() == 0) {
			callbackContext.success("1");
			return;
		}
		JSONObject printInfo = null;
		JSONArray messages = null;
		String printerName = "";
		String message = "";
		try {
			printInfo = new JSONObject(args.getString(0));
			printerName = printInfo.getString("printer");
			message = printInfo.getString("text");
			messages = printInfo.getJSONArray("messages");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// messages is still null here when the object or its "messages" key could not be read.
		PrintMessages.setPrintMessages(messages, 0);
		try {
			if (printerName.startsWith(prefixIpc)) {
				if (ipcPrinter == null)
					ipcPrinter = new IpcPrinter(cordova.getActivity());
				ipcPrinter.simplePrint(printInfo);
				callbackContext.success("");
			} else if (printerName.startsWith(prefixStar)) {
				StarPrinter.simplePrint(cordova.getActivity(), "BT:", "mini", message);
				callbackContext.success("");
			} else if (printerName.startsWith(prefixZebra)) {
				if (zebraReceiptPrinter == null)
					zebraReceiptPrinter = new ZebraReceiptPrinter(cordova
							.getActivity());
				zebraReceiptPrinter.simplePrint(printInfo);
				callbackContext.success("");
			} else
				callbackContext.error("");
		} catch (Exception ex) {
			callbackContext.error("");
			ex.printStackTrace();
		}
	}

	/**
	 * Builds {name, id, width?} and stores it in printerList keyed by name, so a later entry with
	 * the same name replaces an earlier one. When listInCache is non-null, the same object is also
	 * appended there for persisting. JSON errors are only logged.
	 */
	private void printAddReceiptPrinter(Map<String, JSONObject> printerList,
			JSONArray listInCache, String printerName, String printerID,
			String width) {
		JSONObject printerAndID = new JSONObject();
		try {
			printerAndID.put("name", printerName);
			printerAndID.put("id", printerID);
			if (width != null)
				printerAndID.put("width", width);
			printerList.put(printerName, printerAndID);
			if (listInCache != null)
				listInCache.put(printerAndID);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Looks only at bonded devices; no discovery is started. The display name comes from a
	 * getAliasName method found by reflection when it exists, otherwise from getName, or from the
	 * MAC when the name is null. A name starting with "IPC " gives prefixIpc plus the MAC. An
	 * imaging-class device with device class 1664 whose name does not start with "Star " gives
	 * prefixZebra plus the MAC and width "2,3,4".
	 */
	private void getReceiptPrinters(BluetoothAdapter adapter,
			Map<String, JSONObject> printerList, JSONArray cachePrinterList) {
		// (?i) after ^ makes the rest of this pattern case-insensitive; the IPC pattern stays
		// case-sensitive.
		Pattern nameStar = Pattern.compile("^(?i)Star ");
		Pattern nameIPC = Pattern.compile("^IPC ");
		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		for (BluetoothDevice device : devices) {
			String nameStandard = device.getName();
			if (nameStandard == null)
				nameStandard = device.getAddress();
			String nameAlias = nameStandard;
			try {
				Method method = device.getClass()
						.getMethod("getAliasName");
				if (method != null) {
					nameAlias = (String) method
							.invoke(device);
				}
			} catch (Exception ex) {
				// No alias available, keep the standard name
			}
			String mac = device.getAddress();
			BluetoothClass bluetoothClass = device.getBluetoothClass();
			int deviceCategory = bluetoothClass
					.getMajorDeviceClass();
			int deviceSubcategory = bluetoothClass.getDeviceClass();
			// Both tests run on nameStandard, not the alias, so renaming a device's alias does not
			// change how it is classified.
			Matcher matcher = nameIPC.matcher(nameStandard);
			boolean match = matcher.find();
			if (match) {
				printAddReceiptPrinter(printerList, cachePrinterList,
						nameAlias, prefixIpc + mac, null);
			}
			matcher = nameStar.matcher(nameStandard);
			match = matcher.find();
			if (deviceCategory == BluetoothClass.Device.Major.IMAGING && deviceSubcategory == 1664 && !match) {
				printAddReceiptPrinter(printerList, cachePrinterList,
						nameAlias, prefixZebra + mac, "2,3,4");
			}
		}

	}

	/**
	 * With Bluetooth on, the bonded-device scan is written to SharedPreferences under
	 * "BluetoothPrinters". With it off or absent, that cached array is read back, so the last
	 * known printers still appear. Three fixed entries with ids under prefixStar are then added
	 * without caching. The TreeMap orders entries by name in natural String order, and the reply
	 * has the form {"version":1,"models":[...]}.
	 */
	private void printReceiptPrinters(JSONArray args,
			CallbackContext callbackContext) {
		SharedPreferences settings = cordova.getActivity()
				.getSharedPreferences(SHARED_PREFERENCES_TAG,
						Context.MODE_PRIVATE);
		Map<String, JSONObject> printerList = new TreeMap<String, JSONObject>();
		JSONArray cachePrinterList = new JSONArray();
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		boolean isBluetoothEnabled = (bluetoothAdapter != null && bluetoothAdapter
				.isEnabled());
		if (isBluetoothEnabled) {
			getReceiptPrinters(bluetoothAdapter, printerList, cachePrinterList);
			SharedPreferences.Editor editor = settings.edit();
			// Written even when the scan finds nothing, so an empty array then replaces the
			// previous cache.
			editor.putString("BluetoothPrinters", cachePrinterList.toString());
			editor.commit();
		} else {
			String cache = settings.getString("BluetoothPrinters", null);
			if (cache != null) {
				try {
					JSONArray cached = new JSONArray(cache);
					// A cached entry without "name" throws and ends the loop there, keeping only
					// the entries read before it.
					for (int i = 0; i < cached.length(); i++)
						printerList.put(cached.getJSONObject(i).getString("name"), cached.getJSONObject(i));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// The JavaScript code wants a map with the key the value of name
		printAddReceiptPrinter(printerList, null, "Star SM-S220", "star-sm-s220", null);
		printAddReceiptPrinter(printerList, null, "Star SM-T300", "star-sm-t300", null);
		printAddReceiptPrinter(printerList, null, "Star SM-T400", "star-sm-t400", null);
		try {
			JSONArray outputArray = new JSONArray();
			JSONObject object = new JSONObject();
			for (Map.Entry<String, JSONObject> entry : printerList.entrySet()) {
				outputArray.put(entry.getValue());
			}
			object.put("version", 1);
			object.put("models", outputArray);
			callbackContext.success(object.toString());
		} catch (JSONException ex) {
			callbackContext.error(ex.getMessage());
			ex.printStackTrace();
		}
	}

	private void getApiLevel(CallbackContext callbackContext) {
		callbackContext.success(API_LEVEL);
	}
	
	/**
	 * Replies with the camera count as a decimal string, "0" when the device has none.
	 */
	private void hasCamera(CallbackContext callbackContext) {
		callbackContext.success(Integer.toString(Camera.getNumberOfCameras()));
	}
	
	/**
	 * Copies assetDir/fromPath from the assets to toPath/fromPath, so fromPath is a relative name
	 * used on both sides. Returns true only after every byte was written and flushed; errors are
	 * logged, and both streams are closed in finally. FileOutputStream needs the target's parent
	 * directory to exist, which a D line earlier in the list provides.
	 */
	private static boolean copyFile(AssetManager assetManager, String fromPath, String assetDir, String toPath) {
		InputStream in = null;
        OutputStream out = null;
        boolean ok_to_continue = false;
        String assetPath = assetDir + File.separator + fromPath;
        toPath = toPath + File.separator + fromPath;
        try {
        	in = assetManager.open(assetPath);
        	out = new FileOutputStream(toPath);
            byte[] buffer = new byte[BUFFER_SIZE_16KB];
            int read;
            while((read = in.read(buffer)) != -1){
            	out.write(buffer, 0, read);
            }
            out.flush();            
            ok_to_continue = true;
        } catch(Exception e) {        	
			Log.e(TAG, "Exception in copyFile() of "+toPath+" "+e.toString());
        }
        finally
        {
        	if (in != null)
				try {
					in.close();
				} catch (Exception e) {					
					Log.e(TAG, "Close in exception copyFile() of "+toPath+" "+e.toString());
				}
        	if (out != null)
				try {
					out.close();
				} catch (Exception e) {					
					Log.e(TAG, "Close out exception copyFile() of "+toPath+" "+e.toString());
				}
        }
		return ok_to_continue;		
	}
	
	/**
	 * The first character selects the command and the rest is the relative name. It returns false
	 * only for a T line whose stamp equals the saved "appts" value, which stops copyCordova.
	 * Otherwise a T stamp is stored in appTS to be saved after the pass. Unknown command
	 * characters are ignored, and an empty line makes charAt(0) throw, which ends the copy in
	 * copyCordova's catch.
	 */
	private static boolean handleCopyCordovaCmdFilename(String line, AssetManager assetManager, String dir, SharedPreferences settings, StringBuffer appTS) {
		boolean okToContinue = true;
		char c = line.charAt(0);
		String filename = line.substring(1);
		switch(c) {
			case '-':
				deleteRecursively(new File(dir + File.separator + filename));
				break;
			case 'F':
				copyFile(assetManager, filename, "www", dir);
				break;
			case 'D':					
				String newDirPath = dir + File.separator + filename;
				File newDir = new File(newDirPath);
				if (!newDir.exists()) {
					if (!newDir.mkdirs()) {
						Log.i(TAG, "could not create dir " + newDirPath);
					}
				}
				break;
			// The check runs where the T line sits, so lines before it always run. Example: with
			// "T42" first and "42" saved, nothing is copied.
			case 'T':
				String savetimeStamps = settings.getString("appts", null);
				if (savetimeStamps != null && filename.equals(savetimeStamps)) {
					okToContinue=false;
				} else {
					appTS.setLength(0);
					appTS.append(filename);
				}
				break;
		}		
		return okToContinue;
	}
	/*
	 * Reads www/filelist.txt from the assets and runs each line as a command:
	 *  - deletes a path
	 *  D creates a directory
	 *  F copies a file from www
	 *  T stops if the timestamp equals the saved one
	 */
	public static String copyCordova(CordovaActivity cordovaActivity, File fileDir) {
		// The loop runs until end of file or a matching T line. appts is written only when a T
		// line was read and did not match, so a list without T copies on every call.
		AssetManager assetManager = cordovaActivity.getAssets();
		SharedPreferences settings = cordovaActivity.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
		BufferedReader br = null;				
		try {
			String dir = fileDir.toString();
			br = new BufferedReader(new InputStreamReader(assetManager.open("www/filelist.txt"), "UTF-8"));
			String line;
			StringBuffer appTS = new StringBuffer("");			
			boolean okToContinue = true;
			do {
				line = br.readLine();
				if (line == null)
					okToContinue = false;
				else {
					okToContinue = handleCopyCordovaCmdFilename(line, assetManager, dir, settings, appTS);
				}
			} while (okToContinue);
			// We save the timestamp to avoid copying on next pass, if same
			if (appTS.length() > 0) {
				SharedPreferences.Editor editor = settings.edit();
			    editor.putString("appts", appTS.toString());
			    editor.commit();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		}
		// The index URL is returned even when reading the list failed, so callers always get a
		// path under fileDir.
		return "file://" + fileDir + "/index.html";
	}
	
	private void loadAppIndex(CallbackContext callbackContext) {
		// Replies with the start page from Cordova's loaded configuration.
		callbackContext.success(Config.getStartUrl());
	}
	

	/**
	 * Posted to the UI thread, where the dialog is built. It is not cancelable, so only
	 * removeUpdatingAlert closes it, and the state check inside the lock skips showing once
	 * removal has run.
	 */
	private void showUpdatingAlert(final String updateMessage) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				synchronized (updateLock) {
					if (updateState == UpdateState.updateStart) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(cordova.getActivity()).setMessage(updateMessage).setCancelable(false);
						alertDialog = alertBuilder.create();
						alertDialog.show();
						updateState = UpdateState.updateShowAlert;
					}
				}
			}
		});
	}
	
	/**
	 * Sets updateEnd even when no dialog was shown, which turns any still-pending show request
	 * into a no-op.
	 */
	private void removeUpdatingAlert() {
		synchronized (updateLock) {
			if (alertDialog != null) {
				alertDialog.cancel();
				alertDialog = null;
			}
			updateState = UpdateState.updateEnd;
		}
	}
	
	/**
	 * Runs the download on a new thread so network and unzip work stay off the calling thread. Any
	 * exception clears the alert and becomes an error reply carrying the exception text.
	 */
	private void startDownloadApplication(final JSONArray args, final CallbackContext callbackContext) {
		final Runnable runnable = new Runnable() {
			public void run() {
				try {
					BCMCPlugin.this.downloadApplication(args, callbackContext);
				} catch (Exception ex) {
					Log.e(TAG, "downloadApplication");
					ex.printStackTrace();
					removeUpdatingAlert();
					callbackContext.error(ex.toString());
				}
			}
		};
		new Thread(runnable).start();
	}

	private void downloadApplication(JSONArray args, CallbackContext callbackContext) throws Exception {
		SharedPreferences settings = cordova.getActivity().getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
		StringBuilder error = new StringBuilder();
		if (args.length() == 0) {
			int prevAppDir = settings.getInt("appDir", 0);
			callbackContext.success(prevAppDir > 0 ? "file://"
					+ libraryApplicationSupportUrl("", Integer.toString(prevAppDir)).toString() + "/" : "");
			return;
		}
		synchronized (updateLock) {
			updateState = UpdateState.updateStart;					
		}
		String downloadURL = args.getString(0);
		if (args.length() >= 2)
			updateMessage = args.getString(1);
		DownloadStatus downloadStatus = downloadFile("mobilecirc.zip", downloadURL, "", updateMessage, error);
		if (downloadStatus != DownloadStatus.DOWNLOADSAME && downloadStatus != DownloadStatus.DOWNLOADNEW) {			
			removeUpdatingAlert();
			callbackContext.error(error.toString());
			return;
		}
		if (downloadStatus == DownloadStatus.DOWNLOADNEW && !expandApplication()) {
			removeUpdatingAlert();
			callbackContext.error("Unable to unpack " + downloadURL);
			return;
		}
		String result = "file://" + libraryApplicationSupportUrl("", Integer.toString(settings.getInt("appDir", 0))).toString() + "/";
		removeUpdatingAlert();
		callbackContext.success(result);
	}

	/**
	 * Unpacks mobilecirc.zip from the files dir into the directory numbered one past appDir. The
	 * new appDir is committed only after every entry was written, so a failed unpack leaves the
	 * previous application current. The zip is deleted in finally after its stream is closed.
	 */
	private boolean expandApplication() {
		boolean done = false;
		Context context = cordova.getActivity();
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		int appDir = settings.getInt("appDir", 0);
		appDir++;
		String appDirS = Integer.toString(appDir);
		File fileZIP = libraryApplicationSupportUrl("mobilecirc.zip", "");
		FileOutputStream fout = null;
		ZipInputStream zin = null;
		try {
			File appBase = libraryApplicationSupportUrl("", appDirS);
			zin = new ZipInputStream(new FileInputStream(fileZIP));
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				// An entry whose resolved path lies outside appBase aborts the whole unpack with
				// an IOException before anything is written for it.
				if (!isInsideDir(appBase, ze.getName())) {
					throw new IOException("Zip entry outside of application directory: " + ze.getName());
				}
				if (ze.isDirectory()) {
					File dir = libraryApplicationSupportUrl(ze.getName(), appDirS);
					dir.mkdirs();
				} else {
					try {
						File file = libraryApplicationSupportUrl(ze.getName(), appDirS);						
						fout = new FileOutputStream(file);
						byte[] buffer = new byte[BUFFER_SIZE_4KB];
						int read;
						while ((read = zin.read(buffer)) != -1) {
							fout.write(buffer, 0, read);
						}
					} finally {
						if (fout != null)
							fout.close();
					}
					// Each entry's output stream is closed before moving on, so at most one file
					// handle is open at a time.
					zin.closeEntry();
				}
			}
			editor.putInt("appDir", appDir);
			editor.commit();
			done = true;
		} catch (Exception ex) {
			Log.e(TAG, "decompress", ex);
			// Forget the signature, so that the next update downloads the zip again
			editor.remove("mobilecirc.zip.sha1").commit();
		} finally {
			try {
				if (zin != null)
					zin.close();
				fileZIP.delete();
			} catch (Exception ex) {
				Log.e(TAG, "decompress cleanup", ex);
			}
		}
		return done;
	}

	/**
	 * Resolves both paths canonically and accepts the base itself or anything below it. The
	 * separator suffix keeps a sibling such as ".../41/x" from passing for base ".../4". %20
	 * becomes a space to match the path libraryApplicationSupportUrl actually builds.
	 */
	private static boolean isInsideDir(File baseDir, String name) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String path = new File(baseDir, name.replaceAll("%20", " ")).getCanonicalPath();
		return path.equals(basePath) || path.startsWith(basePath + File.separator);
	}

	/**
	 * Builds filesDir/contentDir/path and creates the parent directories, so callers can open the
	 * result for writing at once. Example: ("", "4") gives ".../4/", whose last slash is the
	 * trailing one, so ".../4" itself is created. An empty contentDir yields a double slash such
	 * as filesDir//mobilecirc.zip, which File normalizes.
	 */
	private File libraryApplicationSupportUrl(String path, String contentDir) {
		// The %20 are replaced in the path string with real spaces
		String fullpath = (cordova.getActivity().getFilesDir() + "/" + contentDir + "/" + path).replaceAll("%20", " ");
		int ix = fullpath.lastIndexOf('/');
		if (ix > 0) {
			new File(fullpath.substring(0, ix)).mkdirs();
		}
		return new File(fullpath);
	}
	
	/**
	 * Reads the whole body of the .sha1 URL into memory and decodes it as UTF-8. downloadFile uses
	 * only the first 40 characters, so any text after the hash is ignored. HTTP or connection
	 * failures propagate as exceptions.
	 */
	private String getDownloadFileSignature(URL url) throws Exception {
		InputStream in = null;
		ByteArrayOutputStream out = null;
        byte[] buffer = new byte[BUFFER_SIZE_4KB];
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.addRequestProperty("Cache-Control", "no-cache");
		connection.connect();
        try {        	
			in = connection.getInputStream();
			out = new ByteArrayOutputStream();
        	int read;
            while ((read = in.read(buffer)) != -1) {
            	out.write(buffer, 0, read);            	
            }
        } finally {
        	if (in != null)
        		in.close();
        	if (out != null)
            	out.close();
        }
        return out.toString("UTF-8");
	}

	
	/**
	 * Compares the first 40 characters of the remote .sha1 with the value cached under filename +
	 * ".sha1". If they are equal, ignoring case, the result is DOWNLOADSAME and the file is not
	 * fetched. Otherwise the dialog is shown and the file is streamed to disk while being hashed,
	 * and the cache is updated only when the computed digest matches. A body shorter than 40
	 * characters, or a mismatch, returns DOWNLOADERROR with text in error.
	 */
	private DownloadStatus downloadFile(String filename, String downloadURL, String dirInApplicationSupport, String updateMessage, StringBuilder error) throws Exception {
		// Clears the caller's builder so that only this call's error text is returned.
		error.delete(0, error.length());
		Context context = cordova.getActivity();
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		InputStream in = null;
		FileOutputStream fout = null;
		String fileSHA1 = filename + ".sha1";
		DownloadStatus status = DownloadStatus.DOWNLOADERROR;
        byte[] buffer = new byte[BUFFER_SIZE_4KB];
        String sha1Cached = settings.getString(fileSHA1, null);
        URL signatureUrl = new URL(downloadURL + ".sha1");
        String sha1Downloaded = getDownloadFileSignature(signatureUrl);
        if (sha1Downloaded.length() < 40) {
        	error.append("Signature from " + signatureUrl + " invalid: " + sha1Downloaded);
        } else {
	        String sha1Expected = sha1Downloaded.substring(0, 40);
	        if (sha1Cached == null || !sha1Expected.equalsIgnoreCase(sha1Cached)) {
	        	status = DownloadStatus.DOWNLOADNEW;
	    		showUpdatingAlert(updateMessage);
		        MessageDigest digest = MessageDigest.getInstance("SHA-1");
		        URL url = new URL(downloadURL);
		        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		        connection.addRequestProperty("Cache-Control", "no-cache");
		        connection.connect();
		        try {        	
					in = connection.getInputStream();
					File fileDownload = libraryApplicationSupportUrl(filename, dirInApplicationSupport);
					fout = new FileOutputStream(fileDownload);
		        	int read;
		            while ((read = in.read(buffer)) != -1) {
		            	fout.write(buffer, 0, read);
		            	digest.update(buffer, 0, read);
		            }
		        } finally {
		        	if (in != null)
		        		in.close();
		        	if (fout != null)
		            	fout.close();
		        }
	            byte[] digestFinish = digest.digest();
	            StringBuffer sb = new StringBuffer();
	        	for (int i=0; i < digestFinish.length; i++) {
	        		// Formatter treats a negative byte as unsigned, so each byte gives exactly two
	        		// lowercase hex digits and the 20-byte SHA-1 gives 40 characters, the same
	        		// length as sha1Expected.
	        		sb.append(String.format("%02x", digestFinish[i]));
	        	}
	        	String sha1 = sb.toString();
				// The alert is closed as soon as the transfer ends, before the comparison, on both
				// the success and the mismatch path.
				removeUpdatingAlert();
	        	if (sha1.equalsIgnoreCase(sha1Expected)) {
		        	editor.putString(fileSHA1, sha1Expected);
		            editor.commit();
	        	} else {
	        		error.append("Downloaded " + url + ", expected signature " + sha1Expected + ", file signature " + sha1);
	        		status = DownloadStatus.DOWNLOADERROR;
	            }
	        } else { 
	        	status = DownloadStatus.DOWNLOADSAME;
	        }
        }
        return status;
	}
	
	/**
	 * Deletes at most the two directories numbered just below appDir, and never the current one or
	 * directory 0. Example: appDir 5 removes 4 and 3; appDir 2 removes only 1; appDir 1 or 0
	 * removes nothing.
	 */
	private void removePreviousApplication(CallbackContext callbackContext) {
		SharedPreferences settings = cordova.getActivity().getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE);
		int cnt = 2;
		int appDir = settings.getInt("appDir", 0);
		while (appDir > 1 && cnt > 0) {
			appDir--;
			File fileDir = getMCAppPath(appDir);
			deleteRecursively(fileDir);
			cnt--;
		}
		callbackContext.success("");
	}

	/**
	 * Deletes children depth-first so each directory is empty when its own delete runs; the
	 * results of delete are not checked.
	 */
	static void deleteRecursively(File dir) {
		if (dir.isDirectory()) {
			for (File child : dir.listFiles())
				deleteRecursively(child);
		}
		dir.delete();
	}

	/**
	 * Because libraryApplicationSupportUrl creates the directory, a missing numbered directory is
	 * created here and then deleted by the caller.
	 */
	private File getMCAppPath(int counter) {
		return libraryApplicationSupportUrl("",Integer.toString(counter));
	}

	
	private void getVersionAndBuild(CallbackContext callbackContext) {
		try {
			PackageInfo pInfo = cordova.getActivity().getPackageManager().getPackageInfo(cordova.getActivity().getPackageName(), 0);
			// Example reply: "2.1 (37)" for versionName 2.1 and versionCode 37.
			callbackContext.success(pInfo.versionName + " (" + pInfo.versionCode + ")");
		} catch (Exception ex) {
			callbackContext.error("Unable to determine version and build");
		}
	}

	
	/**
	 * Requests the soft keyboard for the WebView twice, first with SHOW_IMPLICIT and then with no
	 * flags.
	 */
	public void showKeyboard() {
		Activity activity = cordova.getActivity();
		InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(webView.getView(), InputMethodManager.SHOW_IMPLICIT);
		mgr.showSoftInput(webView.getView(), 0);
	}

	public void hideKeyboard() {
		Activity activity = cordova.getActivity();
		InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the WebView's window token, so the keyboard is hidden for whichever field in that
		// window has it.
		mgr.hideSoftInputFromWindow(webView.getView().getWindowToken(), 0);
	}
	
	/**
	 * Infers the keyboard from layout: if the root view is at least 100 pixels taller than the
	 * WebView, it is reported as showing. Example: root 1920 and WebView 1200 give 720, so
	 * showing; a difference of 60 reports hidden.
	 */
	public boolean isKeyboardShowing() {
		boolean isKeyboardShowing = false;
		int heightDifference = webView.getView().getRootView().getHeight() - webView.getView().getHeight();
		if (heightDifference < 100)
			isKeyboardShowing = false;
		else
			isKeyboardShowing = true;
		return isKeyboardShowing;
	}

	/**
	 * Returns the state just requested, true after showing, not a state read back from the system.
	 */
	public boolean toggleKeyboard() {
		if (isKeyboardShowing()) {
			hideKeyboard();
			return false;
		} else {
			showKeyboard();
			return true;
		}
	}
}
