// Stand-in for MaterialShowcaseView's tutorial overlay: a layer over the whole window in the mask
// colour (half-transparent black unless set), with a box of title, content, dismiss and skip
// texts across its middle. It does not cut out or point at its target. A click on the dismiss
// text, or on the overlay when it is dismissed on touch, takes it away and tells its sequence.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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

        // The overlay neither outlines nor animates, so these change nothing.
        public Builder setTarget(View target) {
            return this;
        }

        public Builder withoutShape() {
            return this;
        }

        public Builder setShapePadding(int padding) {
            return this;
        }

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
