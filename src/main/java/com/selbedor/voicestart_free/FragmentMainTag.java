/*
 * Shows a menu of six cards. Tapping a card reports a section index and the last touch position to
 * the host activity through onViborTag. On first view the private preferences decide whether a
 * banner is loaded, and defaults are written when the no-ads key is missing. Until the last intro
 * key exists, onResume starts a worker thread that waits for layout and then messages the handler:
 * perebVved picks the first unfinished step, startVvedenie scrolls and shows a tap-target prompt
 * on that card, and pressing the card records the step and moves on. While a prompt exists, card
 * clicks and touch animations are ignored.
 */
package com.selbedor.voicestart_free;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;

import java.util.concurrent.TimeUnit;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

//Вызов главного окна приложения, перечень интерфейсов которое будет использовать приложение
public class FragmentMainTag extends Fragment implements View.OnClickListener, View.OnTouchListener{

    /**
     * The host activity must implement this. tekFragm is the section index chosen in onClick (0 to
     * 5), and x, y are the coordinates last recorded in onTouch, adjusted for the current scroll
     * offset.
     */
    public interface onViborTag {
        void onVibor(int tekFragm, float x, float y);
    }

    public static final String ARG_REVEAL_SETTINGS = "arg_reveal_settings";
    private static final String TAG = "myLogs";
    /**
     * Starts as false and is stored as-is when the key is missing, so the banner is allowed by
     * default.
     */
    boolean isNoReklama = false;

    /**
     * Read only in onCreateView when the reveal is registered, so setAnimListener must be called
     * before the view is created for the listener to take part.
     */
    AnimationUtils.AnimationFinishedListener animationFinishedListener;
    public static final String WIDGET_PREF = "widget_pref";
    public static final String NASTR_NO_REKLAMA = "no_reklama";
    /**
     * The banner is shown only when this stored int is non-zero; a missing key reads as 0.
     */
    public static final String NASTR_STATUS_ADS = "status_ads";
    public static final String NASTR_POKUPKA = "nastr_pokupka";
    //Ключи настроек пройденных шагов введения
    public static final String[] VVEDENIE = {"vvedenie_kont", "vvedenie_pril", "vvedenie_nastr", "vvedenie_deistv",
            "vvedenie_izbr", "vvedenie_komand"};

    BannerAdView mAdView;
    /**
     * Set in onAttach and used by onClick.
     */
    onViborTag viborTag;

