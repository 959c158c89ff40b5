package w.discretescrollview.transform;

import android.view.View;

/**
 * Transforms an item view according to its scroll position.
 */
public interface ViewTransformer {
    /**
     * @param view     transforming view
     * @param position describes position on the screen
     */
    void transform(View view, float position);
}
