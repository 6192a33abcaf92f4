// Stand-in for a Flutter platform view holder: c shows or hides its view.
package io.flutter.plugin.platform;

import android.view.View;

public final class k_2 {
    public final View view;

    public k_2(View view) {
        this.view = view;
    }

    public void c(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
