/*
 * Host action ["@camera"]: the device has a camera (FEATURE_CAMERA_ANY) and the person lets the app
 * use it. ["@camera", "code"]: the person holds a QR code with that text in the scan window of the
 * scanner MainActivity opened (ScannerActivity2): the scanner starts, its preview surface appears,
 * the camera delivers one NV21 preview frame showing the code, and the scanner's result goes back to
 * MainActivity as Android hands it on.
 */
package page;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.gson.JsonArray;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import pro.renbevia.R;
import pro.renbevia.ScannerActivity2;

public class Camera {

    public static void run(Page page, JsonArray args) throws Exception {
        Application app = (Application) page.activity.getApplicationContext();
        if (args.size() == 0) {
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            return;
        }
        ShadowActivity.IntentForResult opened;
        do {
            opened = shadowOf(page.activity).getNextStartedActivityForResult();
        } while (opened != null && !ScannerActivity2.class.getName().equals(opened.intent.getComponent().getClassName()));
        if (opened == null) {
            throw new IllegalStateException("no scanner was opened");
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0)); // its beep plays
        ActivityController<ScannerActivity2> controller = Robolectric.buildActivity(ScannerActivity2.class, opened.intent).setup();
        Activity scanner = controller.get();
        SurfaceView preview = scanner.findViewById(R.id.camera_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        android.hardware.Camera camera = ReflectionHelpers.getField(scanner, "camera");
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        // The preview is shown turned by 90 degrees: the screen's vertical axis runs along the frame's
        // width and its horizontal axis, reversed, along the frame's height.
        RectF window = ReflectionHelpers.getField(scanner, "rect");
        int[] origin = new int[2];
        preview.getLocationInWindow(origin);
        float scale = (float) size.width / preview.getHeight();
        shadowOf(camera).invokePreviewCallback(frame(args.get(0).getAsString(), size.width, size.height,
                (int) ((window.centerY() - origin[1]) * scale),
                (int) ((origin[0] + preview.getWidth() - window.centerX()) * size.height / preview.getWidth()),
                (int) (Math.min(window.width(), window.height()) * 0.8 * scale)));
        page.idle();
        if (scanner.isFinishing()) {
            controller.pause().stop().destroy();
        }
        Result.deliver(page, opened.requestCode, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** An NV21 frame, white, with a QR code of side `side` centred at (x, y). */
    static byte[] frame(String code, int width, int height, int x, int y, int side) throws Exception {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 235);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
        for (int i = 0; i < side; i++) {
            for (int j = 0; j < side; j++) {
                int fx = x - side / 2 + i, fy = y - side / 2 + j;
                if (qr.get(i, j) && fx >= 0 && fx < width && fy >= 0 && fy < height) {
                    nv21[fy * width + fx] = 16;
                }
            }
        }
        return nv21;
    }
}
