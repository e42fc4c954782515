/*
 * Pairs an integer index with a click listener. Both can be replaced through setters after
 * construction, and nothing here checks the index range or requires a non-null listener.
 */
package app.model;

import android.view.View;

public class ActionItem {
    private int index;
    private View.OnClickListener clickListener;

    public ActionItem(int index, View.OnClickListener clickListener) {
        this.index = index;
        this.clickListener = clickListener;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
