/*
 * Start screen that hosts a VoiceStartFragment in the contentVs container, a hint card that
 * changes each time the view is created, an optional banner, and a floating button that appears
 * once the page is scrolled far enough. onMnojStart swaps a SearchResultFragment into the same
 * container and sets status to 1. After that, the floating button recreates the voice fragment
 * instead of calling start on it. Settings live in the "widget_pref" preferences: the no-ads flag,
 * the ad status and the last hint index.
 */
package com.selbedor.voicestart_free;

import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import java.util.ArrayList;

public class FragmentMainStart extends Fragment implements View.OnClickListener,
        View.OnTouchListener{

    private static final String TAG = "myLogs";

    /**
     * Stays false unless the stored no_reklama value is true. On first run false is written to
     * preferences.
     */
    boolean isNoReklama = false;
    SharedPreferences sp;
    private NestedScrollView nsv;
    RelativeLayout rl;
    FrameLayout frameLayout;
    /**
     * Scroll offset, in pixels, above which the floating button is shown.
     */
    int height = 150;
    private FloatingActionButton fab;
    VoiceStartFragment voiceStartFragment;
    String[] slidy;
    int podskaz = 0;
    /**
     * Starts at 0 and becomes 1 in onMnojStart. Nothing in this class sets it back to 0.
     */
    int status = 0;

    BannerAdView mAdView;

    public static final String ARG_REVEAL_SETTINGS = "arg_reveal_settings";
    /**
     * Must be set through setAnimListener before onCreateView for the reveal animation to run.
     */
    AnimationUtils.AnimationFinishedListener animationFinishedListener;

    public static final String STATUS_START = "status_start";
    boolean isStart = false;

    public static final String NASTR_POKUPKA = "nastr_pokupka";
    public static final String NASTR_NO_REKLAMA = "no_reklama";
    public static final String WIDGET_PREF = "widget_pref";
    public static final String PODSKAZKA = "podskazka";
    public static final String NASTR_STATUS_ADS = "status_ads";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isStart = true;
        FragmentManager manager = getActivity().getSupportFragmentManager();

        // getInt returns 0 for a missing key, so only an explicit status of 1 creates the voice
        // fragment with 1. Every other value, or no arguments, uses -1.
        if(getArguments() != null && getArguments().getInt(STATUS_START) == 1){

            voiceStartFragment = VoiceStartFragment.newInstance(1);
            manager.beginTransaction()
                    .replace(R.id.contentVs, voiceStartFragment)
                    .commit();
        }else {
            voiceStartFragment = VoiceStartFragment.newInstance(-1);
            manager.beginTransaction()
                    .replace(R.id.contentVs, voiceStartFragment)
                    .commit();
        }

    }
    /**
     * Packs the reveal settings and the start status, which onCreate and onCreateView read back.
     */
    public static FragmentMainStart newInstance(RevealAnimationSetting revealAnimationSetting,
                                                int status){

        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_REVEAL_SETTINGS, revealAnimationSetting);
        bundle.putInt(STATUS_START, status);

        FragmentMainStart fragment = new FragmentMainStart();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rl = (RelativeLayout) inflater.inflate(R.layout.main_start_layout, container, false);

        SharedPreferences.Editor editor;
        sp = getActivity().getSharedPreferences(WIDGET_PREF, getActivity().MODE_PRIVATE);
        mAdView = rl.findViewById(R.id.adView);

        // On first run both no_reklama and nastr_pokupka are written as false. commit writes
        // synchronously.
        if(sp.contains(NASTR_NO_REKLAMA)){
            isNoReklama = sp.getBoolean(NASTR_NO_REKLAMA, false);
        }else{
            editor = sp.edit();
            editor.putBoolean(NASTR_NO_REKLAMA, isNoReklama);
            editor.putBoolean(NASTR_POKUPKA, false);
            editor.commit();
        }

        // getInt defaults to 0, so the banner is shown only when status_ads is stored as non-zero
        // and no-ads is off.
        if(isNoReklama || sp.getInt(NASTR_STATUS_ADS, 0) == 0){
            rl.findViewById(R.id.card_reklama).setVisibility(View.GONE);

        }else {
            mAdView.setAdUnitId(getString(R.string.baner_start));

            final LinearLayout ll = (LinearLayout) rl.findViewById(R.id.adViewLL);
            // This runs on the UI thread, so it waits for the container's width by posting itself
            // again a second later, leaving the thread free to lay the container out.
            ll.post(new Runnable() {
                @Override
                public void run() {

                    // wait until the banner container has been laid out
                    if(ll.getWidth() == 0){
                        ll.postDelayed(this, 1000);
                        return;
                    }
                    // The flexible size takes its width and height from the FULL_SCREEN size
                    // constant.
                    mAdView.setAdSize(AdSize.flexibleSize(AdSize.FULL_SCREEN.getWidth(),
                            AdSize.FULL_SCREEN.getHeight()));
                    AdRequest adRequest = new AdRequest.Builder().build();
                    mAdView.loadAd(adRequest);
                }
            });
        }

        slidy = getActivity().getResources().getStringArray(R.array.sliydi);

        frameLayout = (FrameLayout) rl.findViewById(R.id.contentVs);

        fab = (FloatingActionButton) rl.findViewById(R.id.floatingActionButton2);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to the top first so the voice area is in view. The scroll listener then
                // hides the button, since the offset drops to 0.
                nsv.scrollTo(0,0);
                if(status == 0){
                    voiceStartFragment.start();
                }else {
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    // After a search result has replaced it, a fresh voice fragment with 1 is put
                    // back in the container.
                    voiceStartFragment = VoiceStartFragment.newInstance(1);

                    manager.beginTransaction()
                            .replace(R.id.contentVs, voiceStartFragment)
                            .commit();
                    fab.hide();
                }

            }
        });
        ((CardView)rl.findViewById(R.id.card_podskaz1)).setOnTouchListener(this);
        ((CardView)rl.findViewById(R.id.card_podskaz1)).setOnClickListener(this);

        // cycle to the next hint on each start
        if(sp.contains(PODSKAZKA)){
            podskaz = sp.getInt(PODSKAZKA, 0);
            // The index counts 0 to 8 and wraps: a stored 3 becomes 4, and a stored 8 becomes 0.
            // On first run the key is missing, so 0 is used and saved. slidy therefore needs at
            // least nine entries.
            podskaz = (podskaz < 8)?++podskaz:0;
        }

        editor = sp.edit();
        editor.putInt(PODSKAZKA, podskaz);
        editor.commit();

        TextView textView = rl.findViewById(R.id.tv_card_podskaz);
        textView.setText(slidy[podskaz]);

        nsv = rl.findViewById(R.id.nestedScrollView);

        nsv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
                                       int oldScrollX, int oldScrollY) {

                Log.d(TAG, "onScrollChange scrollY = " + scrollY + " oldScrollY = " + oldScrollY);

                // With height 150, scrollY 200 shows the button and scrollY 100 hides it.
                if(scrollY > height){
                    fab.show();
                }else {
                    fab.hide();
                }
            }
        });

        // The reveal animation runs only when both the settings argument and the listener are
        // present. Otherwise the layout appears without it.
        if (getArguments() != null && getArguments().getParcelable(ARG_REVEAL_SETTINGS) != null
            && animationFinishedListener != null){
            AnimationUtils.registerCreateShareLinkCircularRevealAnimation(
                    getContext(), rl,
                    getArguments().getParcelable(ARG_REVEAL_SETTINGS),
                    animationFinishedListener);
        }


        return rl;
    }

    public void setAnimListener(
            AnimationUtils.AnimationFinishedListener animationFinishedListener) {
        this.animationFinishedListener = animationFinishedListener;
    }

    /**
     * rl is assigned in onCreateView, so this must be called after the view has been created.
     */
    public void onResumeStart() {

        ((CardView)rl.findViewById(R.id.card_voice_start)).setOnTouchListener(this);
        ((CardView)rl.findViewById(R.id.card_voice_start)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id){

        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // ACTION_UP falls through to ACTION_CANCEL, so both lower the card again.
        switch (event.getAction()) {
            // нажатие
            case MotionEvent.ACTION_DOWN:
                // Raises the pressed card to a translationZ of 16 pixels over 150 ms. The release
                // sets it back to 0 over the same time.
                ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationZ",
                        16);
                animator.setDuration(150);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.start();
                break;
            // отпускание
            case MotionEvent.ACTION_UP:
                // отмена
            case MotionEvent.ACTION_CANCEL:
                animator = ObjectAnimator.ofFloat(v, "translationZ",
                        0);
                animator.setDuration(150);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.start();
                break;


        }
        // Returning false leaves the event unconsumed, so the click listener still gets the tap
        // after the press animation.
        return false;
    }

    public void onMnojStart(ArrayList<Visitka> vizitka_add,
                            ArrayList<String> slovo,
                            ArrayList<SearchRezult> number) {

        // The search results replace the voice fragment in the same container, and the floating
        // button is shown so the user can go back.
        SearchResultFragment fragment = SearchResultFragment.newInstance(vizitka_add, slovo, number);
        FragmentManager manager = getActivity().getSupportFragmentManager();
        status = 1;
        manager.beginTransaction()
                .replace(R.id.contentVs, fragment)
                .commit();
        fab.show();
    }
}
