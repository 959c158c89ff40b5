/*
 * Base list adapter holding one selected index, which is 0 until set; setSelectedPosition keeps
 * only indexes inside getCount and stores -1 otherwise.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class SelectionAdapter extends BaseAdapter {
    final Context context;
    private int selectedPosition;

    public SelectionAdapter(Context context) {
        this.context = context;
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public void setSelectedPosition(int position) {
        // For example, with 5 items, 4 is kept while 5 or -2 become -1; with no items, every
        // position becomes -1.
        if (position >= 0 && position < this.getCount()) {
            this.selectedPosition = position;
        } else {
            this.selectedPosition = -1;
        }

    }
}
