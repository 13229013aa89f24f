/*
 * A SurfaceView that opens a camera when its surface is created, turns the preview to match the
 * display rotation, and releases the camera when the surface is destroyed. The open camera is kept
 * in the static field camera, so the picture callback can reach it. mCameraParent must be set
 * before the surface is created when takeAtOnce is true, because surfaceCreated then takes the
 * picture at once through it.
 */
package bt.TulipMSG;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

public class PreviewCamera extends SurfaceView implements SurfaceHolder.Callback {

	public static Camera camera = null;
	public TulipCamera mCameraParent = null;

	private final WindowManager mWindowManager;
	private final boolean mTakeAtOnce;
	private final String mTypeCamera; // F: front camera, otherwise the back one

	public PreviewCamera(Context context, WindowManager windowManager, boolean takeAtOnce, String typeCamera) {
		super(context);
		mWindowManager = windowManager;
		mTakeAtOnce = takeAtOnce;
		mTypeCamera = typeCamera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		int facing = "F".equalsIgnoreCase(mTypeCamera) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Falls back to camera 0 when no camera faces the requested way.
		int cameraId = 0;
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				cameraId = i;
				break;
			}
		}
		Camera.getCameraInfo(cameraId, info);
		camera = Camera.open(cameraId);
		// turn the preview for the window's rotation
		int degrees = mWindowManager.getDefaultDisplay().getRotation() * 90;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// A front camera mirrors the preview, hence the reversed sum: orientation 270 with
			// rotation 90 gives (270+90)%360=0, then (360-0)%360=0. For a back camera, orientation
			// 90 with rotation 90 gives (90-90+360)%360=0.
			camera.setDisplayOrientation((360 - (info.orientation + degrees) % 360) % 360);
		} else {
			camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			TulipMobileMSGBOX.printLog(true, "PreviewCamera", "setPreviewDisplay failed");
		}
		camera.startPreview();
		if (mTakeAtOnce) {
			mCameraParent.playPhotoSound();
			mCameraParent.takeImmediatePicture();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			// Cleared so a second destroy does nothing and other code sees that no camera is open.
			camera = null;
		}
	}
}
