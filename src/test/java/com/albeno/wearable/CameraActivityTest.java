/*
 * Drives CameraActivity under Robolectric: it finds the controls by their place in the root
 * layout, fakes the preview surface's callbacks, and checks the camera shadow, the result intent,
 * toasts, saved settings and fields read by reflection. Each test calls start first, which builds
 * the screen and reports the surface as created, and the camera checks rely on that step. A test
 * that calls start again replaces controller, activity and preview with the new screen. The
 * earlier screen is torn down only where the test does so itself.
 */
package com.albeno.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    // Children of the screen's root, in the order CameraActivity adds them without the QR guide.
    static final int PREVIEW = 0, GUIDE = 1, TITLE = 2, CLOSE = 3, FLIP = 4, FLASH = 5, SOUND = 6, SHUTTER = 7;

    /**
     * Set by start and replaced on each call, so a test that starts twice reads the newer screen
     * through these fields.
     */
    ActivityController<CameraActivity> controller;
    CameraActivity activity;
    /**
     * The SurfaceView at PREVIEW: surface() fires the callbacks on its fake holder, and tap()
     * dispatches its touches to it.
     */
    SurfaceView preview;

    /** Starts the screen from an intent and plays the device's part: the preview's surface is created. */
    void start(Intent extras) {
        // The intent names CameraActivity explicitly, and any given extras are copied onto it so
        // the screen reads them from its own intent.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        if (extras != null) i.putExtras(extras);
        // setup runs create, start, post-create, resume and visible, so the views exist before
        // view() looks them up.
        controller = Robolectric.buildActivity(CameraActivity.class, i).setup();
        activity = controller.get();
        preview = (SurfaceView) view(PREVIEW);
        // The fake holder never creates a surface by itself, so the test fires surfaceCreated; the
        // camera assertions depend on this step.
        surface(true);
    }

    void surface(boolean created) {
        // Each callback the screen registered on the holder is called in turn, and the false case
        // stands for the surface being lost.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            if (created) cb.surfaceCreated(preview.getHolder()); else cb.surfaceDestroyed(preview.getHolder());
        }
        // Idling the main looper runs any work the callbacks posted before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    View view(int index) {
        // Child 0 of the content frame is the screen's root group, and index counts that group's
        // children, so with a QR guide inserted at 2 the later indices move up by one.
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only in the owner's own class, so an inherited field throws
            // here and fails the test as an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /**
     * Reads the screen's live camera field, which is null once the screen has released the camera,
     * as the release test asserts.
     */
    Camera camera() { return (Camera) field(activity, "camera"); }

    void tap(float x, float y, long at) {
        // Down and up at one point, 10 ms apart, with the given uptime as the gesture's start.
        preview.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    void doubleTap() {
        // Two taps 100 ms apart at one point make up the double tap, and idling afterwards lets
        // any delayed handling run before the zoom is read.
        long now = SystemClock.uptimeMillis();
        tap(100, 100, now);
        tap(100, 100, now + 100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shutterSavesJpegAndReturnsPathAndFacing() {
        // With no extras the back lens is used, and the facing extra must report it; the saved
        // file must lie directly in the cache directory.
        start(null);
        view(SHUTTER).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent r = shadowOf(activity).getResultIntent();
        File f = new File(r.getStringExtra("path"));
        assertTrue(f.exists());
        assertEquals(activity.getCacheDir(), f.getParentFile());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, r.getIntExtra("facing", -1));
    }

    @Test
    public void closeFinishesCancelled() {
        start(null);
        // Close must finish with RESULT_CANCELED rather than return a photo.
        view(CLOSE).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void flipSwitchesLensAndIsIgnoredDuringCapture() {
        start(null);
        // Flipping reopens the camera, so the last opened id becomes the front lens. After the
        // shutter has finished the screen, a second flip must leave that id unchanged.
        view(FLIP).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        view(SHUTTER).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, shadowOf(activity).getResultIntent().getIntExtra("facing", -1));
        view(FLIP).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void flashCyclesOffAutoOnOff() {
        start(null);
        View flash = view(FLASH);
        String[] modes = {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF};
        String[] toasts = {"闪光灯：自动", "闪光灯：开", "闪光灯：关"};
        // Each click moves one step through off, auto, on, off. The view's on field is true after
        // the first two clicks (i 0 and 1) and false once the cycle is back at off (i 2).
        for (int i = 0; i < modes.length; i++) {
            flash.performClick();
            assertEquals(modes[i], camera().getParameters().getFlashMode());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(i < 2, field(flash, "on"));
        }
    }

    @Test
    public void shutterSoundToggleIsSavedAndApplied() {
        start(null);
        // One click turns the sound on: it is saved under shutter_sound, applied to the camera,
        // announced by toast and played once.
        view(SOUND).performClick();
        assertTrue(activity.getSharedPreferences("guardian", Activity.MODE_PRIVATE).getBoolean("shutter_sound", false));
        assertTrue(shadowOf(camera()).isShutterSoundEnabled());
        assertEquals("快门音：开", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        view(SOUND).performClick();
        assertFalse(shadowOf(camera()).isShutterSoundEnabled());
        // A new screen reads the saved choice and the camera plays the click on capture.
        view(SOUND).performClick();
        // The first screen is torn down before the second starts, so the new screen can only know
        // the choice from the shared preferences.
        controller.pause().stop().destroy();
        start(null);
        assertTrue(shadowOf(camera()).isShutterSoundEnabled());
        view(SHUTTER).performClick();
        // The play count is not reset between the two screens, so this total covers every play in
        // the test.
        assertEquals(3, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void tapFocusesAtMappedPointAndDrawsRingAtTap() {
        start(null);
        // The tap is at view point (100, 200). The comment below traces how that point maps into
        // preview pixels and then onto the focus grid.
        tap(100, 200, SystemClock.uptimeMillis());
        Camera.Parameters p = camera().getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, p.getFocusMode());
        // Preview 320x240 rotated, view 353x470: x = 200 / 470 * 320 = 136, y = 253 / 353 * 240 = 172;
        // half side 43 gives (93, 129, 179, 215) in preview pixels, scaled onto the -1000..1000 grid.
        assertEquals(new Rect(-419, 75, 118, 791), p.getFocusAreas().get(0).rect);
        // Setting the focus area is not enough; an autofocus request must follow it.
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        // The fitted preview (353 wide) is centred beyond the screen's sides; the ring is drawn where the tap is on screen.
        assertEquals(-16, preview.getLeft());
        View guide = view(GUIDE);
        // fx and fy are the ring's centre in the root's coordinates, so the preview's offset is
        // added to the tap: x = 100 + (-16) = 84.
        assertEquals(100f + preview.getLeft(), (float) field(guide, "fx"), 0.01f);
        assertEquals(200f + preview.getTop(), (float) field(guide, "fy"), 0.01f);
        // Near a corner the square is cut to the grid's edges.
        tap(1, 1, SystemClock.uptimeMillis() + 1000);
        // The tap (1, 1) maps to preview point (0, 239). Its square (-43, 196, 43, 282) is cut to
        // (0, 196, 43, 240), which scales to -1000, 633, -732 and 1000.
        assertEquals(new Rect(-1000, 633, -732, 1000), camera().getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void doubleTapZoomsToHalfMaxAndBack() {
        start(null);
        // The shadow camera starts without zoom support, so the first double tap only shows the
        // unsupported toast.
        doubleTap();
        assertEquals("该摄像头不支持变焦", ShadowToast.getTextOfLatestToast());
        Camera.Parameters p = camera().getParameters();
        // Camera.Parameters reads zoom support and the maximum from these keys, so after this the
        // camera reports zoom up to 60.
        p.set("zoom-supported", "true");
        p.set("max-zoom", "60");
        camera().setParameters(p);
        doubleTap();
        // Half of max 60 is zoom index 30, shown as factor 2 in the guide's zoom field and the
        // toast; the next double tap goes back to index 0 and factor 1.
        assertEquals(30, camera().getParameters().getZoom());
        assertEquals(2, field(view(GUIDE), "zoom"));
        assertEquals("2× 变焦", ShadowToast.getTextOfLatestToast());
        doubleTap();
        assertEquals(0, camera().getParameters().getZoom());
        assertEquals(1, field(view(GUIDE), "zoom"));
    }

    @Test
    public void guidesAndLanguageFollowExtrasAndSetting() {
        start(null);
        // With no extras the face guide at GUIDE is visible and the title is in the default
        // language.
        assertEquals(View.VISIBLE, view(GUIDE).getVisibility());
        assertEquals("拍照", ((TextView) view(TITLE)).getText().toString());
        // The setting is written before the next start so that screen reads it; the test expects
        // English titles even with this mixed-case value.
        RuntimeEnvironment.getApplication().getSharedPreferences("guardian", 0).edit().putString("ui_lang", "EN_us").commit();
        Intent qr = new Intent().putExtra("qr_guide", true);
        // With qr_guide the face guide is hidden and a QrGuideView sits at index 2, which moves
        // the title one place later.
        start(qr);
        assertEquals(View.GONE, view(GUIDE).getVisibility());
        assertEquals("QrGuideView", view(2).getClass().getSimpleName());
        assertEquals("Scan device QR code", ((TextView) view(TITLE + 1)).getText().toString());
        // face_guide false hides the guide without adding the QR view, so the title stays at
        // TITLE.
        start(new Intent().putExtra("face_guide", false));
        assertEquals(View.GONE, view(GUIDE).getVisibility());
        assertEquals("Take photo", ((TextView) view(TITLE)).getText().toString());
    }

    @Test
    public void cameraOpensWithSurfaceIsReleasedOnPauseAndSurfaceLossAndCoversScreen() {
        start(null);
        Camera c = camera();
        // Once the surface exists, the camera must be previewing on the preview's holder with
        // display orientation 90.
        assertTrue(shadowOf(c).isPreviewing());
        assertEquals(90, shadowOf(c).getDisplayOrientation());
        assertEquals(preview.getHolder(), shadowOf(c).getPreviewDisplay());
        int sw = activity.getResources().getDisplayMetrics().widthPixels, sh = activity.getResources().getDisplayMetrics().heightPixels;
        ViewGroup.LayoutParams lp = preview.getLayoutParams();
        // The preview is at least the screen's size in both directions, so it covers the screen
        // and its overflow falls off the sides (left is -16 in the tap test).
        assertTrue(lp.width >= sw && lp.height >= sh);
        // 240:320 portrait preview on a taller screen: full height, width kept in proportion.
        assertEquals(Math.round(sh * 0.75f), lp.width);
        // Pausing must release the camera and clear the field. After resume, the camera is
        // expected back once the surface is reported again.
        controller.pause();
        assertTrue(shadowOf(c).isReleased());
        assertNull(camera());
        controller.resume();
        surface(true);
        Camera reopened = camera();
        assertNotNull(reopened);
        // Losing the surface while the screen is resumed must also release the camera.
        surface(false);
        assertTrue(shadowOf(reopened).isReleased());
        assertNull(camera());
    }
}
