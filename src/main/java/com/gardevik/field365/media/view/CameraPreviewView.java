/*
 * Hosts a live preview from a Camera on this view's surface. initCamera stores the camera, orients
 * it, registers this view as its own surface callback and tries to start the preview. The surface
 * callbacks then start it, stop it, or stop, re-orient and restart it. isPreviewRunning is shared
 * by all of these, so repeated start or stop calls take effect only once.
 */
package com.gardevik.field365.media.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private boolean isPreviewRunning = false;
	private boolean meteringAreaSupported;
	private static final String TAG ="CameraPreviewView";
	private Camera.AutoFocusCallback focusCallback;
	
	public CameraPreviewView(Context context){
		
		super(context);
	}
	
	public CameraPreviewView(Context context,  AttributeSet attrs) {
    	super(context, attrs);
    }
    
    public CameraPreviewView(Context context,  AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
    
private void rotatePreview()
    
    {
        WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Log.d(TAG, "rotatePreview "+ display.getRotation());
        
        // Only ROTATION_0 (rotated by 90 degrees) and ROTATION_270 (by 180) change the
        // orientation; ROTATION_90 and ROTATION_180 leave the camera's current setting as it is.
        if (display.getRotation() == Surface.ROTATION_0)
              camera.setDisplayOrientation(90);
          
        if (display.getRotation() == Surface.ROTATION_270)
        	camera.setDisplayOrientation(180);
      
    }
    
    private void startPreview() {
		// On an IOException the flag stays false, so a later surfaceCreated or surfaceChanged can
		// try again.
		if (!isPreviewRunning && camera != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				isPreviewRunning = true;
			} catch (IOException e) {
				Log.d(TAG, "Error starting camera preview: " + e.getMessage());
			}
		}
	}

	private void stopPreview() {
		if (isPreviewRunning && camera != null) {
			camera.stopPreview();
			isPreviewRunning = false;
		}
	}

	public void initCamera(Camera camera){
		this.camera = camera;
		this.rotatePreview();
		
		surfaceHolder= this.getHolder();
		surfaceHolder.addCallback(this);
		startPreview();
	}
	
	public void reset(){
		// Only the references are cleared; the preview is not stopped and this view stays
		// registered as a holder callback.
		camera = null;
		surfaceHolder = null;
		isPreviewRunning=false;
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "surfaceChanged ");
		Camera.Parameters parameters = camera.getParameters();
		// The flag is set here and never cleared, and getMeteringArea returns it.
		if (parameters.getMaxNumMeteringAreas() > 0){
			meteringAreaSupported = true;
		}
		stopPreview();
		this.rotatePreview();
		startPreview();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
	}

	public boolean getMeteringArea() {
		return meteringAreaSupported;
	}

	public void setAutoFocusCallback(Camera.AutoFocusCallback focusCallback) {
		this.focusCallback = focusCallback;
	}
    
}
