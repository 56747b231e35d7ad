package com.valnorix.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.OrientationEventListener;

import com.belmetra.mobilecirc.R;
import com.valnorix.VSBarcodeReader;

/**
 * Android activity responsible for launching a call to camera APIs
 * and reading the image captured therefrom for a symbol. Contains
 * Lifecycle methods for the Activity:<br>
 * <a href="http://developer.android.com/reference/android/app/Activity.html"/>
 */
public class ScannerActivity extends Activity
	{
    
	public static final boolean AUTO_ROTATE = false;
	// Initial value of mInSimulatedPortraitMode, which OrientationListener updates
    public static boolean DEFAULT_IN_SIMULATED_PORTRAIT_MODE;
	private static final float BEEP_VOLUME = 0.50f;
	private static final String TAG = ScannerActivity.class.getSimpleName();

	private ScannerLiveView mScannerLiveView;
	private ScannerOverlay mScannerOverlay;
	private OrientationListener mOrientationListener;
	boolean grantedCameraPermission = false;

	private boolean mInSimulatedPortraitMode = DEFAULT_IN_SIMULATED_PORTRAIT_MODE;
	private String mBarcode = null;
	static final int CAMERA_REQUEST_CODE= 0;
    /**
	 * Called when the activity is first created. Sets up the scanner view if the
	 * camera permission is already granted, otherwise requests it.
	 */
	@Override
	public void onCreate(Bundle icicle)
		{
		super.onCreate(icicle);
		Log.d(TAG, "onCreate()");
		mBarcode = "";
		
		// request Camera permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "camera permission available");
            createScannerView();
        } else {
            Log.d(TAG, "requesting camera permission");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
}

	@Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(TAG, "camera permission granted");
                    createScannerView();
                } else {
                    // Denial leaves the barcode as "", so finish() reports a cancelled result.
                    Log.d(TAG, "camera permission denied");
                    // without the camera there is nothing to scan
                    finish();
                }
               
            }

        }
    }
	
	private void createScannerView() {
    		   
            grantedCameraPermission = true;
		    VSBarcodeReader.VSinit();
            
			setContentView(R.layout.scanner);
			mScannerLiveView = findViewById(R.id.scanner_live_view);
			mScannerOverlay = findViewById(R.id.scanner_overlay);	
			mOrientationListener = new OrientationListener();
		    Log.d(TAG, "created");
        
	}
	/**
	 * Pauses the live camera view, if it was created.
	 */
	@Override
	protected void onPause()
		{
		Log.d(TAG, "onPause()");
		// The live view exists only after createScannerView, so without camera permission the call
		// would hit a null view.
		if (grantedCameraPermission)
			{
			mScannerLiveView.onPause();
			mOrientationListener.disable();
			}
		super.onPause();
		}
	
	/**
	 * Resumes the live camera view, if it was created.
	 */
	@Override
	protected void onResume()
		{
		Log.d(TAG, "onResume()");

		if (grantedCameraPermission)
			{
			mScannerLiveView.onResume();
			mOrientationListener.enable();
			}
		super.onResume();
		}	

	/**
	 * Determines if we're in simulated portrait mode or not.
	 * @return True if in simulated portrait mode, false otherwise.
	 */
	public boolean isInSimulatedPortraitMode()
		{
		return mInSimulatedPortraitMode;
		}
	
	/**
	 * Switches between simulated portrait and landscape mode as the device rotates.
	 */
	private class OrientationListener extends OrientationEventListener
		{
		public OrientationListener()
			{
			super(ScannerActivity.this.getBaseContext());
			}
			
		public void onOrientationChanged(int orientation)
			{
			if (mInSimulatedPortraitMode)
				{
				// Only 271 to 314 degrees switches to landscape, and only above 315 or below 45
				// switches back, so readings in between keep the current mode. An orientation of
				// -1 (unknown, such as a flat device) is below 45 and counts as portrait.
				if (orientation > 270 && orientation < 315)
					{
					Log.d(TAG, "Orientation changed to landscape");
					mInSimulatedPortraitMode = false;
					mScannerOverlay.postInvalidate();
					}		
				}
			else
				{
				if (orientation > 315 || orientation < 45)
					{
					Log.d(TAG, "Orientation changed to portrait");
					mInSimulatedPortraitMode = true;
					mScannerOverlay.postInvalidate();
					}
				}
			}
		}

	/**
	 * Sets the activity result from the scanned barcode (cancelled if empty)
	 * before finishing.
	 */
	@Override
	public void finish()
		{
		// A null barcode means the result was already set, so a second finish(), for example from
		// the camera dialog, keeps the first result.
		if (mBarcode != null)
			{
			Intent intent = new Intent();
			mBarcode = mBarcode.trim();
			// Setting the barcode to "" in onCreate means leaving without a scan returns
			// RESULT_CANCELED. A scanned value returns RESULT_OK with the value under
			// "SCAN_RESULT".
			if (mBarcode.equals(""))
				setResult(RESULT_CANCELED, intent);
			else
				{
				intent.putExtra("SCAN_RESULT", mBarcode);
				setResult(RESULT_OK, intent);
				}
			mBarcode = null;
			}
		super.finish();
		}
	
	/**
	 * Gets called by the live view to notify us of a discovered barcode.
	 * @param barcode The discovered barcode's contents.
	 * @param bIsReliable Whether the barcode is strongly suspected to be correct.
	 * @param type The barcode's symbology.
	 */
    public void notifyBarcodeFound(String barcode, boolean bIsReliable, int type)
		{

    	// strip optional A-D start/stop characters around the digits
    	if (bIsReliable && type == 64)
    		barcode = barcode.replaceAll("^[A-D]?([0-9]*)[A-D]?$", "$1");
    	
    	// The Telepen conversion is applied only to reliable reads of this type. Unreliable reads
    	// are passed on unchanged.
    	if (bIsReliable && type == 512)    		
    		mBarcode = convertTelepenToNumeric(barcode);
    	else
    		mBarcode = barcode;
    	
		finish();
		}
    
	/**
	 * Converts a Telepen value to its numeric form, two digits per character,
	 * with an optional trailing "nX" digit.
	 * @param telepen The Telepen value.
	 * @return The numeric form, or the input unchanged if it cannot be converted.
	 */
    public static String convertTelepenToNumeric(String telepen)
		{
    	boolean okay = true;
    	// Each input character adds at most two output characters.
    	StringBuffer result = new StringBuffer(telepen.length() * 2);
    	
    	// An empty value is left as it is, never turned into an empty string.
    	if (telepen.length() > 0)
    		okay = true;
    	else
    		okay = false;
    	
    	for (int i = 0; okay && (i < telepen.length()); i++)
    		{
    		// Characters above 126 make the whole value unconvertible, so the input is returned as
    		// it was.
    		if (telepen.charAt(i) > 126)
    			okay = false;
    		else
    			{
    			// Each character from 27 up gives two digits, its code minus 27: code 69 gives
    			// "42". A code from 17 to 26 is allowed only as the last character and gives one
    			// digit plus "X": code 20 gives "3X". Any other code makes the value
    			// unconvertible.
    			if (telepen.charAt(i) >= 27)
    				result.append(String.format("%02d", telepen.charAt(i) - 27));
    			else if (telepen.charAt(i) >= 17 && i == telepen.length() - 1)
    				result.append(String.format("%1dX",	telepen.charAt(i) - 17));
    			else
    				okay = false;
    			}
    		}
    	if (okay)
    		return result.toString();
    	else
    		return telepen;
		}
    
    /**
     * Shows a camera problem dialog that finishes the activity when dismissed.
     */
    public void onCameraIssue()
		{
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.camera_issue_msg));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
	        public void onClick(DialogInterface dialog, int which)
				{
	    		finish();
	        	}
	    	});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
			public void onCancel(DialogInterface dialog)
				{
		    	finish();
				}
		    });
		builder.show();
		}
	}
