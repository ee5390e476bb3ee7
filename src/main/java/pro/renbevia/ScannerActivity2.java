/*
 * Runs a full-screen camera activity that decodes barcodes with ZBar from preview frames, looking
 * only inside an on-screen scan window, and returns the first decoded text to the caller. onCreate
 * draws the overlay and stores the window in rect, which onPreviewFrame later maps into frame
 * coordinates to crop each image. onResume rebuilds the scanner and opens the camera, and
 * surfaceCreated then binds the preview and starts it. onPause releases the camera and destroys
 * the scanner, so both must be created again before frames flow. On a hit, a posted task plays a
 * sound, sets RESULT_OK with the code and the caller's callback string, and finishes.
 */
package pro.renbevia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.SymbolSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This activity opens the camera and scans barcodes from its preview frames.
 */
public class ScannerActivity2 extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	static Logger log = LoggerFactory.getLogger(ScannerActivity2.class);

	private static final String TAG = ScannerActivity2.class.getSimpleName();

	private static final String EXTRA_ZBAR = "org.example.android.crosswalkdemo.zbaresult";
	private static final String EXTRA_ZBAR_CALLBACK = "org.example.android.crosswalkdemo.callback";
	private static final String SCAN_RESULT = "SCAN_RESULT";
	private static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
	private static final String SCAN_MODES = "SCAN_MODES";
	private static final String ERROR_INFO = "ERROR_INFO";

	private Camera camera;
	private ImageScanner scanner;

	private SurfaceHolder surfaceHolder;
	private MediaPlayer mediaPlayer;

	/**
	 * Once set to true it stays true for this instance, so every frame after the first hit is
	 * ignored while the posted finish is pending.
	 */
	private boolean barcodeScanned = false;
	/**
	 * Keeps a second frame from entering the scan while one is still being decoded.
	 */
	private boolean isScanning = false;
	private SurfaceView preview;
	private ImageView scannerFrame;

	private ImageView boundtingBox;
	private View scanLine;
	/**
	 * Scan window in screen pixels; setFrame draws it and onPreviewFrame crops each frame to it,
	 * so both must use this one rectangle.
	 */
	private RectF rect;
	/**
	 * Read from the launching intent and handed back unchanged in the result intent.
	 */
	private String callback;
	private Activity activity;
	private TranslateAnimation anim;
	private static final int REQUEST_CAMERA_PERMISSION = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		callback = getIntent().getStringExtra(EXTRA_ZBAR_CALLBACK);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scaner2);

		preview = (SurfaceView) findViewById(R.id.camera_preview);

		scannerFrame = (ImageView) findViewById(R.id.scanner_frame);
		boundtingBox = (ImageView) findViewById(R.id.boundting_box);
		scanLine = findViewById(R.id.line);

		setFrame();
		Canvas canvas = new Canvas();
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		preview.draw(canvas);

		surfaceHolder = preview.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Each touch restarts focusing; it returns true, consuming the touch, only while a camera
		// is open.
		preview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return setupFocus();
			}
		});

		mediaPlayer = MediaPlayer.create(this, R.raw.barcode_scanner_sound);
		activity = this;
	}

	private void setFrame() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int height = metrics.heightPixels;
		int width = metrics.widthPixels;

		float density = getResources().getDisplayMetrics().density;

		Canvas canvasFrame = new Canvas();

		// An opaque black mask with a transparent hole cut by the CLEAR paint below, so only the
		// scan window shows the preview.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		canvasFrame.setBitmap(bitmap);
		Paint paintTransparent = new Paint();
		paintTransparent.setColor(Color.TRANSPARENT);
		paintTransparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// With a 1080 by 1920 screen this clears left 216, right 864, top 312, bottom 981.6: a
		// window 0.6 of the width wide and 0.62 of the width tall, centred across and sitting
		// mostly above the middle.
		canvasFrame.drawRect(width / 2f - 0.3f * width,        //left
				height/2f - 0.60f*width, 						//top
				width / 2f + 0.3f * width,   					//right
				height/2f + 0.02f*width,  						//bottom
				paintTransparent);

		Canvas canvas = new Canvas();

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// A second, initially transparent bitmap holds the outline and corner marks and is shown
		// by the bounding box view.
		Bitmap bitmapBounding = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmapBounding);

		paint.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
		paint.setStyle(Paint.Style.STROKE);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		paint.setStrokeWidth(density * 1);

		// Must stay equal to the cleared hole above, or the outline and the crop region would
		// drift away from the visible window.
		rect = new RectF(width / 2f - 0.3f * width,        //left
				height/2f - 0.60f*width, 						//top
				width / 2f + 0.3f * width,   					//right
				height/2f + 0.02f*width);  						//bottom

		float rx = 1 * density;
		float ry = 1 * density;
		canvas.drawRoundRect(rect, rx, ry, paint);


		// The scan line spans the window width and is 10 pixels tall.
		scanLine.setLayoutParams(new FrameLayout.LayoutParams((int)rect.width(), 10));

		// Offsets are taken from the line's own laid-out position; x stays at rect.left while y
		// sweeps from the top to 97% of the height, so with the numbers above from 312 to about
		// 961.5.
		anim = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, rect.left,
				TranslateAnimation.ABSOLUTE, rect.left,
				TranslateAnimation.ABSOLUTE, rect.top,
				TranslateAnimation.ABSOLUTE, (float)(rect.top + rect.height() * 0.97));

		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		// Reverse mode sweeps down and back up for ever, each pass lasting 3000 ms.
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setDuration(3000);

		scanLine.startAnimation(anim);

		// The corner marks below go into the same bitmap object this view already holds.
		boundtingBox.setImageBitmap(bitmapBounding);
		scannerFrame.setImageBitmap(bitmap);

		paint = new Paint(Paint.DITHER_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5 * density);
		paint.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
		paint.setStrokeJoin(Paint.Join.MITER);
		// Insetting by 3 dp keeps the 5 dp stroke, centred on the path, inside the outline; at
		// density 3 the inset is 9 px, half the stroke is 7.5 px and each corner arm is 90 px.
		Path shape = createCornersPath(rect.left + 3 * density,
				rect.top + 3 * density,
				rect.right - 3 * density,
				rect.bottom - 3 * density,
				(int)(30*density));
		canvas.drawPath(shape, paint);
	}

	/**
	 * Builds four separate L-shaped subpaths, one per corner, each moveTo starting a new one so no
	 * line joins the corners; each arm is cornerSize long, and arms overlap if cornerSize exceeds
	 * half a side.
	 */
	private Path createCornersPath(float left, float top, float right, float bottom, int cornerSize) {
		int cornerLength = cornerSize;
		Path path = new Path();

		path.moveTo(left, top + cornerLength);
		path.lineTo(left, top);
		path.lineTo(left + cornerLength, top);

		path.moveTo(right - cornerLength, top);
		path.lineTo(right, top);
		path.lineTo(right, top + cornerLength);

		path.moveTo(left, bottom - cornerLength);
		path.lineTo(left, bottom);
		path.lineTo(left + cornerLength, bottom);

		path.moveTo(right - cornerLength, bottom);
		path.lineTo(right, bottom);
		path.lineTo(right, bottom - cornerLength);

		return path;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Needed on every resume because onPause destroys the previous scanner.
		setupScanner();

		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
			// Open the default i.e. the first rear facing camera.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {
				// The answer arrives in onRequestPermissionsResult; the camera stays closed until
				// then.
				ActivityCompat.requestPermissions(
						this, new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
			} else {
				try {
					// Any RuntimeException from opening, such as the camera being in use, ends the
					// activity with the default canceled result.
					camera = Camera.open();
					// The surface may outlive a pause, and then the holder will not call
					// surfaceCreated again, so the preview is started directly.
					if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
						surfaceCreated(surfaceHolder);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
					finish();
				}
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is cleared before stopping so no frame reaches onPreviewFrame for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		scanner.destroy();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			// Request for camera permission.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// On grant the same intent is started again with FORWARD_RESULT, so the new
				// instance, which opens the camera in its own onResume, answers the original
				// caller.
				Intent intent = getIntent();
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				startActivity(intent);
				finish();
			} else {
				setResult(Activity.RESULT_CANCELED);
				// Permission request was denied.
				finish();
			}
		}
	}

	/**
	 * Reached from the holder or from onResume; it needs camera already opened, and any exception
	 * is only printed.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			Camera.Size size = camera.getParameters().getPreviewSize();

			// Width over height of the frame, e.g. 1920 by 1080 gives about 1.778.
			float ratio = (float)size.width/(float) size.height;

			int width = preview.getWidth();
			int height = preview.getHeight();

			ViewGroup.LayoutParams params = preview.getLayoutParams();
			// The display is turned 90 degrees, so the frame's long side runs down the screen and
			// the view width is set to height divided by ratio, e.g. a 2340 px tall view becomes
			// 1316 px wide.
			camera.setDisplayOrientation(90);
			params.height = height;
			params.width = (int)(height/ratio);
			preview.setLayoutParams(params);
			// setupFocus restarts the preview itself, since autofocus only runs on a started
			// preview.
			setupFocus();
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		;
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			if (!barcodeScanned && !isScanning) {
				isScanning = true;
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();

				// The default NV21 preview buffer begins with a full luminance plane, which is the
				// 8-bit greyscale layout Y800 reads.
				Image barcode = new Image(size.width, size.height, "Y800");
				barcode.setData(data);
				// The preview is shown rotated 90 degrees, so the screen's vertical axis runs along
				// the frame's width and the horizontal axis, reversed, along its height.
				int[] origin = new int[2];
				preview.getLocationInWindow(origin);
				float scaleX = (float) size.width / preview.getHeight();
				float scaleY = (float) size.height / preview.getWidth();
				// Example: frame 1920 by 1080, view 1316 by 2340 at origin 0,0 and the window
				// above give scales about 0.8205 and 0.8207 and a crop of x 256, y 370, width 549,
				// height 531.
				barcode.setCrop((int) ((rect.top - origin[1]) * scaleX),
						(int) ((origin[0] + preview.getWidth() - rect.right) * scaleY),
						(int) (rect.height() * scaleX), (int) (rect.width() * scaleY));
				int result = scanner.scanImage(barcode);

				if (result != 0) {
					barcodeScanned = true;
					final SymbolSet syms = scanner.getResults();
					// When several symbols are decoded, only the first from the iterator is
					// returned.
					final String code = syms.iterator().next().getData();
					// The Handler binds to this thread's looper, so the sound, result and finish
					// run after this callback returns.
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							mediaPlayer.start();
							Intent intent = new Intent();
							intent.putExtra(EXTRA_ZBAR, code);
							intent.putExtra(EXTRA_ZBAR_CALLBACK, callback);
							setResult(RESULT_OK, intent);
							finish();
						}
					});
				}
				isScanning = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawBoundtingBox(int width, int height, Point[] bounding) {
		Canvas canvas = new Canvas();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.TRANSPARENT);
		canvas.setBitmap(bitmap);

		paint.setStyle(Paint.Style.STROKE);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		paint.setStrokeWidth(1);
		paint.setColor(Color.GREEN);

		canvas.drawLine(bounding[0].x, bounding[0].y, bounding[1].x, bounding[1].y, paint);
		canvas.drawLine(bounding[1].x, bounding[1].y, bounding[2].x, bounding[2].y, paint);
		canvas.drawLine(bounding[2].x, bounding[2].y, bounding[3].x, bounding[3].y, paint);
		canvas.drawLine(bounding[3].x, bounding[3].y, bounding[0].x, bounding[0].y, paint);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		height = metrics.heightPixels;
		width = metrics.widthPixels;

		Bitmap newBitmap = resizeBitmap(rotateBitmap(bitmap, 90), height);
		boundtingBox.setImageBitmap(newBitmap);
	}


	private void drawBoundtingBox(int width, int height, Rect bounding) {
		Canvas canvas = new Canvas();
		Paint paint = new Paint();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.TRANSPARENT);
		canvas.setBitmap(bitmap);

		paint.setStyle(Paint.Style.STROKE);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		paint.setStrokeWidth(3);
		paint.setColor(Color.GREEN);
		canvas.drawRect(bounding, paint);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		height = metrics.heightPixels;
		width = metrics.widthPixels;

		Bitmap newBitmap = resizeBitmap(rotateBitmap(bitmap, 90), height);
		boundtingBox.setImageBitmap(newBitmap);
	}


	/**
	 * Scales to the given height and keeps the aspect ratio via getNewWidth, with filtering on.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int iNewHeight) {
		return Bitmap.createScaledBitmap(bitmap, getNewWidth(bitmap.getWidth(), bitmap.getHeight(), iNewHeight),
				iNewHeight, true);
	}

	/**
	 * The matrix form of createBitmap sizes the result to the rotated bounds, so a 90 degree turn
	 * swaps width and height.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, float rotate) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, false);
	}

	/**
	 * Example: 1920 by 1080 scaled to height 2340 gives round(2340 * 1920 / 1080) = 4160; a zero
	 * height gives float infinity, which Math.round turns into Integer.MAX_VALUE.
	 */
	public static int getNewWidth(int width, int height, int iNewHeight) {
		return Math.round((float) iNewHeight * width / height);
	}

	public void setupScanner() {
		scanner = new ImageScanner();
		// Symbol type 0 applies the setting to all symbologies, and a density of 1 scans every
		// pixel column and row.
		scanner.setConfig(0, Config.X_DENSITY, 1);
		scanner.setConfig(0, Config.Y_DENSITY, 1);
	}

	private boolean setupFocus() {
		if (camera != null) {
			camera.cancelAutoFocus();
			Camera.Parameters parameters = camera.getParameters();

			String currentFocusMode = parameters.getFocusMode();

			if (currentFocusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			// Camera.Area uses coordinates from -1000 to 1000 over the sensor view, so this area
			// spans the full width and one half of the height, with weight 750 of a possible 1000.
			int maxNumFocusAreas = parameters.getMaxNumFocusAreas();
			if (maxNumFocusAreas > 0) {
				List<Camera.Area> focusArea = new ArrayList<Camera.Area>(1);
				Rect touchRect = new Rect(-1000, -1000, 1000, 0);
				Camera.Area item = new Camera.Area(touchRect, 750);
				focusArea.add(item);
				parameters.setFocusAreas(focusArea);
			}
			try {
				camera.cancelAutoFocus();
				camera.setParameters(parameters);
				camera.startPreview();
				// After a focus pass in continuous picture mode, the areas are cleared so the
				// driver chooses again, and the preview restarts.
				camera.autoFocus(new Camera.AutoFocusCallback() {
					public void onAutoFocus(boolean success, Camera camera) {
						if (camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
							Camera.Parameters param = camera.getParameters();
							param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
							if (param.getMaxNumFocusAreas() > 0) {
								param.setFocusAreas(null);
							}
							camera.setParameters(param);
							camera.startPreview();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			// True tells the touch listener the event was consumed; false means no camera was
			// open.
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing frees the player, and nulling it keeps a second onDestroy from releasing it
		// twice.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
