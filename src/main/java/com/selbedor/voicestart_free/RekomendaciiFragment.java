/*
 * Shows a screen of recommendation cards and three action buttons, with an optional Yandex banner
 * ad at the top. When the view is created, the fragment reads the ad flags from widget_pref,
 * writing defaults on first use. It loads the banner only when ads are not disabled and a status
 * flag is non-zero; otherwise it hides the ad card. Instances come from newInstance, whose reveal
 * settings onCreateView hands to AnimationUtils together with the listener from setAnimListener.
 * Cards lift on touch through onTouch, and the buttons open system or external screens through
 * onClick.
 */
package com.selbedor.voicestart_free;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

public class RekomendaciiFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    public static final String ARG_REVEAL_SETTINGS = "arg_reveal_settings";
    public static final String WIDGET_PREF = "widget_pref";
    public static final String NASTR_NO_REKLAMA = "no_reklama";
    public static final String NASTR_POKUPKA = "nastr_pokupka";
    public static final String NASTR_STATUS_ADS = "status_ads";
    SharedPreferences sp;
    boolean isNoReklama = false;
    AnimationUtils.AnimationFinishedListener animationFinishedListener;
    BannerAdView mAdView;

    /**
     * The settings go into the arguments bundle so they survive fragment re-creation; onCreateView
     * reads them without a null check, so the fragment must be built here.
     */
    public static RekomendaciiFragment newInstance(RevealAnimationSetting revealAnimationSetting) {
        Bundle args = new Bundle();

        args.putParcelable(ARG_REVEAL_SETTINGS, revealAnimationSetting);
        RekomendaciiFragment rekomendaciiFragment = new RekomendaciiFragment();
        rekomendaciiFragment.setArguments(args);
        return rekomendaciiFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View viewFragment = inflater.inflate(R.layout.fragment_rekomendacii, null);
       sp = getActivity().getSharedPreferences(
                WIDGET_PREF, getActivity().MODE_PRIVATE);
       mAdView = viewFragment.findViewById(R.id.adView);

        // On first use the key is absent, so both flags are written as false with a synchronous
        // commit and isNoReklama stays false.
        if (sp.contains(NASTR_NO_REKLAMA)) {
            isNoReklama = sp.getBoolean(NASTR_NO_REKLAMA, false);
        } else {
            final SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(NASTR_NO_REKLAMA, isNoReklama);
            editor.putBoolean(NASTR_POKUPKA, false);
            editor.commit();
        }
        // status_ads defaults to 0, so an absent key hides the ad card just as a disabled-ads flag
        // does.
        if (!isNoReklama && sp.getInt(NASTR_STATUS_ADS, 0)!=0) {
            mAdView.setAdUnitId(getString(R.string.baner_start));
            final LinearLayout ll = viewFragment.findViewById(R.id.adViewLL);
            ll.post(new Runnable() {
                @Override
                public void run() {
                    // This runs on the UI thread inside post; until the layout reports a width it
                    // posts itself again a second later.
                    if(ll.getWidth() == 0){
                        ll.postDelayed(this, 1000);
                        return;
                    }
                    // The measured width only decides when loading starts; the banner size itself
                    // comes from the full-screen dimensions.
                    mAdView.setAdSize(AdSize.flexibleSize(AdSize.FULL_SCREEN.getWidth(), AdSize.FULL_SCREEN.getHeight()));
                    final AdRequest adRequest =
                            new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                }
            });
        }else{
            viewFragment.findViewById(R.id.card_reklama).setVisibility(View.GONE);
        }
        ((CardView) viewFragment.findViewById(R.id.card_recom1)).setOnTouchListener(this);
        ((CardView) viewFragment.findViewById(R.id.card_recom2)).setOnTouchListener(this);
        ((CardView) viewFragment.findViewById(R.id.card_recom3)).setOnTouchListener(this);
        ((CardView) viewFragment.findViewById(R.id.card_recom1)).setOnClickListener(this);
        ((CardView) viewFragment.findViewById(R.id.card_recom2)).setOnClickListener(this);
        ((CardView) viewFragment.findViewById(R.id.card_recom3)).setOnClickListener(this);

        viewFragment.findViewById(R.id.btn_recom_nastr).setOnClickListener(this);
        viewFragment.findViewById(R.id.btn_recom_obn).setOnClickListener(this);
        viewFragment.findViewById(R.id.btn_recom_video).setOnClickListener(this);
        // The listener is passed by value here, so it is null unless setAnimListener ran before
        // this view was created.
        AnimationUtils.registerCreateShareLinkCircularRevealAnimation(getContext(), viewFragment,
                (RevealAnimationSetting) getArguments().getParcelable(ARG_REVEAL_SETTINGS), animationFinishedListener);

        return viewFragment;
    }

    /**
     * Must be called before onCreateView; a later call changes only the field, not the listener
     * already registered with the animation.
     */
    public void setAnimListener(AnimationUtils.AnimationFinishedListener animListener) {
        animationFinishedListener = animListener;
    }
    @Override
    public void onClick(View v) {

        // A device with no activity for the screen or link shows the error text instead.
        try {
        switch (v.getId()) {

            case R.id.btn_recom_nastr:
                // Opens the system search settings screen.
                startActivity(new Intent("android.search.action.SEARCH_SETTINGS"));
                break;
            // Opens the Google search app's store listing through the market URI scheme.
            case R.id.btn_recom_obn:
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=com.google.android.googlequicksearchbox")));
                break;
            case R.id.btn_recom_video:
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://www.youtube.com/watch?v=zg-kQ5ikXIU")));
                break;
        }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On press the view's translationZ rises to 16 over 150 ms with deceleration; on release
        // it returns to 0 with acceleration.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                ObjectAnimator animator =
                        ObjectAnimator.ofFloat(v, "translationZ",16);
                animator.setDuration(150);
                animator.setInterpolator(
                        new DecelerateInterpolator());
                animator.start();
                break;
            }

            case MotionEvent.ACTION_UP:
            // CANCEL shares the UP branch so an interrupted or dragged-off gesture still drops the
            // card back to rest.
            case MotionEvent.ACTION_CANCEL: {
                ObjectAnimator animator =
                        ObjectAnimator.ofFloat(v, "translationZ",0);
                animator.setDuration(150);
                animator.setInterpolator(
                        new AccelerateInterpolator());
                animator.start();
                break;
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still runs
        // and onClick fires.
        return false;
    }

}
