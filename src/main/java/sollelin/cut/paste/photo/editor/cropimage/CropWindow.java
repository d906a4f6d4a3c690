package sollelin.cut.paste.photo.editor.cropimage;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The crop window that shows over the image, it handles touch interaction to
 * drag / resize the crop window.
 */
public class CropWindow {

    /**
     * State is a set of bit flags. Edge bits are OR'ed onto STATE_NONE, so state equals STATE_NONE
     * exactly only when no edge was hit. STATE_MOVE replaces the whole value.
     */
    private static final int STATE_NONE = 1;
    private static final int EDGE_LEFT = 1 << 1;
    private static final int EDGE_TOP = 1 << 3;
    private static final int EDGE_RIGHT = 1 << 2;
    private static final int EDGE_BOTTOM = 1 << 4;
    private static final int STATE_MOVE = 1 << 5;

    private float cropWidth;
    private float cropHeight;
    private float left;
    private float top;

    /**
     * the cropping boundry
     */
    private RectF bounds;

    /**
     * crop options
     */
    private CropImageActivity.CropOptions options;

    /**
     * the current touch state, as bit flags
     */
    private int state = STATE_NONE;

    /**
     * the threshold in pixels to allow for touch events in crop operations
     */
    private static final float TOUCH_TOLERANCE = 50;

    /**
     * the min size the crop window is allowed to be (pixels)
     */
    private static final float MIN_WIDTH = 50;

    /**
     * the min height the crop window is allowed to be (pixels)
     */
    private static final float MIN_HEIGHT = 50;

    /**
     * Starts as a square 4/5 of the shorter bounds side, centred in the bounds. For example,
     * bounds of 1000x600 give 480x480. A fixed output size takes priority. Otherwise the max
     * output size replaces the square, and an aspect ratio then shrinks one side.
     */
    public CropWindow(RectF bounds, CropImageActivity.CropOptions options) {
        this.cropWidth = Math.min(bounds.width(), bounds.height()) * 4 / 5;
        this.cropHeight = this.cropWidth;

        if (options.outputX != 0 && options.outputY != 0)
        {
            cropWidth = options.outputX;
            cropHeight = options.outputY;
        }
        else
        {
            if (options.maxOutputX != 0 && options.maxOutputY != 0)
            {
                cropWidth = options.maxOutputX;
                cropHeight = options.maxOutputY;
            }

            if (options.aspectX != 0 && options.aspectY != 0)
            {
                // The larger aspect side keeps its length. For example, aspect 3:4 with height 480
                // gives width 480 * 3 / 4 = 360.
                if (options.aspectX > options.aspectY)
                    cropHeight = cropWidth * options.aspectY / options.aspectX;
                else
                    cropWidth = cropHeight * options.aspectX / options.aspectY;
            }
        }

        this.left = bounds.left + (bounds.width() - cropWidth) / 2;
        this.top = bounds.top + (bounds.height() - cropHeight) / 2;

        this.bounds = bounds;

        this.options = options;
    }

    public float getLeft()
    {
        return left;
    }

    public float getRight()
    {
        return left + cropWidth;
    }

    public float getTop()
    {
        return top;
    }

    public float getBottom()
    {
        return top + cropHeight;
    }

    public float getWidth()
    {
        return cropWidth;
    }

    public float getHeight()
    {
        return cropHeight;
    }

    public Rect getCropRect()
    {
        return new Rect((int)getLeft(), (int)getTop(), (int)getRight(), (int)getBottom());
    }

    public RectF getCropRectF()
    {
        return new RectF(getLeft(), getTop(), getRight(), getBottom());
    }

    /**
     * Converts from view coordinates to bitmap pixels, relative to the bounds origin. With scale
     * 0.5, a 200 wide window at 50 past bounds.left becomes x 100, width 400.
     */
    public Rect getScaledRect(float scale)
    {
        int width = (int)(getWidth() / scale);
        int height = (int)(getHeight() / scale);

        int x = (int)((getLeft() - bounds.left) / scale);
        int y = (int)((getTop() - bounds.top) / scale);

        return new Rect(x, y, x + width, y + height);
    }

