/*
 * Hosts a video ad and its end-card image in a dialog fragment whose logic lives in a
 * VideoAdsController. The controller is built in onCreate from the fragment's arguments.
 * onCreateView finds the video, image, mute, close and progress views and routes player events,
 * touches, clicks and the back key to it. It then reports the view as ready, and from there the
 * controller switches views on and off, sets the mute icon and turns the close control from a
 * progress countdown into a plain close icon through the public methods.
 */
package ru.pelraro.mrgservice.advertising.internal;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import ru.pelraro.mrgservice.advertising.R;
import ru.pelraro.mrgservice.advertising.internal.controllers.VideoAdsController;

/**
 * Full-screen dialog playing a video ad, then its end-card image. Lifecycle, back, touch and
 * button events go to VideoAdsController, which drives the views through the public methods below.
 */
public class VideoAdsFragment extends AdsBaseFragment {

    private VideoView videoView;
    private ImageView imageView;
    private ImageButton muteButton;
    private TextView closeButton;
    private ProgressBar closeProgress;
    private VideoAdsController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new VideoAdsController(this, getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back goes to the controller without the dialog's default handling, so the controller
        // decides what back does during the ad.
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.video_ads, container, false);
        videoView = rootView.findViewById(R.id.video);
        imageView = rootView.findViewById(R.id.image);
        muteButton = rootView.findViewById(R.id.mute_button);
        closeButton = rootView.findViewById(R.id.close_button);
        closeProgress = rootView.findViewById(R.id.close_progress);
        // The close control starts with this background; setCloseButtonBackground later swaps it
        // for the plain close icon.
        closeButton.setBackground(VectorDrawableCompat.create(getResources(), R.drawable.ic_close_back, null));
        // Prepared and completion events come from the VideoView's MediaPlayer once
        // showVideoAdFromPath has set a path; the player is handed on with each event.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                controller.onVideoPrepared(mp);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                controller.onVideoComplete(mp);
            }
        });
        // Returning true consumes every touch on the video, while only ACTION_DOWN reaches the
        // controller, so one gesture gives one onVideoTouch call however many move and up events
        // follow.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    controller.onVideoTouch();
                }
                return true;
            }
        });
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onImageClick();
            }
        });
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onMuteButtonClick();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onCloseButtonClick();
            }
        });
        // Called last so all five view fields are set before the controller uses them.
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

    public void showVideoAdFromPath(String path) {
        videoView.setVideoPath(path);
    }

    public void showImageAdDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void showImageBanner() {
        imageView.setVisibility(View.VISIBLE);
    }

    public void showVideoView() {
        videoView.setVisibility(View.VISIBLE);
    }

    /**
     * GONE here and for the mute button frees their layout space, while hideCloseButton uses
     * INVISIBLE, which keeps the close control's space.
     */
    public void hideVideoView() {
        videoView.setVisibility(View.GONE);
    }

    public void showMuteButton() {
        muteButton.setVisibility(View.VISIBLE);
    }

    public void hideMuteButton() {
        muteButton.setVisibility(View.GONE);
    }

    /**
     * The mute button is one view whose icon is swapped: sound-off here, sound-on in
     * showUnmutedButton.
     */
    public void showMuteddButton() {
        muteButton.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_off, null));
    }

    public void showUnmutedButton() {
        muteButton.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null));
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    /**
     * Sets the bar shown with the close control; the value is measured against the bar's max,
     * which is 100 for a ProgressBar unless the layout sets another.
     */
    public void setCloseButtonProgress(int progress) {
        closeProgress.setProgress(progress);
    }

    public void setCloseButtonBackground() {
        // Final close state: text cleared, plain close icon, progress hidden.
        closeButton.setText("");
        closeButton.setBackground(VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null));
        closeProgress.setVisibility(View.INVISIBLE);
    }
}
