/*
 * Runs the startup sequence: it gets intro screen data, shows each ad page in turn with a
 * countdown, then shows the intro page with its sign-in, sign-up and continue actions, or closes
 * at once when there is nothing to show. onCreateView locks the drawer and decides whether ads may
 * appear today. It then either requests the data from Networking or, if the data is already held,
 * resumes at introScreenPosition. setIntro(IntroScreens) builds the page-indicator circles and
 * starts from the first ad. Each ad runs a 100 ms tick through the shared Handler that counts the
 * progress bar down and then advances the position. closeIntroWithoutAction returns control to
 * MainActivity.
 */
package sk.quavebex.smartiptv.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Calendar;
import java.util.Date;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Constants;
import sk.quavebex.smartiptv.data.IntroScreenAdsData;
import sk.quavebex.smartiptv.data.IntroScreens;
import sk.quavebex.smartiptv.listeners.AnimateFirstDisplayListener;
import sk.quavebex.smartiptv.networking.Networking;

public class IntroFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    /**
     * Index into the ads list. Once it reaches the list size, setNextIntro shows the intro page
     * instead.
     */
    public int introScreenPosition;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    private Handler handler = new Handler();
    private IntroScreens introScreens;
    /**
     * Starts true and is cleared in onCreateView when ads were already shown on the current
     * calendar day.
     */
    private boolean showAdds = true;
    private DisplayImageOptions options;
    /**
     * Counted in tenths of a second: a 5 second countdown is 50 ticks of 100 ms.
     */
    private int progressBarCountdown;

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick lowers the count by one and redraws the bar. A bar starting at 50 reaches
            // 0 after about 5 seconds, and the next page is then shown.
            progressBarCountdown--;
            ProgressBar progressBar = rootView.findViewById(R.id.countdown_progressBar);
            progressBar.setProgress(progressBarCountdown);
            if (progressBarCountdown > 0) {
                handler.postDelayed(this, 100);
            } else {
                introScreenPosition++;
                setNextIntro();
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_intro, container, false);

        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        if (getActivity() != null) {
            ((MainActivity) getActivity()).lockDrawer(true);
        }

        if (getContext() != null) {
            SharedPreferences preferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
            long lastShowTime = preferences.getLong("lastAddsShow", 0);
            // A value of 0 means ads have never been shown, or were reset. A matching year and
            // day-of-year means they were shown today. An ad shown at 23:50 and an app reopened at
            // 00:10 fall on different days, so the ads appear again.
            if (lastShowTime != 0) {
                Calendar today = Calendar.getInstance();
                Calendar lastShowDate = Calendar.getInstance();
                lastShowDate.setTime(new Date(lastShowTime));
                if (today.get(Calendar.YEAR) == lastShowDate.get(Calendar.YEAR)
                        && today.get(Calendar.DAY_OF_YEAR) == lastShowDate.get(Calendar.DAY_OF_YEAR)) {
                    showAdds = false;
                }
            }
        }

        TextView continueTextView = rootView.findViewById(R.id.continue_textView);
        continueTextView.setOnClickListener(this);

        Button signInButton = rootView.findViewById(R.id.sign_in_button);
        Button signUpButton = rootView.findViewById(R.id.sign_up_button);
        signInButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);

        // introScreens outlives the view while the fragment instance lives, so a recreated view
        // skips the request and continues from the current position.
        if (introScreens == null) {
            Networking.getIntroScreenRequest(this);
        } else {
            setNextIntro();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The countdown stops with its view; a view made again resumes the flow in onCreateView.
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.continue_textView:
                closeIntroWithoutAction();
                break;
            case R.id.sign_in_button:
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showSignIn(null);
                }
                break;
            case R.id.sign_up_button:
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).showRegistration();
                }
                break;
            // Tapping the close icon on an ad advances one page and detaches the listener, so a
            // fast second tap cannot skip another ad. setAds attaches it again for the next ad.
            case R.id.close_imageView:
                introScreenPosition++;
                setNextIntro();
                view.setOnClickListener(null);
                break;
        }
    }

    /**
     * Null data closes the intro at once. Otherwise the sequence restarts at the first ad with one
     * indicator circle per ad.
     */
    public void setIntro(IntroScreens introScreens) {
        if (introScreens != null) {
            this.introScreens = introScreens;
            introScreenPosition = 0;
            setCircleLayout();
            setNextIntro();
        } else {
            closeIntroWithoutAction();
        }
    }

    public void setNextIntro() {
        // Pending ticks are cancelled first so that only one countdown runs. Without this, closing
        // an ad by hand would leave the old runnable to advance the position a second time.
        handler.removeCallbacks(progressRunnable);
        // With two ads, positions 0 and 1 show ads, and position 2 shows the intro page, or closes
        // when there is no intro data. With showAdds false, the ads are skipped entirely.
        if (showAdds && introScreens.getIntroScreenAdsDataList().size() > introScreenPosition) {
            rootView.findViewById(R.id.ads_include).setVisibility(View.VISIBLE);
            setAds(introScreenPosition);
        } else {
            if (introScreens.getIntroScreenData() != null) {
                rootView.findViewById(R.id.intro_include).setVisibility(View.VISIBLE);
                setIntro();
            } else {
                closeIntroWithoutAction();
            }
        }
    }

    public void setAds(int position) {
        // Tells MainActivity which screen is currently presented.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).present = Constants.PRESENT_INTRO_ADDS;
        }
        if (getContext() != null) {
            SharedPreferences preferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
            // Stamped on every ad shown, so the day check in onCreateView suppresses ads on later
            // openings the same day.
            preferences.edit().putLong("lastAddsShow", System.currentTimeMillis()).apply();
        }
        setSelectedCircle(position);
        IntroScreenAdsData data = introScreens.getIntroScreenAdsDataList().get(position);
        ImageView closeImageView = rootView.findViewById(R.id.close_imageView);
        closeImageView.setOnClickListener(this);
        ImageView mainImageView = rootView.findViewById(R.id.ads_background_imageView);
        ImageLoader.getInstance().displayImage(data.getBackground(), mainImageView, options, animateFirstListener);
        ProgressBar progressBar = rootView.findViewById(R.id.countdown_progressBar);
        // The server countdown is in seconds and is converted to 100 ms ticks: 3 seconds gives 30.
        // Max and progress are both set to 30, so the bar starts full.
        progressBarCountdown = data.getCloseButtonCountdown() * 10;
        progressBar.setMax(progressBarCountdown);
        progressBar.setProgress(progressBarCountdown);
        // The first tick is posted 100 ms later; progressRunnable keeps re-posting itself until
        // the count reaches zero.
        handler.postDelayed(progressRunnable, 100);
    }

    public void setIntro() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).present = Constants.PRESENT_INTRO;
        }
        ImageView mainImageView = rootView.findViewById(R.id.background_imageView);
        ImageLoader.getInstance().displayImage(introScreens.getIntroScreenData().getBackground(), mainImageView, options, animateFirstListener);

        ImageView logoImageView = rootView.findViewById(R.id.imageView);
        ImageLoader.getInstance().displayImage(introScreens.getIntroScreenData().getLogo(), logoImageView, options, animateFirstListener);

        TextView continueTextView = rootView.findViewById(R.id.continue_textView);
        Button signInButton = rootView.findViewById(R.id.sign_in_button);
        Button signUpButton = rootView.findViewById(R.id.sign_up_button);
        // Disabled actions are made INVISIBLE, which keeps their layout space. Nothing here makes
        // them visible again.
        if (!introScreens.getIntroScreenData().isRegisterButton()) {
            signUpButton.setVisibility(View.INVISIBLE);
        }
        if (!introScreens.getIntroScreenData().isLoginButton()) {
            signInButton.setVisibility(View.INVISIBLE);
        }
        if (!introScreens.getIntroScreenData().isTrialButton()) {
            continueTextView.setVisibility(View.INVISIBLE);
        }

        TextView titleTextView = rootView.findViewById(R.id.title_textView);
        TextView subtitleTextView = rootView.findViewById(R.id.sub_title_textView);
        titleTextView.setText(introScreens.getIntroScreenData().getHeader());
        subtitleTextView.setText(introScreens.getIntroScreenData().getSubTitle());
    }

    public void closeIntroWithoutAction() {
        if (getActivity() != null && getContext() != null) {
            // Requests account info, closes the intro, shows the action bar, unlocks the drawer
            // and refreshes the channel list. Nothing happens unless both the activity and the
            // context are attached.
            Networking.getMyAccountInfo(((MainActivity) getActivity()));
            ((MainActivity) getActivity()).closeIntroScreen();
            ((MainActivity) getActivity()).getSupportActionBar().show();
            ((MainActivity) getActivity()).lockDrawer(false);
            ((MainActivity) getActivity()).channelFragment.refreshChannels();
        }
    }

    public void setCircleLayout() {
        LinearLayout circleLayout = rootView.findViewById(R.id.circle_layout);

        // Adds one outline circle per ad, with the same start and end margin on each.
        for (int i = 0; i < introScreens.getIntroScreenAdsDataList().size(); i++) {
            ImageView imageView = new ImageView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMarginStart((int) getResources().getDimension(R.dimen.fragment_intro_circle_image_view_margin_start_end));
            layoutParams.setMarginEnd((int) getResources().getDimension(R.dimen.fragment_intro_circle_image_view_margin_start_end));
            imageView.setLayoutParams(layoutParams);
            imageView.setImageResource(R.drawable.intro_circle_outline_black);
            circleLayout.addView(imageView);
        }
    }

    public void setSelectedCircle(int position) {
        LinearLayout circleLayout = rootView.findViewById(R.id.circle_layout);
        // Fills the circle at position and outlines all the others. A position past the last child
        // leaves every circle outlined.
        for (int i = 0; i < circleLayout.getChildCount(); i++) {
            ImageView imageView = (ImageView) circleLayout.getChildAt(i);
            if (i == position) {
                imageView.setImageResource(R.drawable.intro_circle_black);
            } else {
                imageView.setImageResource(R.drawable.intro_circle_outline_black);
            }
        }
    }
}
