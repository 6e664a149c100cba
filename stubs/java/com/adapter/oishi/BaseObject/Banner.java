// Stand-in for the in-app notification Banner library used by BaseDialogFragment (it is called
// without an import, hence this package): inflates a layout and shows it over the top (or bottom) of
// a root view group; it hides itself after a duration (0 = stays) or on dismissBanner().
package com.adapter.oishi.BaseObject;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class Banner {
    public static final int TOP = 0;
    public static final int BOTTOM = 1;
    private static Banner instance;

    private final ViewGroup root;
    private final int position;
    private final View bannerView;
    private long durationMs = 4000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hide = this::dismissBanner;

    private Banner(ViewGroup root, Activity activity, int position, int layoutId) {
        this.root = root;
        this.position = position;
        bannerView = LayoutInflater.from(activity != null ? activity : root.getContext()).inflate(layoutId, root, false);
    }

    /** Builds a banner from layoutId for the view group view (or the root of view); it becomes getInstance(). */
    public static Banner make(View view, Activity activity, int position, int layoutId) {
        if (instance != null) instance.dismissBanner();
        ViewGroup root = view instanceof ViewGroup ? (ViewGroup) view : (ViewGroup) view.getRootView();
        instance = new Banner(root, activity, position, layoutId);
        return instance;
    }

    /** The banner made last, or null before the first make(). */
    public static Banner getInstance() { return instance; }

    public View getBannerView() { return bannerView; }

    public Banner setDuration(long durationMs) { this.durationMs = durationMs; return this; }

    public boolean isShowing() { return bannerView.getParent() != null; }

    public Banner show() {
        if (!isShowing()) {
            if (root instanceof FrameLayout) {
                root.addView(bannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, position == BOTTOM ? Gravity.BOTTOM : Gravity.TOP));
            } else {
                root.addView(bannerView, position == BOTTOM ? -1 : 0);
            }
            bannerView.bringToFront();
        }
        handler.removeCallbacks(hide);
        if (durationMs > 0) handler.postDelayed(hide, durationMs);
        return this;
    }

    public void dismissBanner() {
        handler.removeCallbacks(hide);
        ViewParent parent = bannerView.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(bannerView);
    }
}
