/*
 * Owns the Camera and feeds each preview frame to the AsciiView. start registers the surface
 * callbacks, surfaceCreated opens the chosen camera and attaches it to the surface, surfaceChanged
 * picks a preview size and starts the preview, and surfaceDestroyed or stop releases the camera.
 * Frames arrive in one callback buffer, which is handed back once the view has used it.
 * useFrontCamera swaps cameras in place when one is open, reusing the last surface size.
 */
package au.com.galraro.asciicam;

import java.util.List;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class AsciiCamPreview extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Null whenever no camera is open; callers check it before use.
	 */
	private Camera _camera = null;
	/**
	 * Stored by surfaceChanged so a camera switch can reconfigure without waiting for a new
	 * surface event.
	 */
	private int _surfaceHeight;
	private int _surfaceWidth;
	private AsciiView _asciiView;
	private boolean _useFrontCamera = false;
	
	public AsciiCamPreview(Context context) {
		super(context);
	}
	
	public AsciiCamPreview(Context context, AsciiView asciiView) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		_asciiView = asciiView;
	}
	
	public void	start() {
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// The push-buffer type is needed for camera preview on older platforms; it is ignored on
		// newer ones.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@SuppressLint("NewApi")
	private static Camera openCamera(boolean frontCamera) {
		try {
			if (!frontCamera)
				return Camera.open();
			else
			{
				// Needs gingerbread or later
				Camera.CameraInfo info = new Camera.CameraInfo();
				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
						return Camera.open(i);
				}
			}
		} catch (RuntimeException e) {
			Log.e("openCamera", "camera open: " + e.getMessage());
		}
		return null;
	}
	
	public void useFrontCamera(boolean frontCamera) {
		if (_useFrontCamera != frontCamera) {
			_useFrontCamera = frontCamera;
			// With no camera open, only the flag changes, and the next surfaceCreated opens the
			// matching camera.
			if (_camera != null && getHolder() != null) {
				_camera.stopPreview();
				_camera.release();
				_camera = openCamera(_useFrontCamera);
				if (_camera != null) {
					_camera.setDisplayOrientation(0);
					try {
						_camera.setPreviewDisplay(getHolder());
					} catch (Exception e) {
						Log.e(getClass().getSimpleName(), "camera set preview display: " + e.getMessage());
						_camera.release();
						_camera = null;
					}
					// The preview restarts only when the saved surface size could be configured.
					if (_camera != null && configureCamera(_surfaceWidth, _surfaceHeight))
						_camera.startPreview();
				}
			}
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		_camera = openCamera(_useFrontCamera);
		if (_camera != null) {
			_camera.setDisplayOrientation(0);
			try {
				_camera.setPreviewDisplay(holder);
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "camera set preview display: " + e.getMessage());
				_camera.release();
				_camera = null;
			}
		}
	}

	private void setPreviewCallback() {
		if (_camera != null)
			_camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
				@Override
				synchronized public void onPreviewFrame(byte[] data, Camera camera) {
					// Frames from a camera that has since been replaced or released are ignored.
					if (_camera != null && _camera == camera) {
						Camera.Parameters parameters = camera.getParameters();
						Camera.Size previewSize = parameters.getPreviewSize();
						_asciiView.update(data, previewSize.width, previewSize.height);
						// Only one buffer is ever queued, so without handing it back no further
						// frames would arrive.
						camera.addCallbackBuffer(data); 
					}
				}
			});
	}
	
	synchronized public void stop() {
		if (_camera != null) {
			_camera.stopPreview();
			_camera.release();
			_camera = null;
		}
	}
	
	@Override
	synchronized public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
	}

	/*
	Given a width/height we find the largest possible image size and return that.
	*/
	private static Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		// Keeps the largest-area supported size that fits within both limits. For example, a
		// 800x480 surface with sizes 1280x720, 800x480 and 640x480 gives 800x480; it returns null
		// if none fit.
		Camera.Size largestSize = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size size : sizes) {
        	if (size.width <= width && size.height <= height) {
        		if (largestSize == null || (size.width * size.height) > (largestSize.width * largestSize.height))
        			largestSize = size;
        	}
        }
        return largestSize;
	}
	
	/*
	If the camera can't support the given width and height then adjust the width and height so that it does.
	*/
	private boolean adjustSizeToFit(Camera.Size size, int width, int height) {
		// When the best size differs from the surface, both views are resized to it and true is
		// returned, so configureCamera leaves the camera unconfigured. A later surfaceChanged at
		// the new size then matches and completes the setup.
		boolean sizeChanged;
		if (width == size.width && height == size.height)
			sizeChanged = false;
		else
		{
			ViewGroup.LayoutParams params = getLayoutParams();
			params.width = size.width;
			params.height = size.height;
			setLayoutParams(params);
			params = _asciiView.getLayoutParams();
			params.width = size.width;
			params.height = size.height;
			_asciiView.setLayoutParams(params);
			sizeChanged = true;
		}
		return sizeChanged;
	}

	private boolean configureCamera(int width, int height) {
		boolean configured = false;
		Camera.Parameters parameters = _camera.getParameters();
		Camera.Size size = getBestPreviewSize(width, height, parameters);
		if (size == null)
			Log.e(getClass().getSimpleName(), "no camera size " + width + " x " + height);
		else if (!adjustSizeToFit(size, width, height)) {
			parameters.setPreviewSize(size.width, size.height);
			try {
				_camera.setParameters(parameters);
			} catch (RuntimeException e) {
				Log.e(getClass().getSimpleName(), "camera set parameters: " + e.getMessage());
				return configured;
			}
			// Bits per pixel are rounded up to whole bytes; for example, 16 bits gives (16+7)/8 =
			// 2 bytes.
			int bytesPerPixel = (ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) + 7) / 8;
			int size_in_bytes = size.width * size.height * bytesPerPixel;
			_camera.addCallbackBuffer(new byte[size_in_bytes]);
			setPreviewCallback();
			configured = true;
		}
		return configured;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Saved before configuring so useFrontCamera can reuse them.
		_surfaceWidth = width;
		_surfaceHeight = height;
		if (_camera != null && configureCamera(width, height))
			_camera.startPreview();
	}

}
