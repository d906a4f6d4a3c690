package sollelin.cut.paste.photo.editor.textaddmodule.stickutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Base sticker: a content view with a frame, a remove control ("X", top left) and a resize handle
 * ("<>", bottom right). Touching the body selects the sticker and dragging moves it. The selected
 * sticker shows seekLayout and owns the shared opacity bar.
 */
public abstract class StickerView extends FrameLayout {

    private static final int MIN_SIZE = 50;

    protected final LinearLayout seekLayout;
    protected final SeekBar opacitySeekBar;
    protected final LinearLayout setColorLayout;

    private final View frame;
    private final TextView removeControl;
    private final TextView resizeControl;
    private final int controlSize;
    private View content;

    /** Opacity of the content, 0..255, restored to the bar when the sticker is selected. */
    private int opacity = 255;
    private float lastX, lastY;

    private final SeekBar.OnSeekBarChangeListener opacityListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setOpacity(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    public StickerView(Context context, LinearLayout seekLayout, SeekBar opacitySeekBar, LinearLayout setColorLayout) {
        super(context);
        this.seekLayout = seekLayout;
        this.opacitySeekBar = opacitySeekBar;
        this.setColorLayout = setColorLayout;
        float density = getResources().getDisplayMetrics().density;
        controlSize = (int) (24 * density);

        // The frame and content are inset by half a control so the controls sit on its corners.
        frame = new View(context);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(Math.max(1, (int) (2 * density)), Color.WHITE);
        frame.setBackground(border);
        addView(frame, insetParams());

        removeControl = createControl(context, "X", 0xFFE53935, Gravity.TOP | Gravity.START);
        removeControl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                remove();
            }
        });

        resizeControl = createControl(context, "<>", 0xFF1E88E5, Gravity.BOTTOM | Gravity.END);
        resizeControl.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return drag(event, true);
            }
        });
    }

    /**
     * Puts the sticker's content below the frame and controls. Subclasses call this once.
     */
    protected void setContent(View content) {
        this.content = content;
        content.setAlpha(opacity / 255f);
        addView(content, 0, insetParams());
    }

    /**
     * Deselects sibling stickers, shows this one's frame and controls and binds the opacity bar to
     * it. The listener is set before the progress, so only this sticker takes its own opacity.
     */
    protected void select() {
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child != this && child instanceof StickerView) {
                    ((StickerView) child).setControlItemsHidden();
                }
            }
        }
        setControlsVisibility(VISIBLE);
        seekLayout.setVisibility(VISIBLE);
        opacitySeekBar.setMax(255);
        opacitySeekBar.setOnSeekBarChangeListener(opacityListener);
        opacitySeekBar.setProgress(opacity);
        onSelected();
    }

    /**
     * Called at the end of select(), for the subclass to show or hide setColorLayout.
     */
    protected void onSelected() {
    }

    /**
     * Hides the frame and controls, for example before the picture is captured.
     */
    public void setControlItemsHidden() {
        setControlsVisibility(GONE);
    }

    private void setControlsVisibility(int visibility) {
        frame.setVisibility(visibility);
        removeControl.setVisibility(visibility);
        resizeControl.setVisibility(visibility);
    }

    private void setOpacity(int value) {
        opacity = value;
        if (content != null) {
            content.setAlpha(value / 255f);
        }
    }

    private void remove() {
        seekLayout.setVisibility(GONE);
        setColorLayout.setVisibility(GONE);
        // The remove control is only visible on the selected sticker, which owns the bar.
        opacitySeekBar.setOnSeekBarChangeListener(null);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Body touches select and drag the sticker. They are always consumed and never reach
     * performClick, since the activity's click listener would deselect everything.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            select();
        }
        return drag(event, false);
    }

    /**
     * Tracks a drag: each move's delta moves the sticker, or with resize grows or shrinks its
     * layout size, never below MIN_SIZE.
     */
    private boolean drag(MotionEvent event, boolean resize) {
        float dx = event.getRawX() - lastX;
        float dy = event.getRawY() - lastY;
        lastX = event.getRawX();
        lastY = event.getRawY();
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return true;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        if (!resize) {
            setTranslationX(getTranslationX() + dx);
            setTranslationY(getTranslationY() + dy);
        } else if (params != null) {
            int width = params.width > 0 ? params.width : getWidth();
            int height = params.height > 0 ? params.height : getHeight();
            params.width = Math.max(MIN_SIZE, width + (int) dx);
            params.height = Math.max(MIN_SIZE, height + (int) dy);
            setLayoutParams(params);
        }
        return true;
    }

    private TextView createControl(Context context, String label, int color, int gravity) {
        TextView control = new TextView(context);
        control.setText(label);
        control.setTextColor(Color.WHITE);
        control.setTextSize(12);
        control.setGravity(Gravity.CENTER);
        control.setBackgroundColor(color);
        addView(control, new LayoutParams(controlSize, controlSize, gravity));
        return control;
    }

    private LayoutParams insetParams() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        int inset = controlSize / 2;
        params.setMargins(inset, inset, inset, inset);
        return params;
    }
}
