/*
 * Stand-in for the support library's GridLayoutManager, which no registry here serves: it keeps the
 * span count only. The constructor sets it through setSpanCount.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        // Spans below 1 pass here; the library throws.
        this.spanCount = spanCount;
    }
}
