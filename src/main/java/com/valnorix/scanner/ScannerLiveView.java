package com.valnorix.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valnorix.VSBarcodeReader;

/**
 * The live camera view of ScannerActivity: shows the camera preview and hands each preview frame
 * to the barcode reader until a code is found.
 */
public class ScannerLiveView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback
	{
	private static final String TAG = ScannerLiveView.class.getSimpleName();

	private final ScannerActivity mActivity;
	private Camera mCamera = null;
	private boolean mHasSurface = false;
	private boolean mBarcodeFound = false;

	public ScannerLiveView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		mActivity = (ScannerActivity) context;
		getHolder().addCallback(this);
		}

	/**
	 * Opens the camera, and starts the preview once the surface exists. A camera that can't be
	 * opened is reported to the activity.
	 */
	public void onResume()
		{
		try
			{
			mCamera = Camera.getNumberOfCameras() > 0 ? Camera.open(0) : null;
			}
		catch (RuntimeException e)
			{
			Log.e(TAG, "camera open failed", e);
			mCamera = null;
			}
		if (mCamera == null)
			{
			mActivity.onCameraIssue();
			return;
			}
		if (mHasSurface)
			startPreview();
		}

	/**
	 * Stops the preview and releases the camera.
	 */
	public void onPause()
		{
		if (mCamera != null)
			{
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			}
		}

	private void startPreview()
		{
		try
			{
			mCamera.setPreviewDisplay(getHolder());
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
			}
		catch (Exception e)
			{
			Log.e(TAG, "camera preview failed", e);
			mActivity.onCameraIssue();
			}
		}

	public void surfaceCreated(SurfaceHolder holder)
		{
		mHasSurface = true;
		if (mCamera != null)
			startPreview();
		}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		}

	public void surfaceDestroyed(SurfaceHolder holder)
		{
		mHasSurface = false;
		}

	/**
	 * Decodes a preview frame; the first code found goes to the activity on the UI thread.
	 */
	public void onPreviewFrame(byte[] data, Camera camera)
		{
		if (mBarcodeFound)
			return;
		Camera.Size size = camera.getParameters().getPreviewSize();
		final int[] type = new int[1];
		final String barcode = VSBarcodeReader.VSdecode(data, size.width, size.height, type);
		if (barcode != null)
			{
			mBarcodeFound = true;
			post(new Runnable()
				{
				public void run()
					{
					mActivity.notifyBarcodeFound(barcode, true, type[0]);
					}
				});
			}
		}
	}
