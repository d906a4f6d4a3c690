package sollelin.cut.paste.photo.editor.cropimage;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * A handler for a very simple touch listener pattern, where a view only needs to track active down touch, and
 * report the position and movement of that touch.
 *
 * Has a very basic debounce on the onDrag event, so tiny moves are not reported.
 */
public class TouchTracker {

    public interface TouchListener
    {
        void onDown(float x, float y);
        void onDrag(float fromX, float fromY, float byX, float byY);
        void onUp(float x, float y);
    }

    /**
     * The minimum change in pixels, on either axis from the previous event, before a drag is
     * reported.
     */
    private static final float MOVE_THRESHOLD = 0.05f;

    private TouchListener listener;
    private PointF lastPoint = new PointF(0, 0);

    private boolean pressed = false;

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    public boolean handleEvent(MotionEvent event)
    {
        // Multi-touch or a missing listener ends the press, so drags stop until the next down.
        if (listener == null || event.getPointerCount() != 1)
        {
            pressed = false;
            return false;
        }

        int action = event.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_DOWN)
        {
            listener.onDown(event.getX(), event.getY());
            pressed = true;
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            listener.onUp(event.getX(), event.getY());
            pressed = false;
        }
        else if (pressed)
        {
            if (action == MotionEvent.ACTION_MOVE)
            {
                if (Math.abs(lastPoint.x - event.getX()) > MOVE_THRESHOLD || Math.abs(lastPoint.y - event.getY()) > MOVE_THRESHOLD)
                    listener.onDrag(lastPoint.x, lastPoint.y, event.getX() - lastPoint.x, event.getY() - lastPoint.y);
            }
        }

        // Updated on every handled event, including unreported moves, so tiny moves are dropped
        // rather than accumulated.
        lastPoint.set(event.getX(), event.getY());
        return true;
    }
}
