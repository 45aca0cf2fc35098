/*
 * Stand-in for the support library's PreferenceViewHolder, which no registry here serves: it holds
 * a preference's row view and finds views in it.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    private final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        // No cache of found views, unlike the library.
        return itemView.findViewById(id);
    }
}
