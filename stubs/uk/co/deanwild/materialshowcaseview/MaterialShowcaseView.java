// Stand-in for MaterialShowcaseView's tutorial overlay: a layer over the whole window in the mask
// colour (half-transparent black unless set), with a box of title, content, dismiss and skip
// texts across its middle. It marks its target's place, taken from the target's position in the
// window, in the dismiss text's colour: a circle around it widened by the shape padding, or the
// target's rectangle without a shape. It does not cut out the target. A click on the dismiss
// text, or on the overlay when it is dismissed on touch, takes it away and tells its sequence.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldevio.bodytracker.R;

public class MaterialShowcaseView extends FrameLayout {
    private final TextView titleView;
    private final TextView contentView;
    private final TextView dismissView;
    private boolean dismissOnTouch;
    private Runnable onDismissed;
    private View target;
    private int shapePadding;
    private boolean withoutShape;
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaterialShowcaseView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        LinearLayout box = new LinearLayout(context);
        box.setId(R.id.content_box);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(padding, padding, padding, padding);
        addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
        titleView = addText(box, R.id.tv_title);
        contentView = addText(box, R.id.tv_content);
        dismissView = addText(box, R.id.tv_dismiss);
        addText(box, R.id.tv_skip).setVisibility(GONE);
        dismissView.setOnClickListener(v -> dismiss());
        setOnClickListener(v -> {
            if (dismissOnTouch) dismiss();
        });
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(padding / 6f);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target == null) return;
        int[] targetAt = new int[2];
        int[] overlayAt = new int[2];
        target.getLocationInWindow(targetAt);
        getLocationInWindow(overlayAt);
        float left = targetAt[0] - overlayAt[0];
        float top = targetAt[1] - overlayAt[1];
        markPaint.setColor(dismissView.getCurrentTextColor());
        if (withoutShape) {
            canvas.drawRect(left, top, left + target.getWidth(), top + target.getHeight(), markPaint);
        } else {
            canvas.drawCircle(left + target.getWidth() / 2f, top + target.getHeight() / 2f,
                    Math.max(target.getWidth(), target.getHeight()) / 2f + shapePadding, markPaint);
        }
    }

    private static TextView addText(LinearLayout box, int id) {
        TextView text = new TextView(box.getContext());
        text.setId(id);
        text.setTextColor(Color.WHITE);
        box.addView(text);
        return text;
    }

    /** Adds the overlay over the activity's window; onDismissed runs when it is dismissed. */
    void show(Activity activity, Runnable onDismissed) {
        this.onDismissed = onDismissed;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        removeFromWindow();
        Runnable done = onDismissed;
        onDismissed = null;
        if (done != null) done.run();
    }

    /** Takes the overlay away without dismissing it, so its sequence shows nothing further. */
    public void removeFromWindow() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
    }

    /** Forgets which showcases were shown; the stand-in keeps no such record. */
    public static void resetAll(Context context) {
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder withoutShape() {
            view.withoutShape = true;
            return this;
        }

        public Builder setShapePadding(int padding) {
            view.shapePadding = padding;
            return this;
        }

        // The overlay does not animate, so these change nothing.
        public Builder setFadeDuration(int duration) {
            return this;
        }

        public Builder useFadeAnimation() {
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            view.titleView.setText(text);
            return this;
        }

        public Builder setTitleTextColor(int color) {
            view.titleView.setTextColor(color);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentView.setText(text);
            return this;
        }

        public Builder setContentTextColor(int color) {
            view.contentView.setTextColor(color);
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissView.setText(text);
            return this;
        }

        public Builder setDismissTextColor(int color) {
            view.dismissView.setTextColor(color);
            return this;
        }

        public Builder setMaskColour(int color) {
            view.setBackgroundColor(color);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