    /**
     * Stores the reveal settings as arguments so that onCreateView can run the circular reveal. A
     * fragment built with the plain constructor has no arguments and skips the reveal.
     */
    public static FragmentMainTag newInstance(RevealAnimationSetting revealSettings) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_REVEAL_SETTINGS, revealSettings);
        FragmentMainTag fragment = new FragmentMainTag();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A failing cast is rethrown with the activity's name, so a host that lacks the
            // interface fails at attach time rather than on the first card click.
            viborTag = (onViborTag) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    SharedPreferences sp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.main_tag_layout, container, false);

        // onResume and the prompt listener also use sp, so they depend on onCreateView having run
        // first.
        sp = getActivity().getSharedPreferences(WIDGET_PREF, getActivity().MODE_PRIVATE); //Читаем настройки
        mAdView = rootView.findViewById(R.id.adView);

        //Настройка показа рекламы
        //Если не назначена, устанавливаем по умолчанию
        if(!sp.contains(NASTR_NO_REKLAMA)){
            // First run: stores false for both flags. commit writes synchronously, so the key
            // exists for later reads.
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(NASTR_NO_REKLAMA, isNoReklama);
            editor.putBoolean(NASTR_POKUPKA,false);
            editor.commit();
        }else isNoReklama = sp.getBoolean(NASTR_NO_REKLAMA,false);
        //Показываем рекламу если она не отключена
        if(!isNoReklama&&sp.contains(VVEDENIE[5])&&sp.getInt(NASTR_STATUS_ADS,0)!=0){

            // The banner is configured only when ads are not switched off, the intro's last step
            // (VVEDENIE[5]) is recorded, and the stored ad status is non-zero.
            mAdView.setAdUnitId(getString(R.string.baner_tag));
            final LinearLayout ll = rootView.findViewById(R.id.adViewLL);
            ll.post(new Runnable() {
                @Override
                public void run() {
                    // Until the container has a width this posts itself again a second later,
                    // leaving the UI thread free to lay it out.
                    if (ll.getWidth()==0){
                        ll.postDelayed(this, 1000);
                        return;
                    }
                    // Определение AdSize
                    mAdView.setAdSize(AdSize.flexibleSize(AdSize.FULL_SCREEN.getWidth(),
                            AdSize.FULL_SCREEN.getHeight()));
                    // Создание объекта запроса
                    // Использование класса AdRequest.Builder
                    // для настройки дополнительных параметров
                    final AdRequest adRequest = new AdRequest.Builder().build();
                    // Запуск загрузки объявления
                    mAdView.loadAd(adRequest);
                }
            });

        }else{
            // Hides the whole ad card, so it takes no space in the layout.
            rootView.findViewById(R.id.card_reklama).setVisibility(View.GONE);
        }
        //Поиск элементов
        scrollView = rootView.findViewById(R.id.nestedScrollView);
        // The children of llcontent are card rows. onTouch adds a row's offset to turn card-local
        // touch coordinates into content coordinates.
        llcontent = rootView.findViewById(R.id.content);

        ((CardView)rootView.findViewById(R.id.card_deistv)).setOnTouchListener(this);
        ((CardView)rootView.findViewById(R.id.card_kont)).setOnTouchListener(this);
        ((CardView)rootView.findViewById(R.id.card_pril)).setOnTouchListener(this);
        ((CardView)rootView.findViewById(R.id.card_nastr)).setOnTouchListener(this);
        ((CardView)rootView.findViewById(R.id.card_comands)).setOnTouchListener(this);
        ((CardView)rootView.findViewById(R.id.card_izbr)).setOnTouchListener(this);

        ((CardView)rootView.findViewById(R.id.card_kont)).setOnClickListener(this);
        ((CardView)rootView.findViewById(R.id.card_pril)).setOnClickListener(this);
        ((CardView)rootView.findViewById(R.id.card_nastr)).setOnClickListener(this);
        ((CardView)rootView.findViewById(R.id.card_deistv)).setOnClickListener(this);
        ((CardView)rootView.findViewById(R.id.card_comands)).setOnClickListener(this);
        ((CardView)rootView.findViewById(R.id.card_izbr)).setOnClickListener(this);

        // Message 0 comes from the waiting thread started in onResume; it starts the intro from
        // the first step not yet done, unless the fragment has left its activity meanwhile.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if(msg.what == STATUS_STOP && isAdded()){
                    perebVved(0);
                }
            }
        };

        // The reveal runs only for fragments created through newInstance, which always sets
        // arguments.
        if (getArguments() != null) {
            AnimationUtils.registerCreateShareLinkCircularRevealAnimation(getContext(), rootView,
                    (RevealAnimationSetting) getArguments().getParcelable(ARG_REVEAL_SETTINGS), animationFinishedListener);
        }
        return rootView;
    }

    //Придаем анимацию при запуске
    public void setAnimListener(AnimationUtils.AnimationFinishedListener animListener){
        animationFinishedListener = animListener;
    }

    NestedScrollView scrollView;
    LinearLayout llcontent;
    /**
     * The message code the handler checks for.
     */
    final int STATUS_STOP = 0;
    /**
     * Created on the UI thread in onCreateView, so perebVved and the prompt run on that thread
     * even though the message is sent from the worker.
     */
    Handler handler;
    /**
     * Non-null while the intro runs, and used as the lock that blocks onClick and onTouch. Only
     * the finish of step 5 sets it back to null.
     */
    MaterialTapTargetPrompt mFabPrompt;
    /**
     * The scroll view height captured by the waiting thread. For example, with a height of 1200,
     * steps 0 and 1 scroll to 400, steps 2 and 3 scroll to 1200 (the scroll view limits the offset
     * itself), and steps 4 and 5 scroll to the top.
     */
    int heght = 0;
    /**
     * These three arrays are parallel by step index and follow the order of VVEDENIE. Step i shows
     * title idTitl[i] and text idText[i] on card id[i].
     */
    int[] idTitl={R.string.vvedenie9,R.string.vvedenie11,R.string.vvedenie13,
                  R.string.vvedenie15,R.string.vvedenie17,R.string.vvedenie19};
    int[] idText={R.string.vvedenie10,R.string.vvedenie12,R.string.vvedenie14,
                  R.string.vvedenie16,R.string.vvedenie18,R.string.vvedenie20};
    /**
     * Step 4 targets card_izbr and step 5 targets card_comands, matching VVEDENIE[4] and
     * VVEDENIE[5].
     */
    int[] id={R.id.card_kont,R.id.card_pril,R.id.card_nastr,
               R.id.card_deistv,R.id.card_izbr,R.id.card_comands};


    @Override
    public void onResume() {
        super.onResume();
        //Если необходимо, запускаем последовательный показ введения
        // A prompt still showing from before a pause goes on; no second one is started.
        if(!sp.contains(VVEDENIE[5]) && mFabPrompt == null) {
            // Polls every 50 ms on a worker thread until the scroll view has a height, so the UI
            // thread stays free to lay it out. It then records the height and sends message 0.
            Thread timerAdd = new Thread(new Runnable() {
                public void run() {
                    while (scrollView.getHeight()<=0) try {
                        TimeUnit.MILLISECONDS.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Stored before the message is sent, so startVvedenie can already use it to
                    // compute scroll offsets.
                    heght = scrollView.getHeight();
                    handler.sendEmptyMessage(STATUS_STOP);
                }
            });
            timerAdd.start();
        }

    }

    //Проигрываем последовательно введение
    public void perebVved(int i){
        // The handler calls this with 0, and the prompt listener calls it with the step just
        // finished. Because that step's key was just written, the loop skips it. For example,
        // finishing step 2 calls perebVved(2); key 2 exists, so step 3 is shown if missing. With i
        // equal to 5, or when every later key exists, nothing is shown and the intro ends.
        if (i<5) {
            for (; i < 6; i++) {
                if (!sp.contains(VVEDENIE[i])) {
                    startVvedenie(i);
                    break;
                }
            }
        }
    }

    public void startVvedenie(final int ind) {
        //Выставляем карточку в центр фокуса
        if (ind == 0 | ind == 1) {
            scrollView.scrollTo(0, heght/3);
        } else {
            if (ind == 2 | ind == 3) {
                scrollView.scrollTo(0, heght);
            } else {
                if (ind == 4 | ind == 5) {
                    scrollView.scrollTo(0, 0);
                }
            }
        }
        // With auto-dismiss and auto-finish off and outside touches captured, the prompt can only
        // be left by pressing the highlighted card.
        mFabPrompt = new MaterialTapTargetPrompt.Builder(getActivity())
                .setTarget(id[ind])
                .setBackgroundColour(getResources().getColor(R.color.secondaryDarkColor))
                .setPrimaryText(idTitl[ind])
                .setSecondaryText(idText[ind])
                .setPromptBackground(new RectanglePromptBackground())
                .setPromptFocal(new RectanglePromptFocal())
                .setAutoDismiss(false)
                .setAutoFinish(false)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                            // The next prompt is built inside perebVved, so mFabPrompt is
                            // reassigned to it before this prompt reports that it has finished.
                            mFabPrompt.finish();
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt(VVEDENIE[ind], 1);
                            editor.commit();
                            perebVved(ind);
                        }
                        // Only the final step clears the field. After earlier steps it already
                        // points at the next prompt, so the cards stay locked until the whole
                        // intro is done.
                        if (state==MaterialTapTargetPrompt.STATE_FINISHED&ind==5)mFabPrompt=null;
                    }

                })
                .show();
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing while an intro prompt exists.
        if(mFabPrompt==null) {
        switch (v.getId()){
            case R.id.card_kont:
                // Section indices: card_pril 0, card_kont 1, card_nastr 2, card_deistv 3,
                // card_comands 4, card_izbr 5.
                viborTag.onVibor(1,LastXPos,LastYPos);
                break;
            case R.id.card_pril:
                viborTag.onVibor(0,LastXPos,LastYPos);
                break;
            case R.id.card_nastr:
                viborTag.onVibor(2,LastXPos,LastYPos);
                break;
            case R.id.card_deistv:
                viborTag.onVibor(3,LastXPos,LastYPos);
                break;
            case R.id.card_comands:
                viborTag.onVibor(4,LastXPos,LastYPos);
                break;
            case R.id.card_izbr:
                viborTag.onVibor(5,LastXPos,LastYPos);
                break;
        }
        }
    }

    /**
     * Set on ACTION_UP in onTouch. The touch listener runs before the click is performed, so
     * onClick passes the position of the tap that caused it.
     */
    float LastXPos = 0;
    float LastYPos = 0;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(mFabPrompt==null){
            ObjectAnimator animator;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Raises the card while it is pressed, over 150 ms.
                    animator = ObjectAnimator.ofFloat(v, "translationZ", 16);
                    animator.setDuration(150);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Example: a touch at y 20 inside a card at y 10, in a row at y 300, with
                    // scroll 100, gives LastYPos = 20 + 10 + 300 − 100 = 230.
                    int scrollY = scrollView.getScrollY();
                    switch (v.getId()){
                        case R.id.card_kont:
                        case R.id.card_pril:
                            // Row membership: kont and pril are in child 1, nastr and deistv in
                            // child 2, izbr and comands in child 0.
                            LastXPos=event.getX()+v.getX()+llcontent.getChildAt(1).getX();
                            LastYPos=event.getY()+v.getY()+llcontent.getChildAt(1).getY()-scrollY;
                            break;
                        case R.id.card_nastr:
                        case R.id.card_deistv:
                            LastXPos=event.getX()+v.getX()+llcontent.getChildAt(2).getX();
                            LastYPos=event.getY()+v.getY()+llcontent.getChildAt(2).getY()-scrollY;
                            break;
                        case R.id.card_izbr:
                        case R.id.card_comands:
                            LastXPos=event.getX()+v.getX()+llcontent.getChildAt(0).getX();
                            LastYPos=event.getY()+v.getY()+llcontent.getChildAt(0).getY()-scrollY;
                            break;
                    }
                    // Lowers the card back to zero elevation on release or cancel.
                    animator = ObjectAnimator.ofFloat(v, "translationZ", 0);
                    animator.setDuration(150);
                    animator.setInterpolator(new AccelerateInterpolator());
                    animator.start();
                    break;
            }
        }
        // Returning false leaves the event unconsumed, so the view's own handling still performs
        // the click.
        return false;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Finishes a prompt that is still showing, so it does not remain over the activity after
        // the fragment is gone.
        if(mFabPrompt != null) mFabPrompt.finish();

    }
}