    /**
     * Dim regions around the window: a full-width band above, left and right strips at crop
     * height, and a full-width band below. They do not overlap.
     */
    public RectF[] getOutsideRects()
    {
        RectF[] result = new RectF[4];

        Rect cropRect = getCropRect();

        result[0] = new RectF(bounds.left, bounds.top, bounds.right, cropRect.top);
        result[1] = new RectF(bounds.left, cropRect.top, cropRect.left, cropRect.bottom);
        result[2] = new RectF(cropRect.right, cropRect.top, bounds.right, cropRect.bottom);
        result[3] = new RectF(bounds.left, cropRect.bottom, bounds.right, bounds.bottom);

        return result;
    }

    /**
     * Midpoints of the left, top, right and bottom edges, in that order.
     */
    public Point[] getHandlePoints()
    {
        Point[] result = new Point[4];

        Rect cropRect = getCropRect();

        result[0] = new Point(cropRect.left, cropRect.centerY());
        result[1] = new Point(cropRect.centerX(), cropRect.top);
        result[2] = new Point(cropRect.right, cropRect.centerY());
        result[3] = new Point(cropRect.centerX(), cropRect.bottom);

        return result;
    }

    /**
     * the max RectF the crop window is allowed to get to, it is bounded by the
     * crop bounds and the max output size
     */
    private RectF getMaxCropBounds()
    {
        RectF result = new RectF(bounds);

        // Each limit is measured from the opposite edge. For example, left 100, maxOutputX 300 and
        // bounds.right 1000 let the right edge reach 400.
        if (options.maxOutputX != 0)
        {
            result.left = Math.max(getRight() - options.maxOutputX, bounds.left);
            result.right = Math.min(getLeft() + options.maxOutputX, bounds.right);
        }

        if (options.maxOutputY != 0)
        {
            result.top = Math.max(getBottom() - options.maxOutputY, bounds.top);
            result.bottom = Math.min(getTop() + options.maxOutputY, bounds.bottom);
        }

        return result;
    }

    /**
     * Moves the crop window back inside the bounds if it went out of them.
     */
    private void clampToBounds()
    {
        left = getLeft() < bounds.left ? bounds.left : getLeft();
        // This check runs after the left one. If the window is wider than the bounds, it ends up
        // aligned to the right edge.
        left = getRight() >= bounds.right ? bounds.right - cropWidth : getLeft();

        top = getTop() < bounds.top ? bounds.top : getTop();
        top = getBottom() >= bounds.bottom ? bounds.bottom - cropHeight : getTop();
    }

    /**
     * On press & hold check if the crop window edge was pressed and which one
     * and record the state accordingly so it will be used later when touch
     * move. If no edge was pressed but the touch is inside the crop window,
     * the whole window will be moved.
     *
     * @param xPos the x position of the touch point
     * @param yPos the y position of the touch point
     * @return true if an edge or the window itself was pressed
     */
    public boolean pressAt(float xPos, float yPos)
    {
        RectF rect = getCropRectF();

        // Edges can only be grabbed when no fixed output size is set. Otherwise the window can
        // only be moved.
        if (options.outputX == 0 && options.outputY == 0)
        {
            // A hit counts within TOUCH_TOLERANCE of an edge line, and only along that edge's
            // extended span. Near a corner, two edge bits get set.
            boolean validHorizontal = xPos >= rect.left - TOUCH_TOLERANCE && xPos < rect.right + TOUCH_TOLERANCE;
            boolean validVertical = yPos >= rect.top - TOUCH_TOLERANCE && yPos < rect.bottom + TOUCH_TOLERANCE;

            // verify that the touch is inside the allowed area and the expected
            // corner is touched
            if (Math.abs(rect.left - xPos) < TOUCH_TOLERANCE && validVertical)
                state |= EDGE_LEFT;
            if (Math.abs(rect.right - xPos) < TOUCH_TOLERANCE && validVertical)
                state |= EDGE_RIGHT;
            if (Math.abs(rect.top - yPos) < TOUCH_TOLERANCE && validHorizontal)
                state |= EDGE_TOP;
            if (Math.abs(rect.bottom - yPos) < TOUCH_TOLERANCE && validHorizontal)
                state |= EDGE_BOTTOM;
        }

        // The coordinates are truncated to int before the containment test.
        if (state == STATE_NONE && rect.contains((int)xPos, (int)yPos))
            state = STATE_MOVE;

        return state != STATE_NONE;
    }

