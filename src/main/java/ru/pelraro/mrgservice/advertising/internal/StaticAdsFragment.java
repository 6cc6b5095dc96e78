/*
 * Hosts a static image ad in a dialog fragment whose logic lives in a StaticAdsController. The
 * controller is built in onCreate from the fragment's arguments, so it exists before the dialog
 * and view callbacks use it. onCreateView wires image and close clicks to it and then reports the
 * view as ready. After that the controller calls back into positionImageView, showImageAdDrawable
 * and showCloseButton.
 */
package ru.pelraro.mrgservice.advertising.internal;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.pelraro.mrgservice.advertising.R;
import ru.pelraro.mrgservice.advertising.internal.controllers.StaticAdsController;

/**
 * Full-screen dialog showing a static image ad. Lifecycle, back, image and close events go to
 * StaticAdsController, which drives the views through the public methods below.
 */
public class StaticAdsFragment extends AdsBaseFragment {

    private ImageView imageView;
    private ImageButton closeButton;
    private StaticAdsController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new StaticAdsController(this, getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Dialog subclass exists only to send the back key to the controller without calling
        // the default handling, so back does not close the dialog by itself.
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.static_ads, container, false);
        imageView = rootView.findViewById(R.id.image);
        closeButton = rootView.findViewById(R.id.close_button);
        closeButton.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onImageClick();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onCloseButtonClick();
            }
        });
        // Runs after both view fields are assigned, since the controller may call the methods
        // below straight away.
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

    /**
     * Replaces the image's layout params with a fixed size centred by gravity; any int the params
     * accept, such as MATCH_PARENT, is passed straight through.
     */
    public void positionImageView(int width, int height) {
        imageView.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    }

    public void showImageAdDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }
}
