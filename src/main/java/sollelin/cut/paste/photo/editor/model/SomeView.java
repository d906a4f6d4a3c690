/*
 * Lets the user trace a freehand outline over a source bitmap, draws the traced points as a dashed
 * path, and once the outline closes, cuts the enclosed pixels into a new bitmap shown in a preview
 * dialog. onTouch appends points to the static touchPoints list and closes the shape by appending
 * the start point, either when a touch comes back near the start or when the finger lifts on a
 * long trace. Closing calls showPreviewDialog, which first builds the cut through saveCutBitmap.
 * Next stores the cut in AppConstants and opens SelectBackgroundOptionActivity; Reset or cancel
 * calls reset so tracing starts over.
 */
package sollelin.cut.paste.photo.editor.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import sollelin.cut.paste.photo.editor.R;
import sollelin.cut.paste.photo.editor.activity.SelectBackgroundOptionActivity;
import sollelin.cut.paste.photo.editor.utils.AppConstants;

public class SomeView extends View implements View.OnTouchListener {
    boolean drawing = true;
    Point startPoint = null;
    boolean hasStart = false;
    Point lastPoint = null;
    Bitmap sourceBitmap;
    Activity activity;
    /**
     * Each constructor replaces this static list, so every instance works on the newest one.
     */
    public static List<Point> touchPoints;
    private Paint paint;
    Path path;
    Bitmap cutBitmap;

    public SomeView(Activity context, Bitmap sourceBitmap) {
        super(context);
        this.sourceBitmap = sourceBitmap;
        this.activity = context;

        setFocusable(true);
        setFocusableInTouchMode(true);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        paint.setStrokeWidth(5);
        paint.setColor(Color.WHITE);
        setOnTouchListener(this);
        touchPoints = new ArrayList<>();
        hasStart = false;
    }

    /**
     * This constructor sets no source bitmap and uses a transparent 2 pixel stroke; reset later
     * turns the stroke white.
     */
    public SomeView(Activity context, AttributeSet attrs) {
        super(context, attrs);
        this.activity = context;
        setFocusable(true);
        setFocusableInTouchMode(true);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.TRANSPARENT);
        setOnTouchListener(this);
        touchPoints = new ArrayList<>();
        hasStart = false;

    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(sourceBitmap, 0, 0, null);
        boolean first = true;
        // The path is rebuilt on every draw from every second point. With 5 points it runs moveTo
        // p0, quadTo(p2, p3), lineTo p4, so p1 is skipped.
        path = new Path();
        Point p;
        for (int i = 0; i < touchPoints.size(); i += 2) {
            p = touchPoints.get(i);
            if (first) {
                first = false;
                path.moveTo(p.x, p.y);
            } else if (i < touchPoints.size() - 1) {
                Point next = touchPoints.get(i + 1);
                path.quadTo(p.x, p.y, next.x, next.y);
            } else {
                lastPoint = touchPoints.get(i);
                path.lineTo(p.x, p.y);
            }
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        Point point = new Point();
        point.x = (int) event.getX();
        point.y = (int) event.getY();
        // Once drawing is false, touches add no points but still redraw and are consumed.
        if (drawing) {
            if (hasStart) {
                // Returning near the start closes the shape with the start point, stops
                // tracing and opens the preview.
                if (isNearStart(startPoint, point)) {
                    touchPoints.add(startPoint);
                    drawing = false;
                    showPreviewDialog();
                } else {
                    touchPoints.add(point);
                }
            } else {
                touchPoints.add(point);
            }

            // The first touch of a trace becomes the start point; the branch above has already
            // added it as a point.
            if (!hasStart) {
                startPoint = point;
                hasStart = true;
            }

        }

        invalidate();
        // On lift, a trace with more than 12 points that did not end near the start is closed by
        // appending the start point. A trace of 12 or fewer points stays open, and the next touch
        // continues it.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            lastPoint = point;
            if (drawing) {
                if (touchPoints.size() > 12 && !isNearStart(startPoint, lastPoint)) {
                    drawing = false;
                    touchPoints.add(startPoint);
                    showPreviewDialog();
                }
            }
        }
        return true;
    }

    private boolean isNearStart(Point start, Point point) {
        // Near means the start lies strictly within 3 pixels on each axis. From (102, 98), a start
        // of (100, 100) counts, but from (103, 100) it does not. The size check keeps the first
        // few touches from closing the shape.
        int pixelMargin = 3;

        int minX = point.x - pixelMargin;
        int minY = point.y - pixelMargin;
        int maxX = point.x + pixelMargin;
        int maxY = point.y + pixelMargin;

        return minX < start.x && start.x < maxX && minY < start.y && start.y < maxY && touchPoints.size() >= 10;

    }

    /**
     * The list needs at least one point, since the first point is copied onto the end.
     */
    public void closeLoop() {
        Point point = new Point();
        point.x = touchPoints.get(0).x;
        point.y = touchPoints.get(0).y;
        touchPoints.add(point);
        invalidate();
    }

    /**
     * Clears the points and the start so the next touch begins a new trace.
     */
    public void reset() {
        touchPoints.clear();
        startPoint = null;
        hasStart = false;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        drawing = true;
        invalidate();
    }

    private void saveCutBitmap() {

        DisplayMetrics metrics = new DisplayMetrics();
        try {

            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        } catch (Exception e) {
        }
        cutBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
        Canvas canvas = new Canvas(cutBitmap);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Path path = new Path();
        for (int i = 0; i < touchPoints.size(); i++) {
            path.lineTo(touchPoints.get(i).x, touchPoints.get(i).y);
        }

        canvas.clipPath(path);
        // createBitmap starts the bitmap empty, so the filled shape alone supplies the alpha that
        // the SRC_IN draw below keeps the source through.
        canvas.drawPath(path, paint);

        // keep only the source pixels inside the traced shape
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(sourceBitmap, 0, 0, paint);

    }

    private void showPreviewDialog() {
        // Building the cut before inflating means the preview normally has a bitmap to show.
        saveCutBitmap();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View alertLayout = inflater.inflate(R.layout.dlg_preview, null);
        ImageView imgCutPreview = (ImageView) alertLayout.findViewById(R.id.imgPreviewCut);
        if (cutBitmap != null) {
            imgCutPreview.setImageBitmap(cutBitmap);
        } else {
            saveCutBitmap();
        }

        builder.setView(alertLayout)
                .setPositiveButton("Next", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The cut reaches the next screen through a static field, and this
                        // activity is finished.
                        AppConstants.cutBitmap = cutBitmap;
                        Intent i = new Intent(activity, SelectBackgroundOptionActivity.class);
                        activity.startActivity(i);
                        activity.finish();

                    }
                }).setNegativeButton("Reset", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reset();
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        // The transparent window background leaves only the inflated preview layout visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Cancelling the dialog resets the trace, the same as the Reset button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                reset();
            }
        });
        dialog.show();
    }

}
