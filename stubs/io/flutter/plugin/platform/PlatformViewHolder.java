// Stand-in for a Flutter platform view holder: shows or hides its view.
package io.flutter.plugin.platform;

import android.view.View;

public final class PlatformViewHolder {
    public final View view;

    public PlatformViewHolder(View view) {
        this.view = view;
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
