/*
 * Shows the cut-out image from AppConstants.cutBitmap over a chosen background. The user can drag,
 * pinch-zoom and rotate it, change its contrast, brightness and opacity with seek bars, or apply
 * named color and tint effects through EffectApplier. onCreate runs init, which binds the views,
 * loads both images and wires the seek bars, and then resizeMainView sizes the editing area. The
 * field bitmap is the source that every effect and the undo read, while the touch handler keeps
 * its matrix state across events. Tapping done renders the editing area into
 * AppConstants.editedBitmap and then starts FinalSaveActivity.
 */
package sollelin.cut.paste.photo.editor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import stand.image.lib.imagetasklib.effects.EffectApplier;
import stand.image.lib.imagetasklib.bitmaputils.BitmapCache;
import stand.image.lib.imagetasklib.bitmaputils.ToastUtils;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.textaddmodule.FinalSaveActivity;
import sollelin.cut.paste.photo.editor.utils.AppConstants;

public class EffectActivity extends Activity implements View.OnClickListener,
        View.OnTouchListener {
    /**
     * The editing area that holds the background and the cut image. captureView renders this whole
     * layout, so its background, filter, alpha and image matrix all end up in the saved bitmap.
     */
    RelativeLayout mainView;
    EffectApplier effectApplier;

    ImageView backImage;
    ImageView doneImage;
    ImageView bgImage;
    ImageView mainImage;

    LinearLayout effectLayout;
    LinearLayout contrastLayout;
    LinearLayout brightnessLayout;
    LinearLayout opacityLayout;
    LinearLayout contrastSeekLayout;
    LinearLayout brightnessSeekLayout;
    LinearLayout opacitySeekLayout;

    LinearLayout colorEffectLayout;
    LinearLayout tintEffectLayout;

    SeekBar contrastSeekBar;
    SeekBar brightnessSeekBar;
    SeekBar opacitySeekBar;

    /**
     * Set only from AppConstants.cutBitmap in init and null when no cut image exists. The seek-bar
     * listeners, undo and applyEffect check it before acting on mainImage.
     */
    Bitmap bitmap;

    /**
     * Holds the image matrix as it was when a gesture started. Each move rebuilds currentMatrix
     * from it, so the translation, scale and rotation are measured from the gesture start instead
     * of building up event by event.
     */
    private Matrix savedMatrix = new Matrix();
    private Matrix currentMatrix = new Matrix();
    private PointF startPoint = new PointF();
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;
    private int touchMode = MODE_NONE;
    /**
     * The finger spacing when the second finger went down, used as the denominator of the zoom
     * scale.
     */
    private float oldDistance = 1f;
    private PointF midPoint = new PointF();
    /**
     * Filled when a second finger goes down. ACTION_MOVE only tests it for null before rotating,
     * so rotation is active from the first two-finger touch onward.
     */
    private float[] pointerCoords = null;
    /**
     * The angle in degrees of the line between the two fingers when the second one went down.
     */
    private float oldRotation = 0f;
    Intent intent;

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect);
        // init must run first because resizeMainView sets layout params on mainView, which init
        // binds.
        init();
        resizeMainView();
    }

    private void resizeMainView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            // The area fills the screen width and is 1/1.6 of the screen height, so a 1080x1920
            // display gives 1080x1200, centred in the parent.
            int newHeight = (int) (height / 1.6);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // These explicit sizes replace the MATCH_PARENT and WRAP_CONTENT values passed to the
            // constructor.
            params.width = width;
            params.height = newHeight;
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mainView.setLayoutParams(params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        backImage = (ImageView) findViewById(R.id.imgBack);
        doneImage = (ImageView) findViewById(R.id.imgDone);

        bgImage = (ImageView) findViewById(R.id.imgBG);
        mainImage = (ImageView) findViewById(R.id.imgMain);

        mainView = (RelativeLayout) findViewById(R.id.rlMainView);

        effectLayout = (LinearLayout) findViewById(R.id.llEffect);
        contrastLayout = (LinearLayout) findViewById(R.id.llContrast);
        brightnessLayout = (LinearLayout) findViewById(R.id.llBrightness);
        opacityLayout = (LinearLayout) findViewById(R.id.llOpacity);

        contrastSeekLayout = (LinearLayout) findViewById(R.id.llSeekContrast);
        brightnessSeekLayout = (LinearLayout) findViewById(R.id.llSeekBrightness);
        opacitySeekLayout = (LinearLayout) findViewById(R.id.llSeekOpacity);

        contrastSeekBar = (SeekBar) findViewById(R.id.sbContrast);
        brightnessSeekBar = (SeekBar) findViewById(R.id.sbBrightness);
        opacitySeekBar = (SeekBar) findViewById(R.id.sbOpacity);

        backImage.setOnClickListener(this);
        doneImage.setOnClickListener(this);

        effectLayout.setOnClickListener(this);
        contrastLayout.setOnClickListener(this);
        brightnessLayout.setOnClickListener(this);
        opacityLayout.setOnClickListener(this);

        contrastSeekLayout.setOnClickListener(this);
        brightnessSeekLayout.setOnClickListener(this);
        opacitySeekLayout.setOnClickListener(this);

        colorEffectLayout = (LinearLayout) findViewById(R.id.layColorEffect);
        tintEffectLayout = (LinearLayout) findViewById(R.id.layColorEffectTint);
        // The ad loads only when the resource flag is true. Any failure is printed and ignored, so
        // the editor still works without the ad.
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                adView = (AdView) findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        intent = getIntent();
        // SELECT_TYPE 1 takes the background from BitmapCache, 2 takes the backgroundImages entry
        // at IMAGE_POS (default 0), and any other value keeps the layout's own background.
        int select = intent.getIntExtra("SELECT_TYPE", 0);
        if (select == 1) {
            Bitmap b = new BitmapCache().loadBitmap(this);
            bgImage.setImageBitmap(b);
        } else if (select == 2) {
            int imgPosition = intent.getIntExtra("IMAGE_POS", 0);
            bgImage.setImageResource(AppConstants.backgroundImages[imgPosition]);
        }
        try {
            if (AppConstants.cutBitmap != null) {
                bitmap = AppConstants.cutBitmap;
                mainImage.setImageBitmap(bitmap);
                // The touch listener is attached only when there is an image, so onTouch always
                // acts on an ImageView that shows one.
                mainImage.setOnTouchListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        effectApplier = new EffectApplier(this);

        // Contrast ranges 0 to 10 and acts as a channel multiplier, brightness ranges 0 to 200 and
        // is added to each channel, and opacity ranges 0 to 255 and is subtracted from 255.
        contrastSeekBar.setMax(10);
        brightnessSeekBar.setMax(200);
        opacitySeekBar.setMax(255);

        // All three start at 0, so the image first appears unfiltered and fully opaque.
        contrastSeekBar.setProgress(0);
        brightnessSeekBar.setProgress(0);
        opacitySeekBar.setProgress(0);
        contrastSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (bitmap != null) {
                            // Progress 0 builds no filter, so whatever filter was set before stays
                            // on the image.
                            if (progress != 0) {
                                mainImage.setColorFilter(createColorFilter(
                                        progress, brightnessSeekBar.getProgress()));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        brightnessSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (bitmap != null) {
                            // getContrastValue turns a contrast of 0 into 1, so moving brightness
                            // alone only adds an offset: brightness 40 raises every colour channel
                            // by 40.
                            mainImage.setColorFilter(createColorFilter(
                                    getContrastValue(), progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
        opacitySeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (bitmap != null) {
                            // Progress 0 gives alpha 255, which is opaque. Progress 255 gives
                            // alpha 0, which is invisible, and progress 100 gives 155.
                            mainImage.setAlpha(255 - progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

    }

    /**
     * Maps contrast progress 0 to 1 and returns any other progress as is, so 0 becomes 1 and 5
     * stays 5. Without this a brightness change made before contrast was touched would multiply
     * every channel by 0 and leave only the offset.
     */
    private int getContrastValue() {
        int contrastProgress = contrastSeekBar.getProgress();
        int contrastValueToset = 1;
        if (contrastProgress != 0) {
            contrastValueToset = contrastSeekBar.getProgress();
        }
        return contrastValueToset;
    }

    @Override
    public void onClick(View v) {
        // Opening one seek panel hides the other panels, so at most one of them shows at a time.
        // Tapping the button of the panel that is already open closes it.
        switch (v.getId()) {
            case R.id.llEffect:
                // If either the colour panel or its tint sub-panel is open, both close. Otherwise
                // the colour panel opens and every other panel closes.
                if (colorEffectLayout.getVisibility() == View.VISIBLE
                        || tintEffectLayout.getVisibility() == View.VISIBLE) {
                    colorEffectLayout.setVisibility(View.GONE);
                    tintEffectLayout.setVisibility(View.GONE);
                } else {
                    colorEffectLayout.setVisibility(View.VISIBLE);
                    tintEffectLayout.setVisibility(View.GONE);
                    contrastSeekLayout.setVisibility(View.GONE);
                    brightnessSeekLayout.setVisibility(View.GONE);
                    opacitySeekLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.llContrast:
                if (contrastSeekLayout.getVisibility() == View.VISIBLE) {
                    contrastSeekLayout.setVisibility(View.GONE);
                } else {
                    contrastSeekLayout.setVisibility(View.VISIBLE);
                    brightnessSeekLayout.setVisibility(View.GONE);
                    opacitySeekLayout.setVisibility(View.GONE);
                    colorEffectLayout.setVisibility(View.GONE);
                    tintEffectLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.llBrightness:
                if (brightnessSeekLayout.getVisibility() == View.VISIBLE) {
                    brightnessSeekLayout.setVisibility(View.GONE);
                } else {
                    contrastSeekLayout.setVisibility(View.GONE);
                    brightnessSeekLayout.setVisibility(View.VISIBLE);
                    opacitySeekLayout.setVisibility(View.GONE);
                    colorEffectLayout.setVisibility(View.GONE);
                    tintEffectLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.llOpacity:
                if (opacitySeekLayout.getVisibility() == View.VISIBLE) {
                    opacitySeekLayout.setVisibility(View.GONE);
                } else {
                    contrastSeekLayout.setVisibility(View.GONE);
                    brightnessSeekLayout.setVisibility(View.GONE);
                    opacitySeekLayout.setVisibility(View.VISIBLE);
                    colorEffectLayout.setVisibility(View.GONE);
                    tintEffectLayout.setVisibility(View.GONE);
                }
                break;

            case R.id.imgBack:
                finish();
                break;
            case R.id.imgDone:
                // captureView may return null, and that value is stored in
                // AppConstants.editedBitmap as it is.
                AppConstants.editedBitmap = captureView();
                // This local variable hides the intent field, which still holds the intent that
                // started this screen.
                Intent intent = new Intent(getApplicationContext(),
                        FinalSaveActivity.class);
                startActivity(intent);
                break;
        }
    }

    private Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Creates an ARGB_8888 bitmap the current size of mainView and draws the whole view tree into
     * it. A zero width or height makes createBitmap throw; the exception is caught and null is
     * returned.
     */
    private Bitmap captureView() {
        Bitmap screenshot = null;
        try {
            screenshot = Bitmap.createBitmap(mainView.getWidth(),
                    mainView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(screenshot);
            mainView.draw(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenshot;
    }

    /**
     * Matches the clicked view's id to an effect name string that applyEffect passes to
     * EffectApplier. The tint button and the tint back button only switch between the colour and
     * tint panels.
     */
    public void applyEffectClick(View view) {
        switch (view.getId()) {
            // Puts the bitmap field back on mainImage. The colour filter and alpha from the seek
            // bars are separate ImageView settings, so this does not reset them.
            case R.id.llEffectUndo: {
                if (bitmap != null) {
                    mainImage.setImageBitmap(bitmap);
                }
                break;
            }
            case R.id.btnSaturationEffect: {
                applyEffect(getBitmap(), "SaturationEffect");
                break;
            }
            case R.id.btnCDepthEffect: {
                applyEffect(getBitmap(), "CDepthEffect");
                break;
            }
            case R.id.btnBrightnessEffect: {
                applyEffect(getBitmap(), "BrightnessEffect");
                break;
            }
            case R.id.btnContrastEffect: {
                applyEffect(getBitmap(), "ContrastEffect");
                break;
            }
            case R.id.btnNoiseEffect: {
                applyEffect(getBitmap(), "NoiseEffect");
                break;
            }
            case R.id.btnGreenEffect: {
                applyEffect(getBitmap(), "GreenEffect");
                break;
            }
            case R.id.btnGammaEffect: {
                applyEffect(getBitmap(), "GammaEffect");
                break;
            }
            case R.id.btnGrayEffect: {
                applyEffect(getBitmap(), "GrayEffect");
                break;
            }
            case R.id.btnSepiaEffect: {
                applyEffect(getBitmap(), "SepiaEffect");
                break;
            }
            case R.id.btnSepiaRedEffect: {
                applyEffect(getBitmap(), "SepiaRedEffect");
                break;
            }
            case R.id.btnSepiaBlueEffect: {
                applyEffect(getBitmap(), "SepiaBlueEffect");
                break;
            }
            case R.id.btnSepiaGreenEffect: {
                applyEffect(getBitmap(), "SepiaGreenEffect");
                break;
            }
            case R.id.btnTintEffect: {
                colorEffectLayout.setVisibility(View.GONE);
                tintEffectLayout.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.btnHueEffect: {
                applyEffect(getBitmap(), "HueEffect");
                break;
            }
            case R.id.btnBoostEffect: {
                applyEffect(getBitmap(), "BoostEffect");
                break;
            }

            case R.id.llTintBack: {
                tintEffectLayout.setVisibility(View.GONE);
                colorEffectLayout.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * A null source shows an image-not-found toast. Any exception from the applier is printed and
     * shows a not-applied toast, so a failing effect does not end the activity.
     */
    private void applyEffect(Bitmap b, String effectName) {
        try {
            if (b != null) {
                effectApplier.applyEffect(effectName,
                        b, mainImage);
            } else {
                ToastUtils.showToast(
                        getApplicationContext(),
                        R.string.error_img_not_found);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(
                    getApplicationContext(),
                    R.string.error_not_applied);
        }

    }

    /**
     * Passes the clicked view itself to applyTint together with the source bitmap. Unlike
     * applyEffect there is no null check here; any exception shows the not-applied toast.
     */
    public void applyTintEffect(View view) {

        try {

            effectApplier.applyTint(view,
                    getBitmap(), mainImage);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(
                    getApplicationContext(),
                    R.string.error_not_applied);

        }
    }

    /**
     * Builds a 4x5 colour matrix that multiplies R, G and B by contrast, adds brightness to each,
     * and leaves alpha unchanged. With contrast 2 and brightness 50, a red value of 100 becomes
     * 250, and results above 255 are clamped to 255.
     */
    public ColorMatrixColorFilter createColorFilter(int contrast,
                                                    int brightness) {
        // Each row of five holds the R, G, B and A multipliers and then an offset. The first three
        // rows scale one colour and add brightness, and the last row passes alpha through.
        float[] colorTransform = new float[]{contrast, 0, 0, 0, brightness, 0,
                contrast, 0, 0, brightness, 0, 0, contrast, 0, brightness, 0, 0,
                0, 1, 0};

        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.set(colorTransform);

        return new ColorMatrixColorFilter(colorMatrix);
    }

    /**
     * Euclidean distance between pointers 0 and 1, so the event must carry at least two pointers.
     */
    private float calcSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the midpoint into the point passed in, which becomes the pivot for scaling.
     */
    private void calcMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Angle in degrees, from -180 to 180, of the vector from pointer 1 to pointer 0.
     */
    private float calcRotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        // Switches to MATRIX scaling on every touch so the image matrix takes effect. On the first
        // touch currentMatrix is still the identity, so the image is drawn by that matrix from
        // then on instead of by the layout's scale type.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        float scale;

        // ACTION_MASK removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(currentMatrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = MODE_DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = calcSpacing(event);
                // Spacing of 10 px or less keeps the mode from ACTION_DOWN, so two fingers very
                // close together keep dragging. This also keeps oldDistance away from tiny values
                // used as the zoom denominator.
                if (oldDistance > 10f) {
                    savedMatrix.set(currentMatrix);
                    calcMidPoint(midPoint, event);
                    touchMode = MODE_ZOOM;
                }
                pointerCoords = new float[4];
                pointerCoords[0] = event.getX(0);
                pointerCoords[1] = event.getX(1);
                pointerCoords[2] = event.getY(0);
                pointerCoords[3] = event.getY(1);
                oldRotation = calcRotation(event);
                break;
            // ACTION_UP falls through to POINTER_UP, so lifting any finger ends the gesture. The
            // remaining finger does nothing until a new ACTION_DOWN.
            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_POINTER_UP:
                touchMode = MODE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MODE_DRAG) {

                    // For a drag that starts at (100,100) and is now at (130,80), the saved matrix
                    // is shifted by (30,-20).
                    currentMatrix.set(savedMatrix);
                    currentMatrix.postTranslate(event.getX() - startPoint.x,
                            event.getY() - startPoint.y);
                } else if (touchMode == MODE_ZOOM
                        && event.getPointerCount() == 2) {
                    float newDistance = calcSpacing(event);

                    currentMatrix.set(savedMatrix);
                    if (newDistance > 10f) {
                        // Fingers that started 200 px apart and are now 300 px apart give a scale
                        // of 1.5 about the start midpoint. A spacing of 10 px or less skips
                        // scaling for that event.
                        scale = newDistance / oldDistance;
                        currentMatrix.postScale(scale, scale, midPoint.x,
                                midPoint.y);
                    }

                    if (pointerCoords != null) {
                        float newRotation = calcRotation(event);
                        float deltaRotation = newRotation - oldRotation;
                        // A turn from 30 to 45 degrees rotates the image by 15 degrees about the
                        // view centre, not about the finger midpoint.
                        currentMatrix.postRotate(deltaRotation,
                                view.getMeasuredWidth() / 2,
                                view.getMeasuredHeight() / 2);
                    }
                }
                break;
        }
        // The matrix is applied after every event, including down and up events where it has not
        // changed.
        view.setImageMatrix(currentMatrix);
        // Returning true consumes ACTION_DOWN, so the later move and up events of the gesture
        // reach this listener.
        return true;
    }

    @Override
    public void onPause() {
        // The ad lifecycle calls are forwarded only when an ad view was bound; adView stays null
        // when ads are turned off.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}