    /**
     * On touch release reset the state to none.<br>
     * In any case the function will return true so will continue to get crop
     * window touch move events.
     */
    public boolean release()
    {
        state = STATE_NONE;

        // return true to continue get events
        return true;
    }

    /**
     * Handle the touch move event on the window.<br>
     * Notice there can be 3 types of "move", the entire window move (the state
     * value is MOVE) or by corner ovher one side edge movement (depending on
     * the corner position). <br>
     * Fix the location so window bounds will be within the background bitmap
     * rect.
     *
     * @param dx the x distance of the movement
     * @param dy the y distance of the movement
     * @return true if the crop window was moved or resized
     */
    public boolean dragBy(float dx, float dy)
    {
        if (state == STATE_NONE)
            return false;
        else if (state == STATE_MOVE)
        {
            left += dx;
            top += dy;
            clampToBounds();
        }
        else if (options.outputX != 0 && options.outputY != 0)
            return false;
        else if (options.aspectX != 0 && options.aspectY != 0)
        {
            // With an aspect ratio, only the bottom-right corner resizes. One common factor keeps
            // the ratio. For example, 200x150 dragged by 20,30 gives factors 1.1 and 1.2, so the
            // result is 220x165.
            if ((state & EDGE_RIGHT) != 0 && (state & EDGE_BOTTOM) != 0)
            {
                float minScaleFactorWidth = MIN_WIDTH / cropWidth;
                float minScaleFactorHeight = MIN_HEIGHT / cropHeight;
                float minScaleFactor = Math.max(minScaleFactorWidth, minScaleFactorHeight);

                RectF maxBounds = getMaxCropBounds();

                // These caps keep the grown window inside the max crop bounds.
                float widthCap = (maxBounds.right - getLeft()) / getWidth();
                float heightCap = (maxBounds.bottom - getTop()) / getHeight();

                float widthFactor = (getWidth() + dx) / getWidth();
                float heightFactor = (getHeight() + dy) / getHeight();

                float factor = Math.min(Math.min(widthFactor, widthCap), Math.min(heightFactor, heightCap));

                // The minimum factor is applied after the caps, so the minimum size wins over the
                // bounds.
                cropWidth *= Math.max(factor, minScaleFactor);
                cropHeight *= Math.max(factor, minScaleFactor);
            }
            else
                return false;
        }
        else
        {
            // get the cropping window edges
            RectF rect = getCropRectF();
            // Each grabbed edge moves on its own. It is clamped first to the max bounds, then kept
            // at least MIN_WIDTH or MIN_HEIGHT from the opposite edge.
            RectF maxBounds = getMaxCropBounds();

            if ((state & EDGE_LEFT) != 0)
            {
                rect.left += dx;

                rect.left = rect.left < maxBounds.left ? maxBounds.left : rect.left;
                rect.left = rect.left > rect.right - MIN_WIDTH ? rect.right - MIN_WIDTH : rect.left;
            }

            if ((state & EDGE_RIGHT) != 0)
            {
                rect.right += dx;

                rect.right = rect.right > maxBounds.right ? maxBounds.right : rect.right;
                rect.right = rect.right < rect.left + MIN_WIDTH ? rect.left + MIN_WIDTH : rect.right;
            }

            if ((state & EDGE_TOP) != 0)
            {
                rect.top += dy;

                rect.top = rect.top < maxBounds.top ? maxBounds.top : rect.top;
                rect.top = rect.top > rect.bottom - MIN_HEIGHT ? rect.bottom - MIN_HEIGHT : rect.top;
            }

            if ((state & EDGE_BOTTOM) != 0)
            {
                rect.bottom += dy;

                rect.bottom = rect.bottom > maxBounds.bottom ? maxBounds.bottom : rect.bottom;
                rect.bottom = rect.bottom < rect.top + MIN_HEIGHT ? rect.top + MIN_HEIGHT : rect.bottom;
            }

            // Writes the edited rectangle back into the left/top/size form.
            this.left = rect.left;
            this.top = rect.top;
            this.cropWidth = rect.right - rect.left;
            this.cropHeight = rect.bottom - rect.top;
        }

        return true;
    }
}
