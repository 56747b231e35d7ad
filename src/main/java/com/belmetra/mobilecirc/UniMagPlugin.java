/*
 * Reads a card through a headphone-jack magnetic stripe reader for a Cordova caller and returns
 * the swiped data as a string. execute saves the caller's callback, can replace the dialog texts
 * and shows a status dialog. If RECORD_AUDIO is held it starts the reader; otherwise it starts the
 * reader once the permission is granted. The reader is built on Cordova's thread pool and reports
 * through the uniMagReaderMsg callbacks here, each of which updates the single dialog. Card data,
 * a user cancel or a permission denial each answer the saved callback once and then clear it.
 */
package com.belmetra.mobilecirc;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class UniMagPlugin extends CordovaPlugin implements uniMagReaderMsg {
    /**
     * Indices into uniMagMessageStrings; UNI_MAG_LAST is 14, the array's length, and bounds the
     * override loop in execute.
     */
    static final int UNI_MAG_SCANNER                 = 0;
    static final int UNI_MAG_OK                      = 1;
    static final int UNI_MAG_CANCEL                  = 2;
    static final int UNI_MAG_INSERT_READER           = 3;
    static final int UNI_MAG_DEVICE_DETECTED         = 4;
    static final int UNI_MAG_VOLUME_LOW              = 5;
    static final int UNI_MAG_CONNECTING              = 6;
    static final int UNI_MAG_CONNECTION_TIMED_OUT    = 7;
    static final int UNI_MAG_SWIPE                   = 8;
    static final int UNI_MAG_SWIPE_TIMED_OUT         = 9;
    static final int UNI_MAG_DECODING                = 10;
    static final int UNI_MAG_FAILED_READ             = 11;
    static final int UNI_MAG_RESPONSE_TIMED_OUT      = 12;
    static final int UNI_MAG_UNSUPPORTED             = 13;
    static final int UNI_MAG_LAST                    = 14;

    static final int THREAD_SLEEP_TIME_MS            = 100;
    static final int RECORD_AUDIO_REQUEST_CODE       = 1;
    static final String RECORD_AUDIO                 = Manifest.permission.RECORD_AUDIO;


    /**
     * Static, so texts replaced by one execute call stay in effect for later calls and other
     * instances.
     */
    private static String uniMagMessageStrings [] = {
        "UniMag Scanner",
        "OK",
        "Cancel",
        "Please insert UniMag reader into headphone jack.",
        "Device detected in headphone jack, attempting connection.",
        "Volume too low. Please maximize volume then re-attach uniMag.",
        "Connecting to UniMag.",
        "Connection with UniMag timed out. Please try again.",
        "Please swipe card.",
        "Timed out while waiting for swipe.",
        "Decoding scan.",
        "Failed to read a valid swipe. Please try again.",
        "Waiting for command response timed out. Please try again.",
        "This device is not supported."
    };

    private uniMagReader     myUniMagReader;
    private CallbackContext  saveCallbackContext;
    private AlertDialog      alertDialog;
    /**
     * Guards alertDialog between the UI-thread dialog builder and the Cancel button handler.
     */
    private volatile Object  alertMutex;
    /**
     * Last message requested, compared in showAlert so a repeated message does not rebuild the
     * dialog.
     */
    private String           activeMessage;

    public UniMagPlugin() {
        super();
        myUniMagReader      = null;
        saveCallbackContext = null;
        alertDialog         = null;
        alertMutex          = new Object();
        activeMessage       = null;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Strings in data replace messages by position, e.g. three strings replace indices 0 to 2,
        // and anything past index 13 is ignored.
        if (action.equals("swipeMagStripe")) {
            for (int i = 0; i < data.length() && i < UNI_MAG_LAST; ++i) {
                uniMagMessageStrings [i] = data.getString(i);
            }
            // Kept so later reader callbacks can answer this call; returning true with no result
            // leaves the call pending.
            saveCallbackContext = callbackContext;
            showAlert(UNI_MAG_CONNECTING);

            if(cordova.hasPermission(RECORD_AUDIO)) {
                launchReader();
            } else {
                cordova.requestPermission(this,RECORD_AUDIO_REQUEST_CODE,RECORD_AUDIO);
            }
            return true;
        } else {
            return false;
        }
	}

    private void launchReader(){
        // Launch a new thread to handle pulling data off the scanner
        // Reader setup runs on Cordova's thread pool rather than the thread that called execute.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                swipeMagStripe();
            }
        });
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // With an empty grantResults array the loop finds no denial and the reader is launched.
        for(int r:grantResults) {
            if(r == PackageManager.PERMISSION_DENIED) {
                // Any single denial ends the request with error code 20 and closes the connecting
                // dialog, and the reader is never launched.
                saveCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, 20));
                saveCallbackContext = null;
                showAlert("");
                return;
            }
        }
        // Only request code 1 starts the reader; other codes are ignored.
        switch(requestCode) {
            case RECORD_AUDIO_REQUEST_CODE:
                launchReader();
                break;
        }
    }

    private void swipeMagStripe() {
        // The previous reader is detached and released before a new one is made, so repeated swipe
        // requests do not leave two listeners.
        if (myUniMagReader != null) {
            myUniMagReader.unregisterListen();
            myUniMagReader.release();
            myUniMagReader = null;
        }
        // Passing this makes the callback methods below receive the reader's events.
        myUniMagReader = new uniMagReader(this, cordova.getActivity());
        myUniMagReader.setSaveLogEnable(false);

        // The reader loads its configuration from a file path, so the asset is first copied to app
        // storage; the path is null if that copy failed.
        String xmlCfgFilePath = getXMLFileFromRaw("umcfg.5.0.1.xml");
        myUniMagReader.setXMLFileNameWithPath(xmlCfgFilePath);
        // The load result is only logged; registration proceeds either way.
        Log.d("mobilecirc", "loadingConfiguationXMLFile " + myUniMagReader.loadingConfigurationXMLFile(false));

        myUniMagReader.registerListen();
    }

    public void shutdown() {
        if (myUniMagReader != null) {
            // The field is cleared before release so callbacks that test it for null, such as
            // onReceiveMsgDisconnected, skip the released reader.
            uniMagReader readerReference = myUniMagReader;
            myUniMagReader = null;
            readerReference.unregisterListen();
            readerReference.stopSwipeCard();
            readerReference.release();
            showAlert("");
        }
        // Still set only when no card data arrived, e.g. after Cancel, so the caller gets an empty
        // success; after card data the callback is already cleared.
        if (saveCallbackContext != null) {
            saveCallbackContext.success("");
            saveCallbackContext = null;
        }
    }

    // Begin callbacks implementation

    @Override
    public boolean getUserGrant(int type, String message) {
        Log.d("UniMag", "getUserGrant -- " + type + " -- " + message);
        return true;
    }

    @Override
    @Deprecated
    public void onReceiveMsgSDCardDFailed(String message) {
        // Ignore this message
    }
    @Override
    public void onReceiveMsgAutoConfigProgress(int progress) {
        // Auto-config messages are shown as fixed text, not taken from the message table.
        showAlert("onReceiveMsgAutoConfigProgress");
    }
    @Override
    public void onReceiveMsgCardData(byte flag, byte[] cardData) {
        // Bytes are decoded with the platform default charset.
        String cmdResponse = new String(cardData);
        if (saveCallbackContext != null) {
            saveCallbackContext.success(cmdResponse);
            saveCallbackContext = null;
        }
        shutdown();
    }
    @Override
    public void onReceiveMsgCommandResult(int commandId, byte[] result) {
        // Ignore all command results
    }
    @Override
    public void onReceiveMsgConnected() {
        // Pauses 100 ms before prompting; an interrupted sleep is ignored.
        try { Thread.sleep(THREAD_SLEEP_TIME_MS); } catch(Exception e) {}
        showAlert(UNI_MAG_SWIPE);
        myUniMagReader.setTimeoutOfSwipeCard(0);
        myUniMagReader.startSwipeCard();
    }
    @Override
    public void onReceiveMsgDisconnected() {
        // Guarded because shutdown may already have cleared the reader.
        if (myUniMagReader != null) {
            myUniMagReader.stopSwipeCard();
        }
        showAlert(UNI_MAG_INSERT_READER);
    }
    @Override
    public void onReceiveMsgFailureInfo(int index, String message) {
        // Index 2 shows the unsupported text; others show the failed-read text with details, e.g.
        // "Failed to read a valid swipe. Please try again.: msg (5)".
        if (index == 2) {
            showAlert(UNI_MAG_UNSUPPORTED);
        } else {
            showAlert(uniMagMessageStrings [UNI_MAG_FAILED_READ] + ": " + message + " (" + index + ")");
        }
    }
    @Override
    public void onReceiveMsgTimeout(String message) {
        showAlert(UNI_MAG_RESPONSE_TIMED_OUT);
    }
    @Override
    public void onReceiveMsgToConnect() {
        showAlert(UNI_MAG_CONNECTING);
    }
    @Override
    public void onReceiveMsgToSwipeCard() {
        showAlert(UNI_MAG_SWIPE);
    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters parameters) {
        showAlert("onReceiveMSgAutoConfigCompleted");
    }
    @Override
    public void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName) {
        showAlert("onReceiveMsgAutoConfigProgress");
    }
    @Override
    public void onReceiveMsgProcessingCardData() {
        showAlert(UNI_MAG_DECODING);
    }
    @Override
    public void onReceiveMsgToCalibrateReader() {
        showAlert("onReceiveMsgToCalibrateReader");
    }


    private String getXMLFileFromRaw(String fileName) {
        String xmlFileName = null;
        try {
            InputStream rawResource = cordova.getActivity().getAssets().open("raw/" + fileName);
            // The whole asset is read in one read call into a buffer sized by available().
            int size = rawResource.available();
            byte[] buffer = new byte[size];
            rawResource.read(buffer);
            rawResource.close();

            // Create the file on the file system and move the xml file data into it.
            File file = cordova.getActivity().getFilesDir();
            // Joins the files directory's parent and name, giving the files directory path plus
            // fileName.
            String filePath = file.getParent() + File.separator + file.getName() + File.separator + fileName;
            FileOutputStream fileOutput = new FileOutputStream(new File(filePath));
            fileOutput.write(buffer);
            fileOutput.close();
            xmlFileName = filePath;
        } catch (Exception e) {
            // Any failure is only printed, and the method returns null.
            e.printStackTrace();
        }
        return xmlFileName;
    }

    // Display a dialog with a message and close button
    private void showAlert(int msgId) {
        // msgId must be 0 to 13 to index the message table.
        showAlert(uniMagMessageStrings[msgId]);
    }


    private void showAlert(String msg) {
        // Repeats are skipped; this includes a second empty message, since activeMessage stays ""
        // after the first one closes the dialog.
        if (activeMessage != null && msg.equals(activeMessage)) {
            return;
        }
        activeMessage = msg;

        // Callbacks may arrive off the UI thread, so dialog work is posted to it.
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                synchronized(alertMutex) {
                    // Any open dialog is closed first, so at most one is shown; an empty message
                    // only closes it.
                    if (alertDialog != null) {
                        alertDialog.cancel();
                        alertDialog = null;
                    }
                    if (msg.isEmpty()) {
                        return;
                    }

                    // Title and button text come from the table, so overrides from execute apply.
                    AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity()).setTitle(uniMagMessageStrings[UNI_MAG_SCANNER]).setMessage(msg).setCancelable(true).setPositiveButton(uniMagMessageStrings[UNI_MAG_CANCEL], new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            synchronized(alertMutex) {
                                dialog.cancel();
                                // Closes both the clicked dialog and the current one if they
                                // differ.
                                if (alertDialog != null && dialog != alertDialog) {
                                    alertDialog.cancel();
                                }
                                alertDialog = null;
                                activeMessage = null;
                                // Stops the reader and, if the call is still pending, answers it
                                // with an empty success.
                                shutdown();
                            }
                        } //onClick
                    });
                    alertDialog = builder.create();
                    alertDialog.show();
                } // synchronized block
            } // run()
        });
    }
}
