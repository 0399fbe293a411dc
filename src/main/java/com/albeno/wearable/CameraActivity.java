/*
 * Runs a full-screen portrait camera screen on the legacy android.hardware.Camera API, takes one
 * JPEG into the cache directory and returns its absolute path and the lens facing as the activity
 * result. The preview SurfaceView's holder callbacks and the onPause/onResume hooks open and
 * release the single camera field. Taps and double taps on the preview pass through a
 * GestureDetector to focusAt and toggleZoom. Flash, facing and the shutter-sound preference live
 * outside the camera and are applied again each time it is reopened. Three inner views draw the
 * overlays: a face guide, a QR frame and the round buttons.
 */
package com.albeno.wearable;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义相机：人脸引导、点触对焦、双击变焦、闪光灯、快门音、前后翻转；
 * 拍照结果保存到缓存目录，并以文件路径返回给调用方。
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * The only open camera; it is null whenever released, and every camera operation checks it
     * first.
     */
    private Camera camera;
    private SurfaceView preview;
    private GuideView guide;
    private CircleButton shutterBtn;
    private CircleButton soundBtn;
    private MediaActionSound sound;
    private GestureDetector gestures;

    /**
     * Set when a capture starts so repeated shutter presses and flipping are ignored; it is
     * cleared if takePicture throws or the camera is released, because a capture that runs ends in
     * finish().
     */
    private boolean taking = false;
    /**
     * Also passed straight to Camera.open as the camera id, so the back and front constants serve
     * as ids.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private String lang = "zh";
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    private boolean zoomed = false;
    /**
     * Mirrors the "shutter_sound" preference for the button; take(), open() and applyShutterSound
     * read the preference again instead of this field.
     */
    private boolean soundOn = false;
    // 扫码引导模式（由 qr_guide extra 开启）
    private boolean qrGuide = false;

    /**
     * Converts density-independent pixels to pixels; at density 3, dp(44) gives 132, and the (int)
     * casts in the layout code truncate any fraction.
     */
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both settings come from the private "guardian" preferences; language defaults to "zh"
        // and shutter sound to off.
        lang = getSharedPreferences("guardian", MODE_PRIVATE).getString("ui_lang", "zh");
        soundOn = getSharedPreferences("guardian", MODE_PRIVATE).getBoolean("shutter_sound", false);
        // Any code starting with "en" in any case, such as "en_US", switches the title and
        // overlays to English; every other value, including null, gives Chinese.
        final boolean en = lang != null && lang.toLowerCase().startsWith("en");
        sound = new MediaActionSound();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Returning true from onDown lets the detector receive the rest of the gesture; tap
        // positions reach focusAt in preview view coordinates.
        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) { focusAt(e.getX(), e.getY()); return true; }
            @Override public boolean onDoubleTap(MotionEvent e) { toggleZoom(); return true; }
        });

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Children are drawn in the order they are added: preview at the bottom, then the
        // overlays, the title and the buttons on top.
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        preview.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) { return gestures.onTouchEvent(e); }
        });
        root.addView(preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // qr_guide defaults to false and face_guide to true, and the face guide is also kept when
        // there is no intent; QR mode hides the face guide even if face_guide is true.
        qrGuide = getIntent() != null && getIntent().getBooleanExtra("qr_guide", false);
        guide = new GuideView(this, en);
        boolean faceGuide = getIntent() == null || getIntent().getBooleanExtra("face_guide", true);
        if (!faceGuide || qrGuide) guide.setVisibility(View.GONE);
        root.addView(guide, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (qrGuide) {
            root.addView(new QrGuideView(this, en), new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        TextView title = new TextView(this);
        title.setText(qrGuide ? (en ? "Scan device QR code" : "扫描设备二维码") : (en ? "Take photo" : "拍照"));
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(18f);
        title.setGravity(Gravity.CENTER);
        title.setShadowLayer(dp(6), 0, dp(2), 0x99000000);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = (int) dp(52);
        root.addView(title, tlp);

        // 左上关闭
        CircleButton close = new CircleButton(this, CircleButton.CLOSE);
        // Finishes without calling setResult, so the caller receives the Activity default,
        // RESULT_CANCELED.
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams((int) dp(44), (int) dp(44));
        clp.gravity = Gravity.TOP | Gravity.LEFT;
        clp.leftMargin = (int) dp(20);
        clp.topMargin = (int) dp(70);
        root.addView(close, clp);

        // 右上翻转
        CircleButton flip = new CircleButton(this, CircleButton.FLIP);
        flip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { flipCamera(); }
        });
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams((int) dp(44), (int) dp(44));
        flp.gravity = Gravity.TOP | Gravity.RIGHT;
        flp.rightMargin = (int) dp(20);
        flp.topMargin = (int) dp(70);
        root.addView(flip, flp);

        // 右上闪光灯（翻转左侧）
        final CircleButton flash = new CircleButton(this, CircleButton.FLASH);
        flash.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cycles off → auto → on → off; any unexpected value also goes back to off. The
                // button shows its lit state for both auto and on.
                if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) flashMode = Camera.Parameters.FLASH_MODE_AUTO;
                else if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) flashMode = Camera.Parameters.FLASH_MODE_ON;
                else flashMode = Camera.Parameters.FLASH_MODE_OFF;
                applyFlash();
                flash.setOn(!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode));
                flash.invalidate();
                toast(flashMode.equals(Camera.Parameters.FLASH_MODE_OFF) ? "闪光灯：关"
                        : flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO) ? "闪光灯：自动" : "闪光灯：开");
            }
        });
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) dp(44), (int) dp(44));
        fl.gravity = Gravity.TOP | Gravity.RIGHT;
        // Flip sits 20dp from the right edge and is 44dp wide, ending at 64dp, so 76dp leaves a
        // 12dp gap between the two buttons.
        fl.rightMargin = (int) dp(76);
        fl.topMargin = (int) dp(70);
        root.addView(flash, fl);

        // 左下快门音开关
        soundBtn = new CircleButton(this, CircleButton.SOUND);
        soundBtn.setOn(soundOn);
        soundBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The new value is saved asynchronously with apply(), pushed into the open camera
                // through applyShutterSound, and a sample click plays only when turning it on.
                soundOn = !soundOn;
                getSharedPreferences("guardian", MODE_PRIVATE).edit().putBoolean("shutter_sound", soundOn).apply();
                soundBtn.setOn(soundOn);
                soundBtn.invalidate();
                applyShutterSound();
                if (soundOn && sound != null) sound.play(MediaActionSound.SHUTTER_CLICK);
                toast(soundOn ? "快门音：开" : "快门音：关");
            }
        });
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams((int) dp(44), (int) dp(44));
        sl.gravity = Gravity.BOTTOM | Gravity.LEFT;
        sl.leftMargin = (int) dp(20);
        sl.bottomMargin = (int) dp(54);
        root.addView(soundBtn, sl);

        // 底部快门
        shutterBtn = new CircleButton(this, CircleButton.SHUTTER);
        shutterBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Shrinks the button to 90% over 70ms and restores it over 90ms; take() runs at
                // once and does not wait for the animation.
                shutterBtn.animate().scaleX(0.90f).scaleY(0.90f).setDuration(70)
                        .withEndAction(new Runnable() { @Override public void run() {
                            shutterBtn.animate().scaleX(1f).scaleY(1f).setDuration(90).start();
                        }}).start();
                take();
            }
        });
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams((int) dp(84), (int) dp(84));
        slp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        slp.bottomMargin = (int) dp(54);
        root.addView(shutterBtn, slp);

        setContentView(root);
    }

    /** 按当前预览尺寸的原始比例放大预览，使其覆盖全屏，不压扁、居中裁切。 */
    private void fitPreview() {
        // Posted from open() so it runs after startPreview; any failure is only logged and leaves
        // the preview at its current size.
        try {
            Camera.Parameters p = camera.getParameters();
            Camera.Size ps = p.getPreviewSize();
            if (ps == null) return;
            int sw = getResources().getDisplayMetrics().widthPixels;
            int sh = getResources().getDisplayMetrics().heightPixels;
            // 旋转后预览宽高交换；按屏幕比例放大到能覆盖全屏（保持比例，居中裁切）
            float pw = ps.height, ph = ps.width, ratio = pw / ph;
            float screenRatio = (float) sh / sw;
            int w, h;
            if (screenRatio > ph / pw) { h = sh; w = Math.round(h * ratio); }   // 屏更窄 → 按高铺满，左右裁
            else { w = sw; h = Math.round(w / ratio); }                       // 屏更宽/相近 → 按宽铺满
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) preview.getLayoutParams();
            // Taking the max keeps each side at least the screen size, so the preview always
            // covers the screen, and CENTER gravity splits any overflow evenly between opposite
            // edges.
            lp.width = Math.max(w, sw);
            lp.height = Math.max(h, sh);
            lp.gravity = Gravity.CENTER;
            preview.setLayoutParams(lp);
            preview.requestLayout();
        } catch (Exception e) { Log.w("guardian", "[camera] fit " + e.getMessage()); }
    }

    private void take() {
        if (camera == null || taking) return;
        taking = true;
        try {
            // Reading the preference here picks up a change made on this screen; this click is
            // played apart from the camera's own shutter sound set by enableShutterSound.
            if (getSharedPreferences("guardian", MODE_PRIVATE).getBoolean("shutter_sound", false)
                    && sound != null) {
                sound.play(MediaActionSound.SHUTTER_CLICK);
            }
            // Only the JPEG callback is supplied. Every path through it ends in finish(), with
            // RESULT_OK and the "path" and "facing" extras only when the file write succeeds; if
            // takePicture itself throws, the flag is cleared and the activity finishes cancelled.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override public void onPictureTaken(byte[] data, Camera c) {
                    try {
                        // The millisecond timestamp names each capture separately inside the app
                        // cache directory.
                        File f = new File(getCacheDir(), "cam_" + System.currentTimeMillis() + ".jpg");
                        FileOutputStream fos = new FileOutputStream(f);
                        try { fos.write(data); } finally { fos.close(); }
                        Intent r = new Intent();
                        r.putExtra("path", f.getAbsolutePath());
                        r.putExtra("facing", facing);
                        setResult(RESULT_OK, r);
                    } catch (Exception e) { Log.e("guardian", "[camera] save " + e.getMessage()); setResult(RESULT_CANCELED); }
                    finish();
                }
            });
        } catch (Exception e) { Log.e("guardian", "[camera] take " + e.getMessage()); taking = false; setResult(RESULT_CANCELED); finish(); }
    }

    private void open(int cameraId) {
        // Releasing first means a flip or a reopen never holds two cameras, and it leaves camera
        // null if Camera.open then throws.
        release();
        // Any failure while opening the camera or starting the preview is logged and finishes the
        // activity.
        try {
            camera = Camera.open(cameraId);
            // 控尺寸：照片取第一个不超过 1600x1200 的尺寸；预览优先 720p，其次任意 16:9，再次取第一个
            try {
                Camera.Parameters p = camera.getParameters();
                Camera.Size pictureSize = null;
                for (Camera.Size s : p.getSupportedPictureSizes()) {
                    // Keeps the first size in the driver's list order that fits within 1600x1200,
                    // which may not be the largest; if none fits, the default picture size is
                    // kept.
                    if (s.width <= 1600 && s.height <= 1200) { pictureSize = s; break; }
                }
                if (pictureSize != null) p.setPictureSize(pictureSize.width, pictureSize.height);
                Camera.Size previewSize = null;
                List<Camera.Size> pl = p.getSupportedPreviewSizes();
                // Chooses exactly 1280x720 first, then the first exact 16:9 size by
                // cross-multiplying (1920x1080: 1920*9 = 17280 = 1080*16), and otherwise the first
                // listed size.
                for (Camera.Size s : pl) { if (s.width == 1280 && s.height == 720) { previewSize = s; break; } }
                if (previewSize == null) { for (Camera.Size s : pl) { if (s.width * 9 == s.height * 16) { previewSize = s; break; } } }
                if (previewSize == null) previewSize = pl.get(0);
                p.setPreviewSize(previewSize.width, previewSize.height);
                // JPEG quality is on a 1–100 scale, so 92 keeps most detail at a moderate file
                // size.
                p.setJpegQuality(92);
                // A lens without the chosen flash mode, such as a front camera, keeps its own.
                if (p.getSupportedFlashModes() != null && p.getSupportedFlashModes().contains(flashMode)) p.setFlashMode(flashMode);
                // 对焦模式：优先「连续自动对焦」，不支持时用「自动对焦」
                try {
                    List<String> fm = p.getSupportedFocusModes();
                    // Continuous-picture focus is preferred; if neither mode is listed, the camera
                    // keeps its current focus mode.
                    if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    } else if (fm != null && fm.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                } catch (Exception ignore) {}
                // All parameter changes are applied in one call; if anything in this block throws,
                // it is only logged and the camera still opens with its defaults.
                camera.setParameters(p);
            } catch (Exception e) { Log.w("guardian", "[camera] params " + e.getMessage()); }
            try { camera.enableShutterSound(getSharedPreferences("guardian", MODE_PRIVATE).getBoolean("shutter_sound", false)); }
            catch (Exception e) { Log.w("guardian", "[camera] shutterSound " + e.getMessage()); }
            // The fixed 90° rotation gives a portrait preview, and both fitPreview and focusAt
            // assume it when swapping width and height.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
            // 按预览原始比例铺满全屏（不压扁），多余部分居中裁切
            preview.post(new Runnable() { @Override public void run() { fitPreview(); } });
        } catch (Exception e) { Log.e("guardian", "[camera] open " + e.getMessage()); finish(); }
    }

    /**
     * surfaceCreated opens the camera; surfaceDestroyed and onPause release it; onResume reopens
     * it only when the surface still exists and the camera is null, so the two open paths do not
     * overlap.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) { open(facing); }
    @Override public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) { release(); }
    @Override protected void onPause() { super.onPause(); release(); }
    @Override protected void onResume() {
        super.onResume();
        // 返回前台后 camera 仍为空就重开预览
        if (preview != null && preview.getHolder().getSurface() != null
                && preview.getHolder().getSurface().isValid() && camera == null) open(facing);
    }

    private void applyShutterSound() {
        if (camera == null) return;
        try { camera.enableShutterSound(getSharedPreferences("guardian", MODE_PRIVATE).getBoolean("shutter_sound", false)); }
        catch (Exception e) { Log.w("guardian", "[camera] shutterSound " + e.getMessage()); }
    }

    /**
     * Errors are ignored, but flashMode keeps the choice, so the next open() applies it again.
     */
    private void applyFlash() {
        if (camera == null) return;
        try { Camera.Parameters p = camera.getParameters(); p.setFlashMode(flashMode); camera.setParameters(p); }
        catch (Exception ignore) {}
    }

    private void toggleZoom() {
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            if (!p.isZoomSupported()) { toast("该摄像头不支持变焦"); return; }
            int max = p.getMaxZoom();
            zoomed = !zoomed;
            // Zoom is a step index, not a factor: maxZoom 60 gives step 30, maxZoom 1 gives 1, and
            // turning zoom off sets 0; the guide label shows 2× whatever step is used.
            p.setZoom(zoomed ? Math.min(max, Math.max(1, max / 2)) : 0);
            camera.setParameters(p);
            if (guide != null) guide.setZoom(zoomed ? 2 : 1);
            toast(zoomed ? "2× 变焦" : "1× 变焦");
        } catch (Exception e) { Log.w("guardian", "[camera] zoom " + e.getMessage()); }
    }

    private void focusAt(final float x, final float y) {
        if (camera == null) return;
        try {
            Camera.Parameters p = camera.getParameters();
            Camera.Size ps = p.getPreviewSize();
            if (ps == null) return;
            // 屏幕坐标 → 竖屏预览坐标（90°旋转）
            float px = (y / preview.getHeight()) * ps.width;
            float py = ((preview.getWidth() - x) / preview.getWidth()) * ps.height;
            // Half the side of the square area is 18% of the shorter preview side; for 720 that is
            // 129 after truncation, giving a 258-pixel square around the mapped point. Camera areas
            // take the -1000..1000 grid over the preview, so the square is scaled onto it and cut
            // to its edges.
            int t = (int) (Math.min(ps.width, ps.height) * 0.18);
            Rect r = new Rect((int) px - t, (int) py - t, (int) px + t, (int) py + t);
            r.set(r.left * 2000 / ps.width - 1000, r.top * 2000 / ps.height - 1000,
                    r.right * 2000 / ps.width - 1000, r.bottom * 2000 / ps.height - 1000);
            r.intersect(-1000, -1000, 1000, 1000);
            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            // Area weights run from 1 to 1000; there is only one area here, so the weight has
            // nothing to be compared with.
            areas.add(new Camera.Area(r, 800));
            // Focus areas and AUTO mode are set only when the camera accepts focus areas, but
            // autoFocus is still called in every case.
            if (p.getMaxNumFocusAreas() > 0) {
                p.setFocusAreas(areas);
                List<String> m = p.getSupportedFocusModes();
                if (m != null && m.contains(Camera.Parameters.FOCUS_MODE_AUTO)) p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(p);
            }
            // The ring is drawn in the guide's coordinates, which cover the root, so the preview's
            // left and top offset is added; after fitPreview enlarges and centres the preview, that
            // offset can be negative.
            if (guide != null) guide.showFocus(x + preview.getLeft(), y + preview.getTop());
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override public void onAutoFocus(boolean success, Camera c) {
                    // 对焦完成后切回「连续自动对焦」，继续跟焦
                    try { Camera.Parameters pp = c.getParameters();
                        List<String> m = pp.getSupportedFocusModes();
                        if (m != null && m.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) pp.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        c.setParameters(pp);
                    } catch (Exception ignore) {}
                }
            });
        } catch (Exception e) { Log.w("guardian", "[camera] focus " + e.getMessage()); }
    }

    private void flipCamera() {
        // Switching lenses during a capture is ignored so the camera taking the picture is not
        // released underneath it.
        if (taking) return;
        facing = (facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        open(facing);
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * The sound player is released here only, since it is made once in onCreate and used for the
     * whole lifetime of the screen.
     */
    @Override protected void onDestroy() { if (sound != null) sound.release(); super.onDestroy(); }

    private void release() {
        // Each call has its own try, so a failing stopPreview still lets release run, and camera
        // is always set to null so later checks treat it as closed. A capture still running on it
        // never calls back, so taking is cleared too.
        if (camera != null) { try { camera.stopPreview(); } catch (Exception e) {} try { camera.release(); } catch (Exception e) {} camera = null; }
        taking = false;
    }

    /** 扫码引导层：压暗取景框外区域并画四角标记与提示文字，不画脸框/变焦状态。 */
    private class QrGuideView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean en;
        QrGuideView(Context c, boolean en) { super(c); this.en = en; }

        @Override protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            // The square frame side is the smaller of 72% of the width and 46% of the height; at
            // 1080x2340 that is 777.6, with left 151.2, top 631.8 and bottom 1409.4.
            float frame = Math.min(w * 0.72f, h * 0.46f);
            float left = (w - frame) / 2f, top = h * 0.27f;
            float right = left + frame, bottom = top + frame;
            // The four dimming rectangles cover the space above, below, left and right of the
            // frame without overlapping, so the dimming stays even and the frame stays clear.
            paint.setStyle(Paint.Style.FILL); paint.setColor(0x99000000);
            cv.drawRect(0, 0, w, top, paint);
            cv.drawRect(0, bottom, w, h, paint);
            cv.drawRect(0, top, left, bottom, paint);
            cv.drawRect(right, top, w, bottom, paint);

            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3)); paint.setColor(0xFFE7D3AE);
            // Each corner mark is two 25dp strokes running inward from a frame corner along its
            // two edges.
            float mark = dp(25);
            cv.drawLine(left, top, left + mark, top, paint); cv.drawLine(left, top, left, top + mark, paint);
            cv.drawLine(right, top, right - mark, top, paint); cv.drawLine(right, top, right, top + mark, paint);
            cv.drawLine(left, bottom, left + mark, bottom, paint); cv.drawLine(left, bottom, left, bottom - mark, paint);
            cv.drawLine(right, bottom, right - mark, bottom, paint); cv.drawLine(right, bottom, right, bottom - mark, paint);

            paint.setStyle(Paint.Style.FILL); paint.setColor(0xE6FFFFFF); paint.setTextSize(dp(15)); paint.setTextAlign(Paint.Align.CENTER);
            cv.drawText(en ? "Place the QR code inside the frame" : "将二维码放入框内", w / 2f, bottom + dp(36), paint);
            paint.setColor(0xAAFFFFFF); paint.setTextSize(dp(12));
            cv.drawText(en ? "Tap the shutter to scan" : "对准后轻触快门识别", w / 2f, bottom + dp(60), paint);
        }
    }

    /** 取景框引导层：脸部线框 + 对焦圈 + 变焦状态 + 顶部/底部渐变。 */
    private class GuideView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean en;
        /**
         * A position of -1 means no tap yet, so no focus ring is drawn before the first tap.
         */
        private float fx = -1, fy = -1;
        private float focusAlpha = 0f;
        private int zoom = 1;
        GuideView(Context c, boolean en) { super(c); this.en = en; }

        void setZoom(int z) { zoom = z; invalidate(); }

        void showFocus(float x, float y) {
            fx = x; fy = y; focusAlpha = 1f; invalidate();
            // focusAlpha fades from 1 to 0 over 900ms with a redraw on each frame; a new tap moves
            // the ring and starts another animator alongside any still running.
            ValueAnimator a = ValueAnimator.ofFloat(1f, 0f);
            a.setDuration(900);
            a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator an) {
                    focusAlpha = (Float) an.getAnimatedValue(); invalidate();
                }
            });
            a.start();
        }

        @Override protected void onDraw(Canvas cv) {
            int w = getWidth(), h = getHeight();
            // 顶部 / 底部渐变
            paint.setShader(new LinearGradient(0, 0, 0, h * 0.28f, 0xB3000000, 0x00000000, Shader.TileMode.CLAMP));
            cv.drawRect(0, 0, w, h * 0.28f, paint);
            paint.setShader(new LinearGradient(0, h * 0.62f, 0, h, 0x00000000, 0xB3000000, Shader.TileMode.CLAMP));
            cv.drawRect(0, h * 0.62f, w, h, paint);
            paint.setShader(null);

            // 虚线人脸框
            float cx = w / 2f, cy = h * 0.44f, rx = w * 0.33f, ry = rx * 1.26f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2));
            paint.setColor(0xCCFFFFFF);
            paint.setPathEffect(new DashPathEffect(new float[]{dp(7), dp(6)}, 0));
            cv.drawOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), paint);
            paint.setPathEffect(null);

            // 文案
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xE6FFFFFF);
            paint.setTextSize(dp(15));
            paint.setTextAlign(Paint.Align.CENTER);
            cv.drawText(en ? "Center your face" : "将面部放入圈内", cx, cy + ry + dp(34), paint);
            paint.setColor(0x99FFFFFF);
            paint.setTextSize(dp(12));
            cv.drawText(en ? "Tap the shutter to capture" : "轻触快门拍摄", cx, h - dp(160), paint);

            // 变焦状态
            if (zoom > 1) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xCC000000);
                cv.drawRoundRect(new RectF(cx - dp(26), dp(126), cx + dp(26), dp(154)), dp(14), dp(14), paint);
                paint.setColor(0xFFFFFFFF);
                paint.setTextSize(dp(13));
                paint.setTextAlign(Paint.Align.CENTER);
                cv.drawText(zoom + "×", cx, dp(146), paint);
            }

            // 对焦圈（随动画淡出）
            if (focusAlpha > 0 && fx >= 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                paint.setColor(0xFFFFFFFF);
                // setAlpha after setColor scales white to at most 230 out of 255, dropping to zero
                // as focusAlpha fades.
                paint.setAlpha((int) (230 * focusAlpha));
                cv.drawCircle(fx, fy, dp(38), paint);
                paint.setStyle(Paint.Style.FILL);
            }
        }
    }

    /** 自绘圆形按钮：关闭 / 翻转 / 快门 / 闪光灯 / 快门音。 */
    private class CircleButton extends View {
        /**
         * Type codes select the icon drawn in onDraw; any value that is not SHUTTER, FLASH, SOUND
         * or CLOSE draws the flip arrow.
         */
        static final int CLOSE = 1, FLIP = 2, SHUTTER = 3, FLASH = 4, SOUND = 5;
        private final int type;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean on = false;

        CircleButton(Context c, int type) { super(c); this.type = type; setClickable(true); }
        /**
         * Does not redraw the button; the click handlers call invalidate() after it.
         */
        void setOn(boolean o) { on = o; }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            // The radius is half the smaller side, so a 44dp button has a 22dp radius and the 84dp
            // shutter 42dp.
            float cx = w / 2f, cy = h / 2f, r = Math.min(cx, cy);
            if (type == SHUTTER) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(4));
                paint.setColor(0xFFFFFFFF);
                // The shutter is a white ring inset by the 4dp stroke with a solid disc 14dp in
                // from the edge, leaving a visible gap between them.
                cv.drawCircle(cx, cy, r - dp(4), paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFFFFF);
                cv.drawCircle(cx, cy, r - dp(14), paint);
                return;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x66000000);
            cv.drawCircle(cx, cy, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2.2f));
            paint.setColor(0xFFFFFFFF);
            if (type == FLASH) {
                // 闪电形状
                Path z = new Path();
                z.moveTo(cx + dp(2),       cy - r * 0.46f);
                z.lineTo(cx - r * 0.18f,   cy + dp(1));
                z.lineTo(cx + dp(2),       cy + dp(1));
                z.lineTo(cx - dp(2),       cy + r * 0.46f);
                z.lineTo(cx + r * 0.20f,   cy - dp(2));
                z.lineTo(cx - dp(1),       cy - dp(2));
                z.close();
                // 填充绘制，开启时为黄色
                paint.setStyle(Paint.Style.FILL);
                // When on, the bolt is filled amber instead of white.
                paint.setColor(on ? 0xFFFFC24B : 0xFFFFFFFF);
                cv.drawPath(z, paint);
            } else if (type == SOUND) {
                // 喇叭
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(on ? 0xFFFFFFFF : 0x88FFFFFF);
                Path sp = new Path();
                sp.moveTo(cx - r * 0.36f, cy - r * 0.15f);
                sp.lineTo(cx - r * 0.14f, cy - r * 0.15f);
                sp.lineTo(cx + r * 0.16f, cy - r * 0.40f);
                sp.lineTo(cx + r * 0.16f, cy + r * 0.40f);
                sp.lineTo(cx - r * 0.14f, cy + r * 0.15f);
                sp.lineTo(cx - r * 0.36f, cy + r * 0.15f);
                sp.close();
                cv.drawPath(sp, paint);
                // 声波 / 禁止符
                paint.setStyle(Paint.Style.STROKE);
                // When on, one arc stands for sound waves; when off, a wide dark line is drawn
                // first and a thin white line over the same path, so the slash shows against both
                // the icon and the background.
                if (on) {
                    paint.setStrokeWidth(dp(2));
                    paint.setColor(0xCCFFFFFF);
                    cv.drawArc(new RectF(cx + r * 0.18f, cy - r * 0.32f, cx + r * 0.62f, cy + r * 0.32f), -50, 100, false, paint);
                } else {
                    paint.setStrokeWidth(dp(5));
                    paint.setColor(0x99000000);
                    cv.drawLine(cx + r * 0.34f, cy - r * 0.50f, cx - r * 0.44f, cy + r * 0.50f, paint);
                    paint.setStrokeWidth(dp(2));
                    paint.setColor(0xEEFFFFFF);
                    cv.drawLine(cx + r * 0.34f, cy - r * 0.50f, cx - r * 0.44f, cy + r * 0.50f, paint);
                }
            } else {
                if (type == CLOSE) {
                    float s = r * 0.42f;
                    cv.drawLine(cx - s, cy - s, cx + s, cy + s, paint);
                    cv.drawLine(cx + s, cy - s, cx - s, cy + s, paint);
                } else {
                    // 翻转：弧箭 + 三角
                    cv.drawArc(new RectF(cx - r * 0.46f, cy - r * 0.46f, cx + r * 0.46f, cy + r * 0.46f), 40, 260, false, paint);
                    Path head = new Path();
                    head.moveTo(cx + r * 0.30f, cy - r * 0.38f - dp(6));
                    head.lineTo(cx + r * 0.30f + dp(7), cy - r * 0.38f + dp(5));
                    head.lineTo(cx + r * 0.30f - dp(7), cy - r * 0.38f + dp(5));
                    head.close();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xFFFFFFFF);
                    cv.drawPath(head, paint);
                }
            }
        }
    }
}
