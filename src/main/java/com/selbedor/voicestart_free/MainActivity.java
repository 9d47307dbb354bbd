/*
 * Runs the main screen: a bottom navigation over a container whose fragments are swapped by adding
 * a fresh frame for each change, plus the first-run welcome pages, intro hints, consent and info
 * dialogs, ad setup and a purchase check. Data loads run on background threads through Loader and
 * report back through handler messages. Those messages clear the runZagr flag, hide the spinner
 * overlay and then call start() or restart(). Permission and activity results are stored when they
 * arrive and replayed in onPostResume, so their fragment work runs on a resumed activity. The
 * fields tipe_activity, tub, korr_tipe and korrektId record which screen is shown, and the flags
 * priv, runZagr, mFabPrompt and ocheredKontZagr decide which of the pages, hints, dialogs or loads
 * may run next.
 */
package com.selbedor.voicestart_free;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class MainActivity extends AppCompatActivity implements NastroikiFragment.onRecomend, ContentFragment.onObnovitListener,
        FragmentMainTag.onViborTag, VoiceStartFragment.onMnojStart, SearchResultFragment.onStartDeistv, FragmentDialogAddCom.onDialogAdd,
        FragmentAddEll.onOtmenaListener{

    /**
     * Request codes shared by requestPermissions and startActivityForResult;
     * onRequestPermissionsResultDuble and onActivityResultDuble branch on the same values, so a
     * new code needs a branch in each replay method that should act on it.
     */
    static final int PERMISSION_REQUEST_CODE_KONT = 17;
    static final int PERMISSION_REQUEST_CODE_RECORD = 18;
    static final int PERMISSION_CODE_KONT_ADD_ALL = 22;
    static final int PERMISSION_CODE_KONT_ADD = 19;
    static final int PERMISSION_CODE_KONT_OBN = 20;
    static final int PERMISSION_CODE_REKLAMA = 21;
    /**
     * Keys in the WIDGET_PREF preferences opened in onCreate; several are tested with contains(),
     * so the presence of a key matters, not only its value (POLIT_KONF and SPEC_VOZM are only ever
     * written as 1 and checked by presence).
     */
    public static final String ZAP_PROVERKA_PAKET = "zap_pr_paket";
    public static final String ZAP_PROVERKA_POISK = "zap_pr_poisk";
    public static final String NASTR_PROVERKA_POKUPKA = "nastr_proverka_pokupka";
    public static final String VVEDENIE = "vvedenie";
    public static final String POLIT_KONF = "polit_konf";
    public static final String SPEC_VOZM = "spec_vozm";
    public static final String SPEC_VOZM_CONTIN = "spec_vozm_contin";
    public static final String UPGREID_KONT = "upgreid_kont";
    public static final String BISTRIY_START = "bistriy_start";
    public static final String NASTR_POKUPKA = "nastr_pokupka";
    private static final String TAG = "myLogs";
    /**
     * Product id looked for in purchases; it has the same string as the NASTR_NO_REKLAMA
     * preference key below, but one is matched against purchase products and the other is a
     * preference key.
     */
    static final String SKU_NO_REKLAMA = "no_reklama";
    public static final String NASTR_NO_REKLAMA = "no_reklama";
    /**
     * Stage of the first load: missing or below 4 makes onPostResume show the welcome pages,
     * values 1 to 3 are passed to zagr as version, and the STATUS_STOP handler writes 4 once that
     * load finishes.
     */
    public static final String FERST_ZAP = "ferst_zap";
    public static final String WIDGET_PREF = "widget_pref";
    BottomNavigationView navigation;
    RelativeLayout rl_conteiner;
    RelativeLayout rl_glavn;

    /**
     * Preferences file WIDGET_PREF; every setting read or written in this class goes through it.
     */
    SharedPreferences sp;

    /**
     * Kind of screen shown: 0 a tab, 2 recommendations, 3 the add dialog, 4 a content list;
     * onRestore, restart and onBackPressed branch on it and onSaveInstanceState keeps it.
     */
    int tipe_activity = 0;

    /**
     * List type passed to ContentFragment; restart and onRestore rebuild the list for it, and
     * onSaveInstanceState refreshes it from the shown list first.
     */
    int korr_tipe = 1;
    /**
     * Selected tab: 0 start, 1 tags, 2 settings, -1 while a list or recommendations cover the
     * tabs; navigation skips the rebuild when the tapped tab equals it.
     */
    int tub = 0;
    /**
     * Index 0 to 2 of the welcome page shown by flipper, kept in step with showNext and
     * showPrevious so animSlide marks the right dot.
     */
    int flipPos =0;

    /**
     * True while a background load runs; it blocks navigation and setPrivetstv, and the handler
     * clears it when the load reports back.
     */
    Boolean runZagr = false;
    /**
     * Set when the contacts permission is granted while another load or an intro hint is active;
     * STATUS_STOP, the end of the hints or closing the welcome pages then runs zagrKont.
     */
    Boolean ocheredKontZagr = false;
    /**
     * True while the welcome pages are shown; the spinner overlay is kept off over them and hints,
     * dialogs and navigation wait until they close.
     */
    Boolean priv = false; // 0-work flipper

    ViewFlipper flipper; //ух ты это Флиппер
    LinearLayout llFlip;
    Button butFlipNext;
    /**
     * Three dots under the welcome pages, one per page; animSlide grows the dot of the new page
     * and shrinks the old one.
     */
    ImageView[] ivFlip = new ImageView[3];

    /**
     * Overlay that setViewAnim shows and otmenaViewAnim hides while work runs.
     */
    RelativeLayout rl; // смешной кружок
    ImageView iv; // анимация
    Animation anim;
    /**
     * Frame that fragments are placed into; each change with a reveal adds a frame with a
     * generated id and points this at it, while onRestore and onBackPressed replace into the
     * current one.
     */
    int korrektId = R.id.content; // динам id
    ContentFragment contentFragment; // 4 -
    FragmentMainTag fragmentMainTag; // 1
    NastroikiFragment nastroikiFragment; // 2
    FragmentMainStart fragmentMainStart;
    FragmentManager fragmentManager;
    /**
     * Ad consent state kept under NASTR_STATUS_ADS: 0 not chosen, 1 declined, 2 accepted or not
     * asked; only 2 passes true as user consent.
     */
    int statusAds = 0;

    /**
     * Created on the main thread in onCreate; loader threads send it their STATUS_ codes so the UI
     * work after a load runs on the main thread.
     */
    Handler handler;

    /**
     * Data of the stored activity result, kept with requestCodeResult and resultCodeResult below
     * until onPostResume replays it.
     */
    Intent dataResult;

    //visitka потребно в Deistvie
    Visitka v;

    /**
     * idTitl, idText and id are parallel arrays indexed by the VVEDENIE count 0 to 2: hint title,
     * hint text and the navigation item the hint points at.
     */
    int[] idTitl = {R.string.vvedenie1,R.string.vvedenie3, R.string.vvedenie27};
    int[] idText = {R.string.vvedenie2,R.string.vvedenie4, R.string.vvedenie28};
    MaterialTapTargetPrompt mFabPrompt;
    int[] id = {R.id.navigation_start, R.id.navigation_metka, R.id.navigation_nastr};

    /**
     * X where a swipe on the welcome pages began; set on ACTION_DOWN and compared on ACTION_UP.
     */
    Float fromPosition;
    /**
     * True once the no-ads product is found; start() then skips consent and ad setup, and the
     * value is kept under NASTR_NO_REKLAMA.
     */
    boolean isNoReklama = false;
    BillingClient billingClient;


    /**
     * Message codes sent to handler: STATUS_STOP after zagr, STATUS_STOP_ANIM after zagrKontData,
     * STATUS_STOP_KONT after zagrKont.
     */
    final int STATUS_STOP = 0;
    final int STATUS_STOP_ANIM = 1;
    final int STATUS_STOP_KONT =2;
    final int STATUS_START_KONT =3;
    public static final String NASTR_STATUS_ADS = "status_ads";
    public static final String VERSIY_OLD_DB = "versiy_old_db";

    /**
     * Counter for generateViewId below API 17, starting at 1; being atomic, two threads never get
     * the same value from it.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Returns an id for each new frame view added to the container.
     */
    public static int generateViewId() {

            // Below API 17 there is no View.generateViewId, so ids come from sNextGeneratedId.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

                for (;;) {

                    final int result = sNextGeneratedId.get();

                    // aapt-generated IDs have the high byte nonzero; clamp to the range under that.

                    int newValue = result + 1;

                    if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.

                    // compareAndSet only succeeds if no other thread moved the counter since
                    // get(); on failure the loop reads again. Example: with the counter at
                    // 0x00FFFFFF it returns 0x00FFFFFF and stores 1, since 0x01000000 exceeds the
                    // limit.
                    if (sNextGeneratedId.compareAndSet(result, newValue)) {

                        return result;

                    }

                }

            } else {

                return View.generateViewId();

            }

    }

    /**
     * Reveal settings for tab changes: the x handed over is the container width divided by w, the
     * y is the container height, then width and height. Example: a 1080 by 1920 container with w 2
     * gives x 540 and y 1920; w 6 gives 180 and w 1.2 gives 900.
     */
    private RevealAnimationSetting constructRevealSettings(float w) {
        int posY = rl_conteiner.getHeight();
        int posX = rl_conteiner.getWidth();

        return new RevealAnimationSetting((int)(posX/w),
                posY, posX, posY);
    }

    /**
     * Last touch point in the container, set by touchXListener or by the coordinates passed to
     * rekomend and onVibor.
     */
    float LastXPos = 0;
    float LastYPos = 0;

    /**
     * Reveal settings for recommendations and lists; the stored floats are truncated to int.
     */
    private RevealAnimationSetting proizvRevealSettings() {
        int posY = rl_conteiner.getHeight();
        int posX = rl_conteiner.getWidth();

        // reveal starts from the last touch point
        return new RevealAnimationSetting((int)LastXPos,
                (int)LastYPos, posX, posY);
    }

    /**
     * Sets up preferences, views, listeners and the message handler; the first screen itself is
     * chosen later in onPostResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        allowOnLockScreen();

        createNotificationChannel();

        sp = getSharedPreferences(WIDGET_PREF, MODE_PRIVATE);
        // On the first run the key is missing, so false is written for the no-ads flag and
        // NASTR_POKUPKA; later runs read the stored flag, which the purchase listeners may have
        // set to true.
        if(sp.contains(NASTR_NO_REKLAMA)==true){
            isNoReklama = sp.getBoolean(NASTR_NO_REKLAMA, false);
        }
        else{
            SharedPreferences.Editor e = sp.edit();
            e.putBoolean(NASTR_NO_REKLAMA, isNoReklama);
            e.putBoolean(NASTR_POKUPKA, false);
            e.commit();
        }
        // 0 when never chosen, which makes getRazr ask or decide again.
        statusAds = sp.getInt(NASTR_STATUS_ADS, 0);

        Log.d(TAG, "start");

        setTitle(R.string.app_name);

        rl_glavn = (RelativeLayout) findViewById(R.id.oAct_rl_glavn);
        rl = (RelativeLayout) findViewById(R.id.oAct_rl);
        iv = (ImageView) findViewById(R.id.oAct_iv);

        // Get a reference to ViewFlipper
        flipper = (ViewFlipper) findViewById(R.id.act_m_vflip);
        llFlip = (LinearLayout) findViewById(R.id.act_m_priv);
        butFlipNext = (Button) findViewById(R.id.button);

        ivFlip[0] = (ImageView) findViewById(R.id.iv_flip1);
        ivFlip[1] = (ImageView) findViewById(R.id.iv_flip2);
        ivFlip[2] = (ImageView) findViewById(R.id.iv_flip3);
        rl_conteiner = (RelativeLayout) findViewById(R.id.rl_container);
        // Records where each touch starts so recommendations and lists can reveal from that point.
        rl_conteiner.setOnTouchListener(touchXListener);
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        tipe_activity = 0;
        tub = 0;
        // -1 until a list is opened; with tipe_activity 0 and tub 0 the start tab is the default
        // screen.
        korr_tipe = -1;
        korrektId = R.id.content;


        // STATUS_STOP and STATUS_STOP_KONT clear runZagr, hide the spinner only when the welcome
        // pages are not shown, and call start() only while the activity is resumed (focus),
        // because onPostResume calls start itself otherwise.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case STATUS_STOP:

                        Log.d(TAG, "onCreate STATUS_STOP");
                        // A contacts load queued during the first load runs now, keeping runZagr
                        // true and the spinner up until STATUS_STOP_KONT arrives.
                        if (ocheredKontZagr) {
                            zagrKont();
                        } else {
                            runZagr = false;
                            if (!priv) {
                                otmenaViewAnim();
                            }
                            if (focus) {
                                start();
                            }
                        }

                        // Written in both branches, so the welcome pages and first load are not
                        // shown again on later resumes.
                        SharedPreferences.Editor e = sp.edit();
                        e.putInt(FERST_ZAP, 4);
                        e.commit();
                        break;
                    // After zagrKontData the overlay is always hidden, whatever type was loaded.
                    case STATUS_STOP_ANIM:
                        Log.d(TAG, "onCreate STATUS_STOP_ANIM");
                        runZagr = false;
                        otmenaViewAnim();

                        // Builds a new frame for the current tab or list so it shows the new data
                        // with a reveal.
                        restart();
                        break;
                    case STATUS_STOP_KONT:
                        runZagr = false;

                        if (!priv) {
                            otmenaViewAnim();
                        }
                        if (focus) {
                            start();
                        }

                        // The pending contacts upgrade is done, so -1 is stored and the next
                        // zagrKont passes -1.
                        SharedPreferences.Editor e1 = sp.edit();
                        e1.putInt(UPGREID_KONT, -1);
                        e1.commit();
                        break;

                }
            }
        };
    }



    /**
     * Starts the ads SDK and then the purchase check in zaprosRekl; it runs each time getRazr is
     * reached.
     */
    public void initAdMob() {
        MobileAds.initialize(this, new InitializationListener() {
            @Override
            public void onInitializationCompleted() {
                // Ready to create new ad instances.
                Log.d("YandexMobileAds", "SDK initialized");
            }
        });

        // The purchase check runs only from here, so it is skipped together with ads when
        // isNoReklama is already true.
        zaprosRekl();

    }

    /**
     * Compares the country of the first configured locale with the fixed list below. Example: a
     * locale with country "DE" gives true, "US" gives false, and a locale without a country gives
     * "", which is not in the list.
     */
    public boolean isGdprLocation() {
        HashSet<String> countriesWhereCompliesWithGdpr = new HashSet<>();
        countriesWhereCompliesWithGdpr.addAll(Arrays.asList("BE", "BG", "CZ", "DK", "DE",
                "EE", "IE", "GR", "ES", "FR", "HR", "IT", "CY", "LV", "LT", "LU", "HU", "MT",
                "NL", "AT", "PL", "PT", "RO", "SI", "SK", "FI", "SE", "GB", "IS", "LI", "NO",
                "CH"));

        String locale = "";
        // From API 24 the locale list is used; older versions only have a single locale.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N){
            locale = getResources().getConfiguration().getLocales().get(0).getCountry();
        }
        else{
            locale = getResources().getConfiguration().locale.getCountry(); //old api
        }

        Log.d(TAG, "locale = "+locale);

        return countriesWhereCompliesWithGdpr.contains(locale);
    }

    /**
     * Decides ad consent when none is stored: inside the listed countries the dialog asks and
     * statusAds stays 0, so the question comes back on each start() until a button is chosen;
     * elsewhere 2 is stored and ads start at once. A stored 1 or 2 goes straight to initAdMob.
     */
    public void getRazr(){
        if(statusAds==0)
        {
            //Статус не выбран
            if (isGdprLocation()) {
                //Флаг для повторного вопроса о разрешении
                statusAds=0;
                // The dialog buttons call onButtonClicked, which stores the choice; the 0 saved
                // below only marks that none was made yet.
                displayConsentForm();
            } else {
                //Флаг надо показывать рекламу в любом слачае
                statusAds=2;
                initAdMob();
            }

            SharedPreferences.Editor e = sp.edit();
            e.putInt(NASTR_STATUS_ADS, statusAds);
            e.commit();
        }
        else
        {
            //Статус уже выбран
            initAdMob();
        }


    }

    //Управляет окнами
    public void displayConsentForm() {
        // Builds the consent dialog: accept gives status 2, decline status 1; the neutral button
        // closes it without a choice and opens the privacy text, so statusAds stays 0.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.gdpr_dialog_title)
                .setMessage(R.string.gdpr_dialog_message)
                .setPositiveButton(R.string.gdpr_dialog_accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        onButtonClicked(2);



                    }
                })
                .setNeutralButton(R.string.gdpr_dialog_about, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The consent question returns on a later start(), since nothing was
                        // stored.
                        politKonf();
                    }
                })
                .setNegativeButton(R.string.gdpr_dialog_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        onButtonClicked(1);

                    }
                });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    //Выбор по окну
    private void onButtonClicked(int consentStatus) {
        // Stores the choice, passes true to the ads SDK only for 2, and starts ads in both cases.
        statusAds = consentStatus;
        MobileAds.setUserConsent(consentStatus == 2);
        initAdMob();
        SharedPreferences.Editor e = sp.edit();
        e.putInt(NASTR_STATUS_ADS, statusAds);
        e.commit();


    }

    /**
     * Keeps the newest intent so start() sees its action on the next resume.
     */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // следует использовать getIntent() внутри onResume()
        setIntent(i);
    }

    /**
     * Cleared in onPause and set on resume, so each resume after a pause takes the first branch of
     * onPostResume; the load handlers read it to know whether they may call start() themselves.
     */
    boolean focus = false;

    @Override
    protected void onPostResume(){
        super.onPostResume();

        // After a pause FERST_ZAP decides: missing or below 4 shows the welcome pages and the
        // first load, 4 or more goes to start().
        if(!focus) {
            focus = true;
            if(sp.contains(FERST_ZAP)) {
                if(sp.getInt(FERST_ZAP, 0)<4) {
                    setPrivetstv();
                }
                else{
                    start();
                }
            }
            else{
                setPrivetstv();
            }
        }
        else{

            // Reached only when onPostResume runs again without a pause in between; lists and the
            // add dialog are rebuilt, otherwise start() runs only with BISTRIY_START set.
            if((tipe_activity == 3)|(tipe_activity == 4)){
                onRestore();
            }
            else{
                if(sp.getBoolean(BISTRIY_START, false)==true){
                    start();
                }
            }

        }

        // Results stored by onRequestPermissionsResult and onActivityResult are handled here,
        // after the screen is set up; each flag is cleared first so a result is handled once.
        if(requestPermiss)
        {
            requestPermiss = false;
            onRequestPermissionsResultDuble(requestCodePermiss, permissionsPermiss, grantResultsPermiss);
        }

        if(activityResult)
        {
            activityResult = false;
            onActivityResultDuble(requestCodeResult, resultCodeResult, dataResult);
        }

    }

    /**
     * Shows one intro hint per VVEDENIE count; pressing the target stores count+1 and calls
     * itself, so counts 0, 1 and 2 show the three hints in turn. Example: count 1 points at
     * navigation_metka with texts vvedenie3 and vvedenie4. At 3 or more the chain ends and queued
     * work or the first-run dialogs follow.
     */
    public void startVvedenie() {
        // Number of finished hints; a missing key counts as 0.
        final int count = sp.getInt(VVEDENIE, 0);
        if(count<3)
        {
            // The prompt neither dismisses nor finishes by itself and captures touches outside it,
            // so only pressing the target moves on.
            mFabPrompt = new MaterialTapTargetPrompt.Builder(MainActivity.this)
                    .setTarget(id[count])
                    .setBackgroundColour(getResources().getColor(R.color.secondaryDarkColor))
                    .setPrimaryText(idTitl[count])
                    .setSecondaryText(idText[count])
                    .setAnimationInterpolator(new FastOutSlowInInterpolator())
                    .setMaxTextWidth(R.dimen.tap_target)
                    .setAutoDismiss(false)
                    .setAutoFinish(false)
                    .setCaptureTouchEventOutsidePrompt(true)
                    .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener()
                    {
                        @Override
                        public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state)
                        {
                            // state 3: go on to the next hint
                            if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED)

                            {

                                // The current prompt is finished before the count is raised and
                                // the next one built.
                                mFabPrompt.finish();

                                SharedPreferences.Editor e = sp.edit();
                                e.putInt(VVEDENIE, count + 1);
                                e.commit();

                                startVvedenie();
                            }
                        }
                    })
                    .show();
        }
        else
        {
            // Clearing the prompt lets queued loads, navigation and the dialog checks in start()
            // proceed; a queued contacts load goes first and the dialogs are left for a later
            // start().
            mFabPrompt = null;
            if (ocheredKontZagr) {
                setViewAnim();
                runZagr = true;
                zagrKont();

            }

            else if ((!sp.contains(POLIT_KONF))) {
                // The key is written right after showing, so the privacy text appears once; its
                // dismiss listener then shows the accessibility dialog.
                politKonf();
                SharedPreferences.Editor e = sp.edit();
                e.putInt(POLIT_KONF, 1);
                e.commit();
            } else if (!sp.contains(SPEC_VOZM)) {
                SharedPreferences.Editor e = sp.edit();
                e.putInt(SPEC_VOZM, 1);
                e.commit();
                specVozm();
            }
        }
    }

    /**
     * Shows the three welcome pages and starts the first load. priv stays true until the pages are
     * closed, and while it is true navigation, hints and dialogs wait. A return while the pages
     * are up or the load still runs (the permission dialog pauses the activity) adds nothing.
     */
    public void setPrivetstv() {
        if (priv | runZagr) {
            return;
        }

        // Set first so a second call during the permission dialog returns at the guard above.
        priv = true;
        llFlip.setVisibility(View.VISIBLE);
        flipper.setOnTouchListener(touchListener);

        butFlipNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the last page the button closes the pages instead of flipping; what follows
                // is the spinner for a running load, a queued contacts load, the hints, or the
                // first-run dialogs, checked in that order.
                if(flipPos==2){
                    llFlip.setVisibility(View.INVISIBLE);
                    priv = false;
                    if(runZagr==true){
                        //зугр чо то  делик
                        setViewAnim();
                    }
                    else if (ocheredKontZagr) {

                        setViewAnim();
                        runZagr = true;
                        zagrKont();

                    }
                    else if (sp.getInt(MainActivity.VVEDENIE, 0)<3 && mFabPrompt==null) { //показ ввдения!!!!
                        // Hints start only when none is already showing.
                        startVvedenie();
                    }
                    else if ((!sp.contains(POLIT_KONF))) {
                        politKonf();
                        SharedPreferences.Editor e = sp.edit();
                        e.putInt(POLIT_KONF, 1);
                        e.commit();
                    } else if (!sp.contains(SPEC_VOZM)) {
                        SharedPreferences.Editor e = sp.edit();
                        e.putInt(SPEC_VOZM, 1);
                        e.commit();
                        specVozm();
                    }

                }
                else {
                    flipper.setInAnimation(android.view.animation.AnimationUtils.loadAnimation(MainActivity.this, R.anim.go_next_in));
                    flipper.setOutAnimation(android.view.animation.AnimationUtils.loadAnimation(MainActivity.this, R.anim.go_next_out));
                    flipper.showNext();

                    int prev = flipPos;
                    // Advances flipPos with the flipper; the wrap to 0 is not reached here because
                    // page 2 takes the branch above.
                    flipPos = flipPos == 2 ? 0 : flipPos + 1;

                    animSlide(flipPos, prev);
                }
            }
        });
        // The three pages are inflated on each call; the guard at the top keeps them from being
        // added again while the pages are up.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int resourses[] = {R.layout.item_priv1, R.layout.item_priv2, R.layout.item_priv3};
        // Add all screen views to ViewFlipper

        for (int i = 0; i < resourses.length; i++) {
            View view = inflater.inflate(resourses[i], null);
            flipper.addView(view);
        }

        // Passed to zagr as robustno: if already granted, contacts load in the first load;
        // otherwise the request below is answered later through onRequestPermissionsResultDuble.
        boolean PermissionGrant = false;

        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS)
                ==PackageManager.PERMISSION_GRANTED)
        {
            PermissionGrant = true;
        }
        else
        {
            // Запрашиваем разрешение у пользователя
            ActivityCompat.requestPermissions(MainActivity.this, new String[]
                    { Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CODE_KONT);
        }

        // Stored stages 1 to 3 pass that number as version to zagr, and any other stored value
        // below 4, such as 0, skips the load and goes to start().
        if(sp.contains(FERST_ZAP)) {
            if (sp.getInt(FERST_ZAP, 0) == 1) {
                zagr(MainActivity.this, true, PermissionGrant,1);
            } else if (sp.getInt(FERST_ZAP, 0) == 2) {
                zagr(MainActivity.this, true, PermissionGrant,2);
            }else if (sp.getInt(FERST_ZAP, 0) == 3) {
                zagr(MainActivity.this, true, PermissionGrant,3);
            } else {
                start();
            }
        }
        else{

            // Missing key means the first run: load with version -1.
            zagr(MainActivity.this, true, PermissionGrant,-1);
        }
    }



    /**
     * Shows the privacy text with one button that only closes it.
     */
    public void politKonf() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.privat_polic));
        builder.setMessage(getResources().getString(R.string.konf));
        builder.setPositiveButton(getResources().getString(R.string.horosho), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // The dismiss listener runs after the button too, so every way of closing leads to the
        // accessibility check, which shows its dialog once.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!sp.contains(SPEC_VOZM)) {
                    SharedPreferences.Editor e = sp.edit();
                    e.putInt(SPEC_VOZM, 1);
                    e.commit();
                    specVozm();
                }
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Asks about accessibility features; accept stores SPEC_VOZM_CONTIN = 1, cancel stores
     * nothing. SPEC_VOZM itself is written by the callers.
     */
    public void specVozm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.spec_vozm));
        builder.setMessage(getResources().getString(R.string.rasktitie_info));
        builder.setPositiveButton(getResources().getString(R.string.gdpr_dialog_accept), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor e = sp.edit();
                e.putInt(SPEC_VOZM_CONTIN, 1);
                e.commit();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.otmena), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        AlertDialog dialog = builder.create();

        dialog.show();

    }

    /**
     * Holder for one pending permission result; a second result before the next resume overwrites
     * the first.
     */
    boolean requestPermiss = false;
    int requestCodePermiss;
    String[] permissionsPermiss;
    int[] grantResultsPermiss;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is only stored here; onPostResume passes it to
        // onRequestPermissionsResultDuble once the activity is resumed.
        requestPermiss = true;
        requestCodePermiss = requestCode;
        permissionsPermiss = permissions;
        grantResultsPermiss = grantResults;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Handles a stored permission result by request code; each branch acts only on a single-entry
     * result, and a denial shows message_22 except for the first-run contacts request, which stays
     * silent.
     */
    public void onRequestPermissionsResultDuble(int requestCode, String[] permissions, int[] grantResults){

        if ((requestCode == PERMISSION_REQUEST_CODE_KONT) && (grantResults.length == 1)) {
            if (grantResults.length == 1) {
                if(grantResults[0]==PackageManager.PERMISSION_GRANTED) {

                    // A grant during the first load or an intro hint is queued, so the contacts
                    // load waits instead of running beside the other work.
                    if (runZagr | (mFabPrompt != null)) {
                        ocheredKontZagr = true;
                    } else {
                        // The spinner is kept off over the welcome pages; closing them shows it
                        // while runZagr is true.
                        if (!priv) {
                            setViewAnim();
                        }
                        runZagr = true;
                        zagrKont();
                    }
                }
            }
        }
        else if ((requestCode == PERMISSION_REQUEST_CODE_RECORD) && (grantResults.length == 1)) {
            if (grantResults.length == 1) {
                if(grantResults[0]==PackageManager.PERMISSION_GRANTED) {

                    // With recording allowed the start fragment is opened with mode 1 into the
                    // current frame.
                    fragmentMainStart = FragmentMainStart.newInstance(null,1);
                    fragmentMainStart.setAnimListener(animationFinishedListener);
                    fragmentManager.beginTransaction().replace(korrektId,fragmentMainStart).commit();

                }else {
                    Toast.makeText(this, R.string.message_22,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ((requestCode == PERMISSION_CODE_KONT_ADD_ALL) && (grantResults.length == 1)) {
            if (grantResults.length == 1) {
                if(grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    // Loads device contacts (type 1); STATUS_STOP_ANIM then hides the spinner and
                    // calls restart().
                    setViewAnim();
                    runZagr = true;
                    zagrKontData(1);

                }else {
                    Toast.makeText(this, R.string.message_22,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ((requestCode == PERMISSION_CODE_KONT_ADD) && (grantResults.length == 1)) {
            if (grantResults.length == 1) {
                if(grantResults[0]==PackageManager.PERMISSION_GRANTED) {

                    // Reopens the add dialog for the list type and data of the shown content list.
                    addEll(contentFragment.korr_tipe,contentFragment.visitka);

                }else {
                    Toast.makeText(this, R.string.message_22,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ((requestCode == PERMISSION_CODE_KONT_OBN) && (grantResults.length == 1)) {
            if (grantResults.length == 1) {
                if(grantResults[0]==PackageManager.PERMISSION_GRANTED) {

                    // Rebuilds the current screen so it can read contacts now.
                    restart();

                }else {
                    Toast.makeText(this, R.string.message_22,
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs the contacts upgrade on a background thread with the version stored under UPGREID_KONT,
     * or -1 if missing. Example: zagr stored 5 because the permission was missing, so this passes
     * 5, and STATUS_STOP_KONT stores -1 afterwards.
     */
    public void zagrKont() {
        // Cleared first so STATUS_STOP does not start this load a second time.
        ocheredKontZagr = false;
        final int upgreidKont;

        if(sp.contains(UPGREID_KONT)==true) {
            upgreidKont = sp.getInt(UPGREID_KONT,-1);
        }
        else {
            upgreidKont = -1;
        }

        new Thread(new Runnable() {
            public void run() {
                runZagr = true;
                Loader.upgr_kont_device(MainActivity.this,true, upgreidKont);
                handler.sendEmptyMessage(STATUS_STOP_KONT);
            }
        }).start();
    }



    /**
     * Connects the billing client and, once setup reports OK, asks for owned in-app products; the
     * answer goes to purchasesResponseListener. A failed or lost connection leaves isNoReklama as
     * stored.
     */
    public void zaprosRekl() {
        Log.d(TAG, "Creating IAB helper.");

        // Purchases made while connected arrive in purchasesUpdatedListener.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        Log.d(TAG, "Starting setup.");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK)
                {
                    Log.d(TAG, "Setup finished.");
                    if (billingClient == null) {
                        return;
                    }

                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                            purchasesResponseListener);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Called with new purchases: the first one listing the no-ads product sets isNoReklama, stores
     * it and rebuilds the screen; later ones are skipped because the flag is already true.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
        {
            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && purchases != null)
            {
                for (Purchase purchase : purchases)
                {
                    Log.d(TAG, "purchase.getOrderId " + purchase.getOrderId());

                    if ((purchase != null) && (purchase.getProducts().contains(SKU_NO_REKLAMA))) {
                        if (!isNoReklama) {
                            isNoReklama = true;
                            SharedPreferences.Editor e = sp.edit();
                            e.putBoolean(NASTR_NO_REKLAMA, isNoReklama);
                            e.putBoolean(NASTR_POKUPKA, false);
                            e.commit();

                            // перезагр
                            restart();
                        }
                    }
                }
            }
            else {
                 billingResult.getResponseCode();
            }
        }
    };

    /**
     * Answer to the owned-products query: the first purchased no-ads product sets and stores
     * isNoReklama; with none the flag is left unchanged, and nothing here sets it back to false.
     */
    private PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(
                BillingResult billingResult,
                List purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : (List<Purchase>)purchases)
                {
                    if (purchase != null)
                    {
                        List<String> products = purchase.getProducts();
                        if(products != null)
                        {
                            for (String sku : products)
                            {
                            Log.d(TAG, "purchase.getProducts " + sku);
                            Log.d(TAG, "purchase.getPurchaseState " + purchase.getPurchaseState());
                            // Only the PURCHASED state counts; a pending purchase of the product
                            // is passed over.
                            if ((sku.equals(SKU_NO_REKLAMA))&&(purchase.getPurchaseState()== Purchase.PurchaseState.PURCHASED))
                            {
                                isNoReklama = true;
                                SharedPreferences.Editor e = sp.edit();
                                e.putBoolean(NASTR_NO_REKLAMA, isNoReklama);
                                e.putBoolean(NASTR_POKUPKA, false);
                                e.commit();

                                // Returns at the first match, leaving the remaining products
                                // unchecked.
                                return;
                            }
                        }

                    }
                }
             }
            }
            else {
                billingResult.getResponseCode();
            }
        }
    };

    /**
     * The loader is chosen by tipe: 0 apps, 1 contacts, 2 settings, 3 actions. Any other value
     * loads nothing, but STATUS_STOP_ANIM is still sent, and that rebuilds the screen through
     * restart().
     */
    public void zagrKontData(final int tipe) {
        new Thread(new Runnable() {
            public void run() {
                runZagr = true;
                switch (tipe) {
                    case 0:
                        Loader.load_pril_device(MainActivity.this, true);
                        break;
                    case 1:
                        Loader.load_kont_device(MainActivity.this, true);
                        break;
                    case 2:
                        Loader.load_nastr_device(MainActivity.this, true);
                        break;
                    case 3:
                        Loader.load_deistv_device(MainActivity.this, true);
                        break;
                }
                // Sent after every type, including unknown ones, so the spinner always comes down.
                handler.sendEmptyMessage(STATUS_STOP_ANIM);

            }
        }).start();
    }

    /**
     * Marks the new page indtoBig with a grow animation and the old page indtoLitl with a shrink,
     * swapping each drawable when its animation ends; on page 2 the button reads close. Example:
     * moving from page 1 to 2 grows dot 2 and shrinks dot 1.
     */
    public void animSlide(int indtoBig, int indtoLitl) {
        if(indtoBig==2){
            butFlipNext.setText(getResources().getString(R.string.close));
        }
        else{
            butFlipNext.setText(getResources().getString(R.string.dalee));
        }

        Animation anim = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.rost);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ivFlip[indtoBig].setImageResource(R.drawable.cirk_big);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ivFlip[indtoBig].startAnimation(anim);

        Animation anim2 = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.spad);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ivFlip[indtoLitl].setImageResource(R.drawable.cirk_litl);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ivFlip[indtoLitl].startAnimation(anim2);
    }

    /**
     * Shows the overlay and starts the spin; the animation is kept in anim so otmenaViewAnim can
     * cancel it.
     */
    public void setViewAnim() {
        rl.setVisibility(View.VISIBLE);
        anim = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.rot);
        iv.startAnimation(anim);
    }

    /**
     * Cancels the animation kept by setViewAnim and hides the overlay; it relies on setViewAnim
     * having set anim before.
     */
    public void otmenaViewAnim() {
        anim.cancel();
        rl.setVisibility(View.INVISIBLE);
    }

    /**
     * Picks the screen for the current intent after ads and consent setup, then shows the next
     * intro hint or first-run dialog when neither the welcome pages nor a hint is up.
     */
    public void start() {

        // With the no-ads product recorded, consent, ads and the purchase query are all skipped.
        if(isNoReklama==false){
            getRazr();
        }

        // The action comes from the intent kept by onNewIntent, or the launching one.
        Intent intent = getIntent();
        fragmentManager = getSupportFragmentManager();
        // Quick start or the widget and notification actions open the start tab directly in the
        // current frame.
        if (sp.getBoolean(BISTRIY_START, false) == true
                || (intent.getAction().equals("com.selbedor.voicestart_free.action.VIDGET_START_ACTIVITY")
                | intent.getAction().equals("com.selbedor.voicestart_free.action.NOTIF_START_ACTIVITY"))) {
            setTitle(R.string.app_name);
            tub = 0;
            fragmentMainStart = new FragmentMainStart();
            fragmentManager.beginTransaction().replace(korrektId, fragmentMainStart).commit();
        } else if (intent.getAction().equals("com.selbedor.voicestart_free.action.REKOMENDACII_START_ACTIVITY")) {
            tipe_activity = 2;
            korr_tipe = -1;
            setTitle(R.string.title_1); //ниже даные стартуют не удаляя метку
            tub = -1;
            LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
            // A new frame is added so the recommendations reveal over the current screen from the
            // last touch point; the old frame is removed when the reveal ends.
            View v2 = layoutInflater.inflate(R.layout.item_frame_layout, rl_conteiner, false);
            v2.setId(korrektId = generateViewId());
            rl_conteiner.addView(v2);

            tipe_activity = 2;
            RekomendaciiFragment rekomendaciiFragment = RekomendaciiFragment.newInstance(proizvRevealSettings());
            rekomendaciiFragment.setAnimListener(animationFinishedListener);
            fragmentManager.beginTransaction().replace(korrektId, rekomendaciiFragment).commit();

        } else if (intent.getAction().equals("com.selbedor.voicestart_free.action.SERVISE_START_ACTIVITY")) {
            // Passes the extras to Deistvie.deistv; a return of -1 finishes the activity, and in
            // every case the start tab is committed below.
            Visitka result = intent.getParcelableExtra("data");
            if (Deistvie.deistv(null, intent.getStringExtra("text"), null, null,
                    null, MainActivity.this, intent.getIntExtra("znachenie", -1), result.flag - 1) == -1) {
                finish();
            }
            setTitle(R.string.app_name);
            tub = 0;
            fragmentMainStart = new FragmentMainStart();
            fragmentManager.beginTransaction().replace(korrektId, fragmentMainStart).commit();
        } else {
            // Any other action, such as a launcher start, rebuilds the screen kept in
            // tipe_activity and tub.
            onRestore();
        }


        // Hints come first; the privacy and accessibility dialogs follow only after all three
        // hints, and none is shown while the welcome pages or a hint are up.
        if (sp.getInt(MainActivity.VVEDENIE, 0)<3) { //показ ввдения!!!!
            if(priv==false && mFabPrompt==null)
            {
                startVvedenie();
            }
        }
        else{
            // Each dialog key is written as its dialog shows, so each appears at most once across
            // runs.
            if ((!sp.contains(POLIT_KONF)) && priv==false && mFabPrompt==null) {
                politKonf();
                SharedPreferences.Editor e = sp.edit();
                e.putInt(POLIT_KONF, 1);
                e.commit();
            } else if (!sp.contains(SPEC_VOZM) && priv==false && mFabPrompt==null) {

                SharedPreferences.Editor e = sp.edit();
                e.putInt(SPEC_VOZM, 1);
                e.commit();
                specVozm();
            }
        }
    }

    /**
     * First load on a background thread: installed apps, then contacts either now (robustno) or
     * later, then settings and actions, and STATUS_STOP at the end. version -1 passes -1 for
     * contacts.
     */
    public void zagr(final Context context, final boolean full, final boolean robustno, final int version) {
        runZagr = true;
        new Thread(new Runnable() {
            public void run() {
                // Apps load first, with the full flag given by the caller.
                Loader.load_prilogen(context,full);

                int versi_old_db = -1;
                // Example: version 2 with 5 stored under VERSIY_OLD_DB gives 5; version -1 ignores
                // the stored value.
                if(version!=-1)
                {
                    versi_old_db = sp.getInt(VERSIY_OLD_DB, -1);//на контакты если версия раньше текущей
                }

                if(robustno){
                Loader.upgr_kont_device(context, full, versi_old_db);
                    SharedPreferences.Editor e = sp.edit();
                    e.putInt(UPGREID_KONT, -1);
                    e.commit();
                }
                else{
                    // Without contacts permission the version is kept under UPGREID_KONT so
                    // zagrKont can apply it after a later grant.
                    SharedPreferences.Editor e = sp.edit();
                    e.putInt(UPGREID_KONT, versi_old_db);
                    e.commit();
                }
                // Settings and actions load after contacts are handled.
                Loader.load_nastroek(context,full);
                Loader.load_deistv(context,full);
                // The handler also stores FERST_ZAP 4, ending the first-run stage.
                handler.sendEmptyMessage(STATUS_STOP);

            }
        }).start();
    }

    /**
     * Callback of NastroikiFragment.onRecomend with the touch point; it opens recommendations in a
     * new frame revealed from that point and sets tub to -1 so no tab counts as selected.
     */
    @Override
    public void rekomend(float x, float y) {
        LastXPos = x;
        LastYPos = y;

        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
        View v2 = layoutInflater.inflate(R.layout.item_frame_layout, rl_conteiner, false);
        v2.setId(korrektId = generateViewId());
        rl_conteiner.addView(v2);

        tipe_activity = 2;
        setTitle(R.string.title_1); //ниже даные стартуют не удаляя метку
        tub = -1;
        RekomendaciiFragment rekomendaciiFragment = RekomendaciiFragment.newInstance(proizvRevealSettings());
        rekomendaciiFragment.setAnimListener(animationFinishedListener);
        fragmentManager.beginTransaction().replace(korrektId,rekomendaciiFragment).commit();
    }

    /**
     * Holder for one pending activity result, replayed in onPostResume like permission results.
     */
    boolean activityResult = false;
    int requestCodeResult;
    int resultCodeResult;

    /**
     * Codes 13 to 16 build an intent through Deistvie.message from the returned data, a fixed MIME
     * type per code and v.packageName_or_id, started only when Deistvie.isIntentAvailable approves
     * it; 21 finishes the activity; permission codes are stored for onPostResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 14 && resultCode == RESULT_OK){
            Intent intent = Deistvie.message(null, data.getData(), "audio/*",
                    v.packageName_or_id);
            if (Deistvie.isIntentAvailable(intent, this)) {
                startActivity(intent);
            }
        } else if (requestCode == 13 && resultCode == RESULT_OK) {
            Intent intent = Deistvie.message(null, data.getData(), "application/*",
                    v.packageName_or_id);

            if (Deistvie.isIntentAvailable(intent, this)) {
                startActivity(intent);
            }
        } else if (requestCode == 15 && resultCode == RESULT_OK) {
            Intent intent = Deistvie.message(null, data.getData(), "image/*",
                    v.packageName_or_id);

            if (Deistvie.isIntentAvailable(intent, this)) {
                startActivity(intent);
            }
        } else if (requestCode == 16 && resultCode == RESULT_OK) {
            Intent intent = Deistvie.message(null, data.getData(), "video/*",
                    v.packageName_or_id);

            if (Deistvie.isIntentAvailable(intent, this)) {
                startActivity(intent);
            }
        }
        else if (requestCode == 21 && resultCode == RESULT_OK) {
            finish();
        }
        else if (requestCode == PERMISSION_REQUEST_CODE_RECORD && resultCode == RESULT_OK) {
            activityResult = true;
            requestCodeResult = requestCode;
            resultCodeResult = resultCode;
            dataResult = data;
        }
        else if (requestCode == PERMISSION_CODE_KONT_ADD_ALL && resultCode == RESULT_OK) {
            activityResult = true;
            requestCodeResult = requestCode;
            resultCodeResult = resultCode;
            dataResult = data;
        }
        else if (requestCode == PERMISSION_CODE_KONT_ADD && resultCode == RESULT_OK) {
            activityResult = true;
            requestCodeResult = requestCode;
            resultCodeResult = resultCode;
            dataResult = data;
        }
        else if (requestCode == PERMISSION_CODE_KONT_OBN && resultCode == RESULT_OK) {
            activityResult = true;
            requestCodeResult = requestCode;
            resultCodeResult = resultCode;
            dataResult = data;
        }
        else if (requestCode == PERMISSION_CODE_REKLAMA && resultCode == RESULT_OK) {
            activityResult = true;
            requestCodeResult = requestCode;
            resultCodeResult = resultCode;
            dataResult = data;
        }
    }

    /**
     * The result code alone is not taken as a grant: each branch checks the permission again and
     * shows message_22 when it is still missing.
     */
    protected void onActivityResultDuble(int requestCode, int resultCode, Intent data) {


        // Only RESULT_OK results reach this method, since onActivityResult stores no others.
        if (requestCode == PERMISSION_REQUEST_CODE_RECORD && resultCode == RESULT_OK) {

            if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO)
                    ==PackageManager.PERMISSION_GRANTED)
            {

                fragmentMainStart = FragmentMainStart.newInstance(null,1);
                fragmentMainStart.setAnimListener(animationFinishedListener);
                fragmentManager.beginTransaction().replace(korrektId,fragmentMainStart).commit();
            }
            else
            {
                Toast.makeText(this, R.string.message_22,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == PERMISSION_CODE_KONT_ADD_ALL && resultCode == RESULT_OK) {

            if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS)
                    ==PackageManager.PERMISSION_GRANTED)
            {
                setViewAnim();
                runZagr = true;
                zagrKontData(1);

            }
            else
            {
                Toast.makeText(this, R.string.message_22,
                        Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == PERMISSION_CODE_KONT_ADD && resultCode == RESULT_OK) {

            if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS)
                    ==PackageManager.PERMISSION_GRANTED)
            {
                addEll(contentFragment.korr_tipe,contentFragment.visitka);

            }
            else
            {
                Toast.makeText(this, R.string.message_22,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (requestCode == PERMISSION_CODE_KONT_OBN && resultCode == RESULT_OK) {

            if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS)
                    ==PackageManager.PERMISSION_GRANTED)
            {

                restart();

            }
            else
            {
                Toast.makeText(this, R.string.message_22,
                        Toast.LENGTH_LONG).show();
            }
        }
    }



    /**
     * Rebuilds the visible screen in a new frame after data changed. After the add dialog
     * (tipe_activity 3) or over a shown list (4) it shows the content list (4) for korr_tipe. Otherwise it shows the tab in
     * tub. tub -1 adds nothing.
     */
    @Override
    public void restart(){

        // The frame is inflated up front but added only in branches that use it.
        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
        View v2 = layoutInflater.inflate(R.layout.item_frame_layout, rl_conteiner, false);
        // The add dialog (3) ends in the list (4), so the list for korr_tipe is rebuilt in a new
        // frame revealed from the last touch.
        if ((tipe_activity == 3) | (tipe_activity == 4)) {
            v2.setId(korrektId = generateViewId());

            rl_conteiner.addView(v2);
            tipe_activity = 4;
            contentFragment = ContentFragment.newInstance(korr_tipe, proizvRevealSettings());
            contentFragment.setAnimListener(animationFinishedListener);
            fragmentManager.beginTransaction().replace(korrektId, contentFragment).commit();

        } else {
            switch (tub) {
                case 1:
                    v2.setId(korrektId = generateViewId());

                    rl_conteiner.addView(v2);
                    setTitle(R.string.voice_tag);
                    tub = 1;
                    fragmentMainTag = FragmentMainTag.newInstance(constructRevealSettings(2));
                    fragmentMainTag.setAnimListener(animationFinishedListener);
                    fragmentManager.beginTransaction().replace(korrektId, fragmentMainTag).commit();
                    break;
                case 2:
                    v2.setId(korrektId = generateViewId());

                    rl_conteiner.addView(v2);
                    setTitle(R.string.nastr);
                    tub = 2;
                    nastroikiFragment = NastroikiFragment.newInstance(constructRevealSettings(1.2f));
                    nastroikiFragment.setAnimListener(animationFinishedListener);
                    // commitNow attaches the settings fragment before restart returns; the other
                    // branches use commit, which runs later.
                    fragmentManager.beginTransaction().replace(korrektId, nastroikiFragment).commitNow();
                    break;
                case 0:
                    v2.setId(korrektId = generateViewId());

                    rl_conteiner.addView(v2);
                    setTitle(R.string.app_name);
                    tub = 0;
                    fragmentMainStart = FragmentMainStart.newInstance(constructRevealSettings(6),0);
                    fragmentMainStart.setAnimListener(animationFinishedListener);
                    fragmentManager.beginTransaction().replace(korrektId, fragmentMainStart).commit();
                    break;
            }
        }
    }


    /**
     * Saves screen kind, tab and list type; for a list the type is taken from the shown
     * ContentFragment.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tipe_activity", tipe_activity);
        outState.putInt("tub", tub);

        if(tipe_activity==4)
        {
            korr_tipe = contentFragment.korr_tipe;
        }
        outState.putInt("korr_tipe", korr_tipe);

    }

    /**
     * Restores the three values; onPostResume then calls start(), which rebuilds that screen
     * through onRestore unless the intent action picks another.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        tipe_activity = savedInstanceState.getInt("tipe_activity");
        tub = savedInstanceState.getInt("tub");
        korr_tipe = savedInstanceState.getInt("korr_tipe");
    }

    /**
     * Rebuilds the saved screen into the existing frame; no frame is added here, so
     * animationFinishedListenerNull is used and nothing is removed when the animation ends.
     * tipe_activity 1 rebuilds nothing.
     */
    public void onRestore() {
        switch (tipe_activity)
        {
            // For tabs the reveal settings are built the same way as in navigation.
            case 0:
                switch (tub)
                {
                    case 1:
                        setTitle(R.string.voice_tag);
                        tub = 1;
                        fragmentMainTag = FragmentMainTag.newInstance(constructRevealSettings(2));
                        fragmentMainTag.setAnimListener(animationFinishedListenerNull);
                        fragmentManager.beginTransaction().replace(korrektId, fragmentMainTag).commit();
                        break;
                    case 2:
                        setTitle(R.string.nastr);
                        tub = 2;
                        nastroikiFragment = NastroikiFragment.newInstance(constructRevealSettings(1.2f));
                        nastroikiFragment.setAnimListener(animationFinishedListenerNull);
                        fragmentManager.beginTransaction().replace(korrektId, nastroikiFragment).commit();
                        break;
                    case 0:
                        setTitle(R.string.app_name);
                        tub = 0;
                        fragmentMainStart = FragmentMainStart.newInstance(constructRevealSettings(6),0);
                        fragmentMainStart.setAnimListener(animationFinishedListenerNull);
                        fragmentManager.beginTransaction().replace(korrektId, fragmentMainStart).commit();

                        break;

                }
                break;
            case 2:
                korr_tipe = -1;
                tipe_activity = 2;
                RekomendaciiFragment rekomendaciiFragment = RekomendaciiFragment.newInstance(proizvRevealSettings());
                rekomendaciiFragment.setAnimListener(animationFinishedListenerNull);
                fragmentManager.beginTransaction().replace(korrektId, rekomendaciiFragment).commit();

                break;
            // A saved add dialog (3) comes back as the content list (4).
            case 3:
            case 4:
                tipe_activity = 4;
                contentFragment = ContentFragment.newInstance(korr_tipe, proizvRevealSettings());
                contentFragment.setAnimListener(animationFinishedListenerNull);
                fragmentManager.beginTransaction().replace(korrektId, contentFragment).commit();
                break;
        }
    }

    /**
     * Back is refused while isRun is set, closes the welcome pages if shown, and otherwise steps
     * out: a tab finishes the activity, recommendations go to settings, a list goes to the tags
     * tab, and 1 or 3 do nothing.
     */
    @Override
    public void onBackPressed() {

        if(isRun==true)
        {Toast.makeText(this, R.string.podojdi, Toast.LENGTH_LONG).show();}
        else if(priv){
            // Closing by back skips the hints and dialogs the close button would start; start()
            // shows them on its next run.
            llFlip.setVisibility(View.INVISIBLE);
            priv = false;
            if(runZagr==true){
                //зугр чо то  делик
                setViewAnim();
            }
        }else{
            switch (tipe_activity){
                case 0:

                    finish();
                    break;
                case 1:
                    break;
                // Back from recommendations shows the settings tab in the current frame, without a
                // reveal.
                case 2:
                    tipe_activity = 0;
                    setTitle(R.string.nastr);
                    tub = 2;
                    nastroikiFragment = new NastroikiFragment();
                    fragmentManager.beginTransaction().replace(korrektId,nastroikiFragment).commit();
                    break;
                case 3:
                    break;
                // Back from a list shows the tags tab and resets the list type to 1.
                case 4:
                    tipe_activity = 0;
                    korr_tipe = 1;
                    setTitle(R.string.voice_tag);
                    tub = 1;
                    fragmentMainTag = new FragmentMainTag();
                    fragmentManager.beginTransaction().replace(korrektId,fragmentMainTag).commit();
                    break;
            }
        }
    }

    /**
     * Each new frame is appended to the container; when its reveal ends the child at index 0, the
     * oldest frame, is removed, so the newest frame stays.
     */
    AnimationUtils.AnimationFinishedListener animationFinishedListener = new AnimationUtils.AnimationFinishedListener(){
        @Override
        public void onAnimationFinished() {
            rl_conteiner.removeViewAt(0);
        }
    };

    /**
     * Shows the overlay and sets isRun, which makes onBackPressed refuse until stopAnim clears it.
     */
    @Override
    public void startAnim() {

        setViewAnim();
        isRun = true;
    }

    boolean isRun = false;

    /**
     * Opens the full-screen add dialog; tipe_activity 3 makes restart and onRestore show the list
     * for korr_tipe afterwards.
     */
    @Override
    public void addEll(int korr_tipe, ArrayList<Visitka> data) {

        tipe_activity = 3;
        this.korr_tipe = korr_tipe;

        FragmentAddEll dialog = FragmentAddEll.newInstance(data,this.korr_tipe);
        dialog.setStyle(FragmentAddEll.STYLE_NO_TITLE, R.style.DialogFullscreen);
        // Not cancelable, so back or an outside touch does not close it.
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "dialogAddEll");
    }

    /**
     * Loads the given type on a background thread with the spinner; restart follows through
     * STATUS_STOP_ANIM.
     */
    @Override
    public void addAll(int tipe) {

        setViewAnim();
        runZagr = true;
        zagrKontData(tipe);

    }

    @Override
    public void stopAnim() {
        otmenaViewAnim();
        isRun = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the activity as not resumed, so the load handlers leave start() to onPostResume.
        focus = false;
    }

    /**
     * Forwards to the start fragment; fragmentMainStart must already be set, as start(), restart,
     * onRestore and navigation do.
     */
    @Override
    public void onMnojStart(ArrayList<Visitka> data, ArrayList<String> temp, ArrayList<SearchRezult> soderjim) {

        //передатч данные с таба на фрагмент
        fragmentMainStart.onMnojStart(data,temp,soderjim);

    }

    /**
     * Keeps the item that the picker results in onActivityResult are sent with.
     */
    @Override
    public void onAktRez(Visitka activ_kontakt) {
        v = activ_kontakt;
    }

    /**
     * Tab taps are ignored while a hint, the welcome pages or a load are active; returning false
     * then keeps the item unselected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {


            if (!(mFabPrompt != null) && !priv && !runZagr) {
                // Leaving a list in its selection mode (tipeLv 1) finishes the action mode first.
                if ((tub == -1) && (tipe_activity == 4) && (contentFragment.tipeLv == 1)) {
                    contentFragment.actionMode.finish();
                }


                // Any accepted tab tap leaves list or recommendations mode.
                tipe_activity = 0;

                LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
                View v2 = layoutInflater.inflate(R.layout.item_frame_layout, rl_conteiner, false);

                switch (item.getItemId()) {
                    case R.id.navigation_start:
                        // Tapping the current tab returns true without a new frame; a new tab gets
                        // a frame revealed from the bottom at the width divided by 6, 2 or 1.2 for
                        // start, tags and settings.
                        if (tub != 0) {
                            v2.setId(korrektId = generateViewId());

                            rl_conteiner.addView(v2);

                            setTitle(R.string.app_name);
                            tub = 0;
                            fragmentMainStart = FragmentMainStart.newInstance(constructRevealSettings(6),0);
                            fragmentMainStart.setAnimListener(animationFinishedListener);
                            fragmentManager.beginTransaction().replace(korrektId, fragmentMainStart).commit();
                        }
                        return true;
                    case R.id.navigation_metka:

                        if (tub != 1) {
                            v2.setId(korrektId = generateViewId());

                            rl_conteiner.addView(v2);


                            setTitle(R.string.voice_tag);
                            tub = 1;
                            fragmentMainTag = FragmentMainTag.newInstance(constructRevealSettings(2));
                            fragmentMainTag.setAnimListener(animationFinishedListener);
                            fragmentManager.beginTransaction().replace(korrektId, fragmentMainTag).commit();
                        }
                        return true;
                    case R.id.navigation_nastr:
                        if (tub != 2) {
                            v2.setId(korrektId = generateViewId());
                            rl_conteiner.addView(v2);

                            setTitle(R.string.nastr);
                            tub = 2;
                            nastroikiFragment = NastroikiFragment.newInstance(constructRevealSettings(1.2f));
                            nastroikiFragment.setAnimListener(animationFinishedListener);
                            fragmentManager.beginTransaction().replace(korrektId, nastroikiFragment).commit();
                        }
                        return true;
                }
            }
            return false;
        }
    };

    /**
     * Forwarded only when the start fragment exists.
     */
    @Override
    public void onResumeStart() {

        if (fragmentMainStart != null) {
            fragmentMainStart.onResumeStart();
        }
    }

    /**
     * Opens the list for the chosen type in a new frame revealed from the touch point, sets tub to
     * -1 so any tab tap rebuilds, and marks the screen as a list (4).
     */
    @Override
    public void onVibor(int tipe, float x, float y) {

        LastXPos = x;
        LastYPos = y;

        tub = -1;
        korr_tipe = tipe;
        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
        View v2 = layoutInflater.inflate(R.layout.item_frame_layout, rl_conteiner, false);
        v2.setId(korrektId = generateViewId());
        rl_conteiner.addView(v2);

        tipe_activity = 4;
        contentFragment = ContentFragment.newInstance(tipe, proizvRevealSettings());
        contentFragment.setAnimListener(animationFinishedListener);
        fragmentManager.beginTransaction().replace(korrektId, contentFragment).commit();
    }

    /**
     * Starts KontaktActivity with the item parcelled under "data" inside a bundle under "bundle".
     */
    @Override
    public void addVis(Visitka newContact) {

        Intent intent = new Intent(this, KontaktActivity.class);

        Bundle b = new Bundle();
        b.putParcelable("data", newContact);

        intent.putExtra("bundle", b);

        startActivity(intent);

    }

    /**
     * Below API 27 the window is allowed over the lock screen, turns the screen on and dismisses
     * the keyguard through window flags.
     */
    private void allowOnLockScreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            final int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            getWindow().addFlags(flags);
        }
    }

    /**
     * From API 26 registers the notification channel with the fixed id below; repeating this on
     * each onCreate does not add a second channel with the same id.
     */
    private void createNotificationChannel() {
        // поддержка версий Android начиная с 8
        // begin creating/defining NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String id = "1502";
            CharSequence channelName = getString(R.string.channel_name);
            String description = getString(R.string.dobavit_znachek);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, channelName, importance);
            mChannel.setDescription(description);

            // finally register channel
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }


    /**
     * Swipes on the welcome pages: right to left moves forward, left to right back, each wrapping
     * across the three pages; equal start and end x changes nothing. Returning true consumes every
     * touch on the flipper.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {

                // when user first touches the screen we get x and y coordinate
                case MotionEvent.ACTION_DOWN: {
                    fromPosition = event.getX();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    float currentX = event.getX();

                    // if right to left sweep event on screen
                    if (fromPosition > currentX) {
                        flipper.setInAnimation(android.view.animation.AnimationUtils.loadAnimation(MainActivity.this, R.anim.go_next_in));
                        flipper.setOutAnimation(android.view.animation.AnimationUtils.loadAnimation(MainActivity.this, R.anim.go_next_out));
                        flipper.showNext();
                        int prev = flipPos;
                        // Forward from page 2 wraps to 0.
                        flipPos = flipPos == 2 ? 0 : flipPos + 1;
                        animSlide(flipPos, prev);
                    }
                    // if left to right sweep event on screen
                    if (fromPosition < currentX) {
                        flipper.setInAnimation(android.view.animation.AnimationUtils.loadAnimation(MainActivity.this, R.anim.go_prev_in));
                        flipper.setOutAnimation(android.view.animation.AnimationUtils.loadAnimation(MainActivity.this, R.anim.go_prev_out));

                        // Show The Previous Screen
                        flipper.showPrevious();

                        int prev = flipPos;
                        // Back from page 0 wraps to 2, e.g. a backward swipe on the first page
                        // shows the last.
                        flipPos = flipPos == 0 ? 2 : flipPos - 1;
                        animSlide(flipPos, prev);
                    }
                    break;
                }
            }


            return true;
        }
    };


    View.OnTouchListener touchXListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {

                // when user first touches the screen we get x and y coordinate
                case MotionEvent.ACTION_DOWN: {
                    LastXPos = event.getX();
                    LastYPos = event.getY();
                    break;
                }
            }
            // Returns false so the touch is not consumed here and follows its normal handling.
            return false;
        }
    };


    /**
     * Listener that removes no frame, for rebuilds that reuse the current frame.
     */
    AnimationUtils.AnimationFinishedListener animationFinishedListenerNull = new AnimationUtils.AnimationFinishedListener(){
        @Override
        public void onAnimationFinished() {

        }
    };

}
