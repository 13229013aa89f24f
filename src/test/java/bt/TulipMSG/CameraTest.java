/*
 * Robolectric tests of punching with a photo. The app is registered with the photo option ticked,
 * and a punch starts TulipCamera. The test then creates the preview surface by hand, feeds the
 * picture callback a generated JPEG, and returns the result to TulipMSG. It checks that one punch
 * was posted and that the photo was saved next to it as <number>_1.jpg. The optional-photo case
 * checks that no camera starts and no file is written.
 */
package bt.TulipMSG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

public class CameraTest extends TulipTestBase {

    @Before
    public void frontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The only camera, id 0, faces the front, so PreviewCamera picks it whichever side is
        // asked for.
        ShadowCamera.addCameraInfo(0, info);
    }

    private TulipMSG registeredWithPhoto() {
        TulipMSG activity = launch();
        ((CheckBox) activity.findViewById(R.id.chkSeFoto)).setChecked(true);
        register(activity, NUMBER);
        return activity;
    }

    /** The camera activity TulipMSG started, its preview surface created as the device does. */
    private static TulipCamera camera(TulipMSG activity, Intent[] started) {
        // TulipCamera is built from the exact intent TulipMSG started, so its extras reach the
        // activity; the intent is also kept for receiveResult later.
        started[0] = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<TulipCamera> controller = Robolectric.buildActivity(TulipCamera.class, started[0]).setup();
        TulipCamera camera = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(camera.previewCM)).getFakeSurfaceHolder();
        // Calling surfaceCreated on each registered callback runs PreviewCamera's camera opening
        // and preview start, or its immediate shot when preview is off.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return camera;
    }

    /** What the camera hands the picture callback: a real JPEG. */
    private static void shoot(TulipCamera camera) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 32x24 bitmap compressed to JPEG, so the bytes saved afterwards begin with the JPEG
        // start marker checked below.
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        camera.jpegCallback.onPictureTaken(jpeg.toByteArray(), PreviewCamera.camera);
    }

    private void returnAndCheckPhoto(TulipMSG activity, TulipCamera camera, Intent started) throws Exception {
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // Hands RESULT_OK back with the original intent, which makes TulipMSG post the waiting
        // punch.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertEquals(1, punches().size());
        byte[] photo = Files.readAllBytes(new File(record, NUMBER + "_1.jpg").toPath());
        // FF D8 is the JPEG start-of-image marker, so the file holds the picture bytes.
        assertEquals((byte) 0xFF, photo[0]);
        assertEquals((byte) 0xD8, photo[1]);
    }

    @Test
    public void photoTakenFromThePreviewIsPostedWithThePunch() throws Exception {
        TulipMSG activity = registeredWithPhoto();
        punch(activity, R.id.imgIngresso);
        Intent[] started = new Intent[1];
        TulipCamera camera = camera(activity, started);
        assertTrue(shadowOf(PreviewCamera.camera).isPreviewing());

        camera.findViewById(R.id.cmdEseguiFoto).performClick();
        // The shutter button is disabled as soon as it is pressed, before the picture arrives.
        assertFalse(camera.findViewById(R.id.cmdEseguiFoto).isEnabled());
        shoot(camera);
        returnAndCheckPhoto(activity, camera, started[0]);
    }

    @Test
    public void photoIsTakenAtOnceWithoutPreview() throws Exception {
        // With preview disabled the picture is taken inside surfaceCreated, so no button is
        // pressed before shoot.
        setParameter("se_abilita_preview", "N");
        TulipMSG activity = registeredWithPhoto();
        punch(activity, R.id.imgIngresso);
        Intent[] started = new Intent[1];
        TulipCamera camera = camera(activity, started);

        shoot(camera);
        returnAndCheckPhoto(activity, camera, started[0]);
    }

    @Test
    public void optionalPhotoLeftUntickedSendsThePunchWithoutCamera() throws Exception {
        setParameter("se_invio_foto_opzionale", "Y");
        TulipMSG activity = registeredWithPhoto();
        punch(activity, R.id.imgIngresso);

        // No activity was started for a result, so the camera never opened.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(1, punches().size());
        assertFalse(new File(record, NUMBER + "_1.jpg").exists());
    }
}
