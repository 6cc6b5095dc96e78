/*
 * Full-screen dialog fragment that shows a playable ad in a WebView, with a background image, a
 * loading spinner and a close button ringed by a progress indicator. A PlayableAdsController,
 * built in onCreate from the fragment arguments, receives lifecycle, back-press and close-click
 * events. The controller drives the screen back through the public show, hide and set methods.
 * Those methods need the views, which are bound in onCreateView before the controller's
 * onViewCreated runs. The window is kept in immersive full-screen mode, and the close controls are
 * shifted clear of a display cutout.
 */
package ru.pelraro.mrgservice.advertising.internal;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.pelraro.mrgservice.advertising.R;
import ru.pelraro.mrgservice.advertising.internal.controllers.PlayableAdsController;

public class PlayableAdsFragment extends AdsBaseFragment {

    private final static FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * Views are bound in setupView and are null before onCreateView, so the public UI methods must
     * not run earlier.
     */
    private WebView webView;
    private ImageView backgroundImage;
    private ProgressBar progressBar;
    private TextView closeButton;
    private ProgressBar closeProgress;
    private PlayableAdsController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Created here, before any view exists, so the dialog's back handler and the view
        // callbacks find it ready.
        controller = new PlayableAdsController(this, arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses go to the controller instead of dismissing the dialog directly.
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be bound before onViewCreated, since the controller may call the show and
        // hide methods right away.
        View rootView = setupView(inflater, container);
        controller.onViewCreated();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.playable_ads, container, false);
        webView = rootView.findViewById(R.id.webview);
        backgroundImage = rootView.findViewById(R.id.image);
        closeButton = rootView.findViewById(R.id.close_button);
        progressBar = rootView.findViewById(R.id.progress_bar);
        closeProgress = rootView.findViewById(R.id.close_progress);
        setupWebView(webView);
        setupCloseButton(closeButton, closeProgress);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Reapplies the full-screen flags on every window focus change, so the system bars are
            // hidden again after the window regains focus.
            rootView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    setFullScreenMode();
                }
            });
        }
        return rootView;
    }

    private void setupCloseButton(TextView closeButton, ProgressBar closeProgress) {
        // Starts with the ring background and a visible progress indicator.
        // setCloseButtonBackground later switches to the close icon, clears the text and hides the
        // progress.
        setCloseButtonCleanBackground();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onCloseButtonClick();
            }
        });
        // Cutout insets exist only from Android P, so the margin adjustment is registered only
        // there. Each of the two views gets its own listener and is shifted by its own margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeButton.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(v, insets);
                    return insets;
                }
            });
            closeProgress.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(v, insets);
                    return insets;
                }
            });
        }
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    public void setCloseButtonProgress(int progress) {
        closeProgress.setProgress(progress);
    }

    public void setCloseButtonCleanBackground() {
        VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_close_back, null);
        closeButton.setBackground(vectorDrawableCompat);
        closeProgress.setVisibility(View.VISIBLE);
    }

    public void setCloseButtonBackground() {
        VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setText("");
        closeButton.setBackground(vectorDrawableCompat);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    private void setupWebView(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        // A minimum font size of 1 keeps the page's small text from being enlarged by the
        // WebView's default minimum.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);
        webView.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }

    private void updatePosition(View view, WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The true tag marks a view as already shifted, so later inset passes do not add the
            // margins again. For example, a top cutout inset of 80 px grows the top margin by 80
            // only once.
            if (windowInsets.getDisplayCutout() != null && view.getTag() == null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                params.rightMargin += windowInsets.getDisplayCutout().getSafeInsetRight();
                params.topMargin += windowInsets.getDisplayCutout().getSafeInsetTop();
                view.setTag(true);
                view.setLayoutParams(params);
                view.requestLayout();
                windowInsets.consumeDisplayCutout();
            }
        }
    }


    public WebView getWebView() {
        return webView;
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    public void showImageBackground(final Drawable drawable) {
        backgroundImage.setImageDrawable(drawable);
        backgroundImage.setVisibility(View.VISIBLE);
    }

    public void hideImageBackground() {
        backgroundImage.setVisibility(View.GONE);
    }

    private void setFullScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View decorView = getDialog().getWindow().getDecorView();
            // Sticky immersive mode exists only from KitKat, so older versions get the other flags
            // alone.
            int options = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 0;
            decorView.setSystemUiVisibility(
                    // hide system bars; sticky immersive mode where available
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | options);
        }
    }

    public void showAdsData(String data) {
        // With no base URL, relative links in the HTML cannot resolve to the campaign's cache
        // folder.
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    public void showAdsFromFilePath(String filePath) {
        webView.loadUrl("file://" + filePath);
    }
}
