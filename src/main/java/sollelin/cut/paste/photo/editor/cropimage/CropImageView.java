/*
 * A custom view that shows a bitmap fitted and centred, overlays a movable crop rectangle with
 * shaded surroundings and handles, and can rotate, crop and reset the image. The working image is
 * a RotatedBitmap. Each change sets needsLayout, and the next onDraw rebuilds imageMatrix, scale
 * and the CropWindow from the view size. Touches go through TouchTracker to onDown, onDrag and
 * onUp, which move the CropWindow. cropImage maps the window back through scale and the rotation
 * matrix to make a new working bitmap, while the original source is kept for resetCrop.
 */
package sollelin.cut.paste.photo.editor.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import sollelin.cut.paste.photo.editor.R;

public class CropImageView extends View implements TouchTracker.TouchListener {

    /**
     * Half the side, in pixels, of the square each handle drawable is drawn into.
     */
    private static final float HANDLE_RADIUS = 10;
    private static final float STROKE_WIDTH = 3;
    private static final float MIN_SCALE = 1;

    /**
     * One drawable per handle point, indexed like getHandlePoints, with the x and y icons
     * alternating.
     */
    private Drawable[] handleDrawables;

    private TouchTracker touchHandler;
    private Bitmap sourceBitmap;
    /**
     * The rotation supplied with the source, restored by resetCrop.
     */
    private int sourceRotation;

    /**
     * The current working image, replaced by every crop and every reset.
     */
    private RotatedBitmap cropImage;
    private CropWindow cropWindow;
    private CropImageActivity.CropOptions cropOptions;

    private Paint shadePaint;
    private Paint borderPaint;

    private Matrix imageMatrix = new Matrix();
    /**
     * Layout waits for onDraw because initCropWindow needs the view size, which is known only
     * after the view is laid out.
     */
    private boolean needsLayout = true;
    /**
     * View pixels per bitmap pixel, set by initCropWindow; cropImage divides by it to get back to
     * bitmap size.
     */
    private float scale = 1;

