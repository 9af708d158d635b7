/*
 * Wraps the inflated main layout and holds typed references to its nine required child views plus
 * the FrameLayout root. Callers get an instance from inflate, which inflates the layout and hands
 * the result to bind, or they call bind directly on a view that already exists. bind looks up each
 * view by ID and fails fast with a NullPointerException that names the first missing one. All
 * fields are final and set once in the private constructor.
 */
package org.calrolor.csd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.calrolor.csd.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull public final WebView webview;
    @NonNull public final ProgressBar progress;
    @NonNull public final LinearLayout offline;
    @NonNull public final FrameLayout loading;
    @NonNull public final Button retry;
    @NonNull public final FrameLayout fullscreen;
    @NonNull public final SwipeRefreshLayout swipe;
    @NonNull public final BottomNavigationView bottomNav;
    @NonNull public final FrameLayout content;

    private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull WebView webview,
                                @NonNull ProgressBar progress, @NonNull LinearLayout offline,
                                @NonNull FrameLayout loading, @NonNull Button retry,
                                @NonNull FrameLayout fullscreen, @NonNull SwipeRefreshLayout swipe,
                                @NonNull BottomNavigationView bottomNav, @NonNull FrameLayout content) {
        this.rootView = rootView;
        this.webview = webview;
        this.progress = progress;
        this.offline = offline;
        this.loading = loading;
        this.retry = retry;
        this.fullscreen = fullscreen;
        this.swipe = swipe;
        this.bottomNav = bottomNav;
        this.content = content;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes a null parent and no attach, so the caller must add getRoot() to a view hierarchy
        // itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToParent false so that inflate returns the layout's own root
        // rather than the parent, and attachment is then done by addView below. When
        // attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Views are looked up in alphabetical ID order. Each lookup reuses the single id variable,
        // so a failure reports exactly the ID that was not found.
        int id = R.id.bottom_nav;
        BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
        if (bottomNav == null) {
            throw missing(rootView, id);
        }

        id = R.id.content;
        FrameLayout content = ViewBindings.findChildViewById(rootView, id);
        if (content == null) {
            throw missing(rootView, id);
        }

        id = R.id.fullscreen;
        FrameLayout fullscreen = ViewBindings.findChildViewById(rootView, id);
        if (fullscreen == null) {
            throw missing(rootView, id);
        }

        id = R.id.loading;
        FrameLayout loading = ViewBindings.findChildViewById(rootView, id);
        if (loading == null) {
            throw missing(rootView, id);
        }

        id = R.id.offline;
        LinearLayout offline = ViewBindings.findChildViewById(rootView, id);
        if (offline == null) {
            throw missing(rootView, id);
        }

        id = R.id.progress;
        ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
        if (progress == null) {
            throw missing(rootView, id);
        }

        id = R.id.retry;
        Button retry = ViewBindings.findChildViewById(rootView, id);
        if (retry == null) {
            throw missing(rootView, id);
        }

        id = R.id.swipe;
        SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
        if (swipe == null) {
            throw missing(rootView, id);
        }

        id = R.id.webview;
        WebView webview = ViewBindings.findChildViewById(rootView, id);
        if (webview == null) {
            throw missing(rootView, id);
        }

        // The cast assumes the layout root is a FrameLayout. Any other root type throws
        // ClassCastException here, and only after every child lookup has succeeded.
        return new ActivityMainBinding(
                (FrameLayout) rootView, webview, progress, offline, loading, retry,
                fullscreen, swipe, bottomNav, content);
    }

    @NonNull
    private static NullPointerException missing(@NonNull View rootView, int id) {
        // Converts the numeric ID to its full resource name so the error message is readable. The
        // exception is returned rather than thrown so that callers write throw missing(...), which
        // lets the compiler see that the branch ends.
        String resourceName = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
