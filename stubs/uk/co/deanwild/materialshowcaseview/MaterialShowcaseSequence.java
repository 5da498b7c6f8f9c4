// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence: shows its overlays one after
// another over the activity's window, each once the one before is dismissed, and tells its
// listener of every dismissal with the overlay's position in the sequence.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private OnSequenceItemDismissedListener dismissedListener;

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        dismissedListener = listener;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        items.add(view);
        return this;
    }

    public void start() {
        show(0);
    }

    private void show(int position) {
        if (position >= items.size()) return;
        MaterialShowcaseView item = items.get(position);
        item.show(activity, () -> {
            if (dismissedListener != null) dismissedListener.onDismiss(item, position);
            show(position + 1);
        });
    }

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }
}