    /**
     * Used when the view is inflated from XML; both constructors build the same tracker, handle
     * drawables and paints.
     */
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchHandler = new TouchTracker();
        handleDrawables = new Drawable[]{
                getResources().getDrawable(R.drawable.ic_crop_drag_x),
                getResources().getDrawable(R.drawable.ic_crop_drag_y),
                getResources().getDrawable(R.drawable.ic_crop_drag_x),
                getResources().getDrawable(R.drawable.ic_crop_drag_y)
        };
        initPaints();
    }

    public CropImageView(Context context) {
        super(context);
        touchHandler = new TouchTracker();
        handleDrawables = new Drawable[]{
                getResources().getDrawable(R.drawable.ic_crop_drag_x),
                getResources().getDrawable(R.drawable.ic_crop_drag_y),
                getResources().getDrawable(R.drawable.ic_crop_drag_x),
                getResources().getDrawable(R.drawable.ic_crop_drag_y)
        };
        initPaints();
    }

    /**
     * Each bitmap is recycled only if it is not already, and its field is cleared after recycling,
     * so a source the activity already recycled is skipped here.
     */
    public void recycleBitmaps() {
        if (cropImage != null) {
            if (!cropImage.getBitmap().isRecycled()) {
                cropImage.recycleBitmap();
                cropImage = null;
            }
        }
        if (sourceBitmap != null) {
            if (!sourceBitmap.isRecycled()) {
                sourceBitmap.recycle();
                sourceBitmap = null;
            }
        }
    }

    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(STROKE_WIDTH);
        borderPaint.setColor(getResources().getColor(R.color.colorFont));

        shadePaint = new Paint();
        shadePaint.setAntiAlias(true);
        shadePaint.setStyle(Paint.Style.FILL);
        // Semi-transparent grey (alpha 125 of 255) laid over the area outside the crop rectangle.
        shadePaint.setARGB(125, 50, 50, 50);
        shadePaint.setStrokeWidth(1);
    }

    public void setBitmap(Bitmap image) {
        setBitmapWithRotationAndOptions(image, 0, new CropImageActivity.CropOptions());
    }

    public void setBitmapWithOptions(Bitmap image, CropImageActivity.CropOptions options) {
        setBitmapWithRotationAndOptions(image, 0, options);
    }

    public void setBitmapWithRotation(Bitmap image, int rotation) {
        setBitmapWithRotationAndOptions(image, rotation, new CropImageActivity.CropOptions());
    }

    /**
     * options stay in bitmap pixels; initCropWindow converts a copy to view pixels on each layout.
     */
    public void setBitmapWithRotationAndOptions(Bitmap image, int rotation, CropImageActivity.CropOptions options) {
        cropOptions = options;
        sourceBitmap = image;
        sourceRotation = rotation;
        setCropImage(image, rotation);
    }

    public Bitmap getCropBitmap() {
        return cropImage != null ? cropImage.getBitmap() : null;
    }

    public void rotateRight() {
        if (cropImage != null) {
            cropImage.setRotation(cropImage.getRotation() + 90);
            needsLayout = true;
            invalidate();
        }
    }

    public void rotateLeft() {
        if (cropImage != null) {
            cropImage.setRotation(cropImage.getRotation() - 90);
            needsLayout = true;
            invalidate();
        }
    }

    public void cropImage() {
        if (cropImage != null) {
            // Converts the crop size from view pixels back to bitmap pixels: a 540 px wide window
            // at scale 1.08 gives a 500 px wide bitmap.
            float width = cropWindow.getWidth() / scale;
            float height = cropWindow.getHeight() / scale;

            Rect scaledRect = cropWindow.getScaledRect(scale);
            RectF outRect = new RectF(0, 0, width, height);
            Matrix m = new Matrix();
            m.postRotate(90);
            // Maps the crop rectangle onto the whole output bitmap; the rotation matrix is
            // prepended so the source is rotated before that mapping.
            m.setRectToRect(new RectF(scaledRect), outRect, Matrix.ScaleToFit.FILL);
            m.preConcat(cropImage.getRotationMatrix());
            // RGB_565 output has no alpha channel.
            Bitmap b = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.RGB_565);
            new Canvas(b).drawBitmap(cropImage.getBitmap(), m, null);
            // The cropped bitmap becomes the working image with rotation 0, since its pixels are
            // already rotated.
            setCropImage(b, 0);
        }
    }

    public void resetCrop() {
        if (cropImage != null) {
            setCropImage(sourceBitmap, sourceRotation);
        }
    }

    private void setCropImage(Bitmap bitmap, int rotation) {
        // The source bitmap is never recycled here, so resetCrop can always return to it.
        if (cropImage != null) {
            if (cropImage.getBitmap() != sourceBitmap) {
                cropImage.recycleBitmap();
            }
        }
        cropImage = new RotatedBitmap(bitmap, rotation);
        needsLayout = true;
        invalidate();
    }

    private void initCropWindow(RotatedBitmap image) {
        // Fits the rotated image inside the view. With a 1080x1920 view and a 1000x750 display
        // size, scalex is 1.08 and scaley 2.56, so scale is 1.08, translatex is 0 and translatey
        // is (1920 - 810) / 2 = 555.
        float scalex = getWidth() / (float) image.getDisplayWidth();
        float scaley = getHeight() / (float) image.getDisplayHeight();
        scale = Math.min(scalex, scaley);
        float translatex = (getWidth() - (image.getDisplayWidth() * scale)) / 2f;
        float translatey = (getHeight() - (image.getDisplayHeight() * scale)) / 2f;

        imageMatrix.reset();
        // The order matters: rotate in bitmap space, then scale to the view, then centre.
        imageMatrix.postConcat(image.getRotationMatrix());
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate(translatex, translatey);

        // area of the scaled image, centered in the view
        RectF imageRect = new RectF(
                translatex,
                translatey,
                translatex + (image.getDisplayWidth() * scale),
                translatey + (image.getDisplayHeight() * scale)
        );

        CropImageActivity.CropOptions options = new CropImageActivity.CropOptions();
        options.aspectX = cropOptions.aspectX;
        options.aspectY = cropOptions.aspectY;
        // Output sizes are scaled to view pixels to match the window's coordinates; aspect values
        // are ratios and need no scaling.
        options.outputX = (int) (cropOptions.outputX * scale);
        options.outputY = (int) (cropOptions.outputY * scale);
        options.maxOutputX = (int) (cropOptions.maxOutputX * scale);
        options.maxOutputY = (int) (cropOptions.maxOutputY * scale);
        // A new window is built on each layout, so any rotation, crop or reset resets the
        // selection.
        cropWindow = new CropWindow(imageRect, options);
        // Touch callbacks are connected only once a window exists, after the first draw with an
        // image.
        touchHandler.setListener(this);
    }

    private void drawShade(Canvas canvas) {
        for (RectF r : cropWindow.getOutsideRects()) {
            canvas.drawRect(r, shadePaint);
        }
    }

    private void drawHandles(Canvas canvas) {
        Point[] handles = cropWindow.getHandlePoints();
        // handleDrawables has four entries, so this loop depends on getHandlePoints returning at
        // most four points.
        for (int i = 0; i < handles.length; i++) {
            handleDrawables[i].setBounds((int)(handles[i].x - HANDLE_RADIUS), (int)(handles[i].y - HANDLE_RADIUS), (int)(handles[i].x + HANDLE_RADIUS), (int)(handles[i].y + HANDLE_RADIUS));
            handleDrawables[i].draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        if (cropImage != null) {
            if (needsLayout) {
                initCropWindow(cropImage);
                needsLayout = false;
            }
            canvas.drawBitmap(cropImage.getBitmap(), imageMatrix, borderPaint);
            canvas.drawRect(cropWindow.getCropRectF(), borderPaint);
            // The shade is painted after the border and before the handles, so the handles stay
            // unshaded on top.
            drawShade(canvas);
            drawHandles(canvas);
        }

        canvas.restore();
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image every event is consumed and ignored; with one, TouchTracker handles it.
        return cropImage != null ? touchHandler.handleEvent(event) : true;
    }

    @Override
    public void onDrag(float x, float y, float dx, float dy) {
        // pressAt in onDown has already run for this gesture; dragBy then applies only the
        // movement deltas.
        cropWindow.dragBy(dx, dy);
        invalidate();
    }

    @Override
    public void onDown(float x, float y) {
        // A press redraws nothing; the first drag triggers the redraw.
        cropWindow.pressAt(x, y);

    }

    @Override
    public void onUp(float x, float y) {
        // Ends the gesture that pressAt started.
        cropWindow.release();
    }
}
