/*
 * Builds a settings screen from R.xml.preferences_settings, loads saved values from the private
 * "widget_pref" preferences into fields, and attaches a click listener to each preference. Toggles
 * and checkboxes write their new value back with commit and then call proverka, which re-applies
 * every field to the widgets, so fields, stored values and widget states stay in step. Other rows
 * open links, dialogs, the consent form, the ad-removal billing flow, or accessibility and
 * permission screens. Turning the panel switch on posts an ongoing notification and arms a
 * one-minute alarm, and turning it off cancels both. The host activity must implement onRecomend
 * and be a MainActivity.
 */
package com.selbedor.voicestart_free;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class NastroikiFragment extends PreferenceFragmentCompat {

    private static final String TAG = "myLogs";
    /**
     * Product id of the ad-removal purchase, compared with the id of each returned ProductDetails;
     * it is the same text as the NASTR_NO_REKLAMA preference key.
     */
    static final String SKU_NO_REKLAMA = "no_reklama";
    /**
     * Bundle key under which newInstance stores the reveal settings that onViewCreated reads back.
     */
    public static final String ARG_REVEAL_SETTINGS = "arg_reveal_settings";
    /**
     * Opened in onCreatePreferences on the "widget_pref" file; every read and write in this class
     * goes through it.
     */
    SharedPreferences sp;

    SwitchPreferenceCompat swPref;
    SwitchPreferenceCompat swBistrStart;
    SwitchPreferenceCompat swGarnStart;

    boolean isNoReklama = false;
    /**
     * Panel state as stored: 0 means the panel is on and 1 means off; the default 1 stands until a
     * value is saved.
     */
    int isPanel = 1;
    /**
     * Box flags use 0 for ticked and 1 for unticked, so with nothing stored the five option boxes
     * start ticked and izbr starts unticked.
     */
    int deistv = 0;
    int app = 0;
    int kont = 0;
    int nastr = 0;
    int comands = 0;
    int izbr = 1;
    /**
     * Read with default false; garnStart is never loaded from storage but recomputed in proverka
     * from the accessibility service.
     */
    boolean bistrStart = false;
    boolean garnStart = false;
    /**
     * Last touch point on the "rekomend" row, relative to that row, sent to rekomend on click;
     * both stay 0 if no touch listener was attached.
     */
    float LastXPos = 0;
    float LastYPos = 0;

    /**
     * Name of the private preferences file; the key constants after it name entries in that file.
     */
    public static final String WIDGET_PREF = "widget_pref";
    public static final String NASTR_POKUPKA = "nastr_pokupka";
    public static final String NASTR_NO_REKLAMA = "no_reklama";
    public static final String NASTR_BOX_PANEL = "nastr_box_panel";
    public static final String BISTRIY_START = "bistriy_start";
    public static final String SPEC_VOZM_CONTIN = "spec_vozm_contin";
    public static final String GARN_START = "garn_start";
    public static final String NASTR_BOX_DEISTV = "nastr_box_deistv";
    public static final String NASTR_BOX_APP = "nastr_box_app";
    public static final String NASTR_BOX_KONT = "nastr_box_kont";
    public static final String NASTR_BOX_NASTR = "nastr_box_nastr";
    public static final String NASTR_BOX_KOMAND = "nastr_box_komand";
    public static final String NASTR_BOX_IZBR = "nastr_box_izbr";
    public static final String NASTR_PROVERKA_POKUPKA = "nastr_proverka_pokupka";
    public static final String NASTR_STATUS_ADS = "status_ads";

    CheckBoxPreference deistvBox;
    CheckBoxPreference appBox;
    CheckBoxPreference kontBox;
    CheckBoxPreference nastrBox;
    CheckBoxPreference comandsBox;
    CheckBoxPreference izbrBox;

    /**
     * Passed to the reveal animation in onViewCreated; it must be set through setAnimListener
     * before the view is created, or null is passed.
     */
    AnimationUtils.AnimationFinishedListener animationFinishedListener;

    /**
     * Callback the host activity must implement; onAttach casts the host to it and throws
     * ClassCastException when it does not.
     */
    public interface onRecomend{
        public void rekomend(float LastXPos, float LastYPos);
    }
    onRecomend recomend;

    public NastroikiFragment() {
    }

    /**
     * Stores the reveal settings as a parcelable argument; a fragment built with the empty
     * constructor has no arguments, and onViewCreated then skips the animation.
     */
    public static NastroikiFragment newInstance(RevealAnimationSetting revealAnimationSetting) {
        Bundle args = new Bundle();
        args.putParcelable(NastroikiFragment.ARG_REVEAL_SETTINGS, revealAnimationSetting);
        NastroikiFragment fragment = new NastroikiFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // Keeps the host as the recommendation callback used by the "rekomend" row.
            recomend = (onRecomend) activity;
        }catch(ClassCastException e){
            throw new ClassCastException(activity.toString() +
                    " must implement onSomeEventListener");
        }

    }

    static final int PERMISSION_CODE_REKLAMA = 21;

    /**
     * Filled asynchronously by the product query below; it stays null until a successful response
     * arrives, and while it is null a click on "rekl" does nothing.
     */
    ProductDetails productOtklRekl;
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Must come first: every later step reads sp, and proverka at the end relies on the fields
        // loaded here.
        sp = getActivity().getSharedPreferences(WIDGET_PREF, getActivity().MODE_PRIVATE);

        // The product query runs only when the key exists and holds false; with no stored key
        // isNoReklama stays false and productOtklRekl stays null.
        if(sp.contains(NASTR_NO_REKLAMA)){
            isNoReklama = sp.getBoolean(NASTR_NO_REKLAMA, false);

            if(isNoReklama!=true){
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId("no_reklama")
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build());

                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

                // The query needs MainActivity's billing client; when that is null no details are
                // fetched.
                if(((MainActivity)getActivity()).billingClient!=null) {
                    ((MainActivity) getActivity()).billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            new ProductDetailsResponseListener() {
                                public void onProductDetailsResponse(BillingResult billingResult,
                                                                     List<ProductDetails> productDetailsList) {
                                    // Only an OK result with a list is used; each entry whose id
                                    // equals SKU_NO_REKLAMA overwrites productOtklRekl, so among
                                    // duplicates the last one wins.
                                    if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                            && productDetailsList != null) {

                                        for (ProductDetails productDetails : productDetailsList) {
                                            if (productDetails != null && productDetails.getProductId().equals(SKU_NO_REKLAMA)) {
                                                Log.d(TAG, "product.getProductId " + productDetails.getProductId());
                                                productOtklRekl = productDetails;
                                            }
                                        }

                                    } else {
                                        int m = billingResult.getResponseCode();
                                    }
                                }
                            });

                }

            }
        }

        // Each value is loaded only if its key exists, otherwise the field initializer stands; a
        // fresh install keeps isPanel 1 and izbr 1.
        if(sp.contains(NASTR_BOX_PANEL)){
            isPanel = sp.getInt(NASTR_BOX_PANEL, 1);
        }
        if(sp.contains(NASTR_BOX_DEISTV)){
            deistv = sp.getInt(NASTR_BOX_DEISTV, 0);
        }
        if(sp.contains(NASTR_BOX_APP)){
            app = sp.getInt(NASTR_BOX_APP, 0);
        }
        if(sp.contains(NASTR_BOX_KONT)){
            kont = sp.getInt(NASTR_BOX_KONT, 0);
        }
        if(sp.contains(NASTR_BOX_NASTR)){
            nastr = sp.getInt(NASTR_BOX_NASTR, 0);
        }
        if(sp.contains(NASTR_BOX_KOMAND)){
            comands = sp.getInt(NASTR_BOX_KOMAND, 0);
        }
        if(sp.contains(NASTR_BOX_IZBR)){
            izbr = sp.getInt(NASTR_BOX_IZBR, 1);
        }
        // A getBoolean default of false does the job that the contains checks do above.
        bistrStart = sp.getBoolean(BISTRIY_START, false);

        // Inflates the preference tree; every findPreference below depends on it, and each
        // looked-up key must exist in that XML before a listener can be set on it.
        addPreferencesFromResource(R.xml.preferences_settings);

        Preference findPrefRek = findPreference("rekomend");


        findPrefRek.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Passes the last touch point on this row to the host; a tap at 120,40 within the
                // row sends 120 and 40.
                recomend.rekomend(LastXPos, LastYPos);
                // Returning false leaves the click unconsumed, so the preference's own click
                // handling still runs; every listener here does the same.
                return false;
            }
        });

        Preference findPrefVideo = findPreference("video");


        findPrefVideo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // a device with no browser shows the error text instead
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("https://www.youtube.com/watch?v=KCRhSavCOuw")));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                }

                return false;
            }
        });

        // Opens the privacy policy page, with the same error toast when no app can handle the
        // link.
        Preference findPrefPolit = findPreference("polit");


        findPrefPolit.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri data = Uri.parse("https://privacy-policy.example/2019/03/blog-post_37.html");
                intent.setData(data);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                }

                return false;
            }
        });

        Preference findPrefRequest = findPreference("requesting");

        // The consent row is shown only when MainActivity reports a GDPR location; otherwise it is
        // hidden and gets no listener.
        if(((MainActivity)getActivity()).isGdprLocation()==false){
            findPrefRequest.setVisible(false);
        }else {

            findPrefRequest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((MainActivity)getActivity()).displayConsentForm();
                    return false;
                }
            });

        }


        prefRekl = findPreference("rekl");

        // After a purchase the row only changes its title and clears its summary, and it gets no
        // listener, so clicking it does nothing.
        if(isNoReklama){
            prefRekl.setTitle(getResources().getString(R.string.rekl_otkl));
            prefRekl.setSummary("");
        }else{
            prefRekl.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The purchase flow starts only when product details have arrived and the
                    // billing client exists; the purchase result goes to the listener the billing
                    // client was built with, not to this fragment.
                    if(productOtklRekl!=null) {
                        if(((MainActivity)getActivity()).billingClient!=null) {
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                            productDetailsParamsList.add(
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(productOtklRekl)
                                            .build()
                            );
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

                            ((MainActivity) getActivity()).billingClient.launchBillingFlow(getActivity(), billingFlowParams);
                        }
                    }

                    return false;
                }
            });
        }


        // The panel switch; androidx toggles a two-state preference before calling its click
        // listener, so isChecked gives the new state.
        swPref = (SwitchPreferenceCompat) findPreference(NASTR_BOX_PANEL);
        swPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Context context = getActivity().getApplicationContext();
                NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE);

                // Checked means on: store 0 and post the notification with its alarm; unchecked
                // cancels notification 1502 and the alarm and stores 1.
                if(swPref.isChecked() == true){
                    isPanel = 0;
                    senNotif();
                }else{

                    String notifid = "1502";
                    notificationManager.cancel(Integer.valueOf(notifid));

                    Intent intent = new Intent(getActivity(), MyBroadReceiv.class);
                    intent.setAction("com.selbedor.voicestart_free.action.PROVERKA_RECEIVER");
                    // The request code 0, the action string and the mutability flag must match the
                    // ones used in senNotif for cancel to find the alarm; from API 31 a
                    // PendingIntent must declare its mutability or creation throws.
                    final PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent,
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE);
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // Any exception from cancelling the alarm is ignored, so the switch still
                    // saves its new state.
                    try{
                        alarmManager.cancel(pendingIntent);
                    }catch (Exception e){}

                    isPanel = 1;
                }

                // commit writes synchronously before proverka re-applies the fields, so the widget
                // and the stored value agree.
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt(NASTR_BOX_PANEL, isPanel);
                ed.commit();

                proverka();

                return false;
            }
        });

        swBistrStart = (SwitchPreferenceCompat) findPreference(BISTRIY_START);
        swBistrStart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Stores the switch's new state as a boolean directly, unlike the int flags, which
                // invert it.
                bistrStart = swBistrStart.isChecked();

                SharedPreferences.Editor ed = sp.edit();
                ed.putBoolean(BISTRIY_START, bistrStart);
                ed.commit();

                proverka();

                return false;
            }
        });

        // Shows an information dialog only; nothing is stored.
        Preference findPrefSpecVozmInfo = findPreference("spec_vozm_info");

        findPrefSpecVozmInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                rasktitie_info();
                return false;
            }
        });

        // Extra-permission row; proverka makes it visible only when the accessibility service is
        // on and the manufacturer check passes.
        prefDopRazr = findPreference("spec_vozm_dop");

        prefDopRazr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                dialogDopRazr();
                return false;
            }
        });

        swGarnStart = (SwitchPreferenceCompat) findPreference(GARN_START);
        swGarnStart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // On first use no SPEC_VOZM_CONTIN key exists, so the consent dialog runs and only
                // its accept button goes on to the enable dialog; after that, the switch's new
                // state picks the enable or disable dialog directly.
                if(sp.contains(SPEC_VOZM_CONTIN)==false){
                    specVozm();
                }else{
                    enableDisableGarn(swGarnStart.isChecked());
                }

                // proverka resets the switch to the real service state, so the switch only changes
                // after the user has changed the service in system settings.
                proverka();

                return false;
            }
        });

        deistvBox = (CheckBoxPreference) findPreference(NASTR_BOX_DEISTV);
        deistvBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Inverted mapping shared by all six boxes: ticked is stored as 0 and unticked as
                // 1, so ticking this box writes 0 under NASTR_BOX_DEISTV.
                if(deistvBox.isChecked()==true){
                    deistv = 0;
                }else{
                    deistv = 1;
                }

                SharedPreferences.Editor ed = sp.edit();
                ed.putInt(NASTR_BOX_DEISTV, deistv);
                ed.commit();

                proverka();
                return false;
            }
        });


        appBox = (CheckBoxPreference) findPreference(NASTR_BOX_APP);
        appBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                if(appBox.isChecked()==true){
                    app = 0;
                }else{
                    app = 1;
                }

                SharedPreferences.Editor ed = sp.edit();
                ed.putInt(NASTR_BOX_APP, app);
                ed.commit();

                proverka();

                return false;
            }
        });

        kontBox = (CheckBoxPreference) findPreference(NASTR_BOX_KONT);
        kontBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                if(kontBox.isChecked()==true){
                    kont = 0;
                }else{
                    kont = 1;
                }

                SharedPreferences.Editor ed = sp.edit();
                ed.putInt(NASTR_BOX_KONT, kont);
                ed.commit();

                proverka();

                return false;
            }
        });

        nastrBox = (CheckBoxPreference) findPreference(NASTR_BOX_NASTR);
        nastrBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                if(nastrBox.isChecked()==true){
                    nastr = 0;
                }else{
                    nastr = 1;
                }

                SharedPreferences.Editor ed = sp.edit();
                ed.putInt(NASTR_BOX_NASTR, nastr);
                ed.commit();

                proverka();

                return false;
            }
        });

        comandsBox = (CheckBoxPreference) findPreference(NASTR_BOX_KOMAND);
        comandsBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                if(comandsBox.isChecked()==true){
                    comands = 0;
                }else{
                    comands = 1;
                }

                SharedPreferences.Editor ed = sp.edit();
                ed.putInt(NASTR_BOX_KOMAND, comands);
                ed.commit();

                proverka();

                return false;
            }
        });

        izbrBox = (CheckBoxPreference) findPreference(NASTR_BOX_IZBR);
        izbrBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // With izbr at 0, proverka disables the other five boxes but leaves their stored
                // values alone, so they come back unchanged when izbr returns to 1.
                if(izbrBox.isChecked()==true){
                    izbr = 0;
                }else{
                    izbr = 1;
                }

                SharedPreferences.Editor ed = sp.edit();
                ed.putInt(NASTR_BOX_IZBR, izbr);
                ed.commit();

                proverka();

                return false;
            }
        });

        // Applies the loaded fields to the widgets once all of them have been found; calling it
        // earlier would hit widget fields that are still null.
        proverka();


    }

    /**
     * Information dialog whose single button only closes it.
     */
    public void rasktitie_info(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.spec_vozm_info));
        builder.setMessage(getResources().getString(R.string.rasktitie_info));
        builder.setPositiveButton(getResources().getString(R.string.horosho),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });

        AlertDialog ad = builder.create();

        ad.show();

    }

    /**
     * Explains the extra permission; the positive button opens the permission screen through
     * onDisplayPopupPermission, and the negative one only closes the dialog.
     */
    public void dialogDopRazr(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.dop_razr));
        builder.setMessage(R.string.dop_razr_info);
        builder.setPositiveButton(getResources().getString(R.string.nazvbutt_1),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        onDisplayPopupPermission();

                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.otmena),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });

        AlertDialog ad = builder.create();

        ad.show();
    }

    /**
     * Consent dialog shown before the first activation; accepting stores SPEC_VOZM_CONTIN as 1,
     * which the garn switch checks only for presence, and then shows the enable dialog.
     */
    public void specVozm(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getResources().getString(R.string.spec_vozm));
        builder.setMessage(getResources().getString(R.string.rasktitie_info));
        builder.setPositiveButton(getResources().getString(R.string.gdpr_dialog_accept),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor ed = sp.edit();
                        ed.putInt(SPEC_VOZM_CONTIN, 1);
                        ed.commit();
                        enableDisableGarn(true);
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.otmena),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });

        AlertDialog ad = builder.create();

        ad.show();
    }

    /**
     * Both branches send the user to the system accessibility settings, where the service is
     * turned on or off; they differ only in the message and the positive button text.
     */
    public void enableDisableGarn(boolean enable){
        if(enable){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getResources().getString(R.string.aktivaciya_garn));
            builder.setMessage(getResources().getString(R.string.aktiv_garn_info));
            builder.setPositiveButton(getResources().getString(R.string.da),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.otmena),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            AlertDialog ad = builder.create();

            ad.show();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(getResources().getString(R.string.aktivaciya_garn));
            builder.setMessage(getResources().getString(R.string.otkl_garn_info));
            builder.setPositiveButton(getResources().getString(R.string.nazvbutt_1),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        }
                    });

            builder.setNegativeButton(getResources().getString(R.string.otmena),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            AlertDialog ad = builder.create();

            ad.show();
        }
    }

    /**
     * Posting defers the touch-listener hookup until the list has laid out its rows; run directly,
     * getChildAt could find no children yet.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getView().post(new Runnable() {
            @Override
            public void run() {
                onWindowFocusChanged();
            }
        });

        // Starts the circular reveal only when arguments exist, which newInstance ensures.
        if (getArguments() != null) {
            AnimationUtils.registerCreateShareLinkCircularRevealAnimation(getContext(), view,
                    getArguments().<RevealAnimationSetting>getParcelable(ARG_REVEAL_SETTINGS), animationFinishedListener);
        }
    }

    /**
     * Attaches touchXListener to the list child whose index equals the "rekomend" preference's
     * order; when no child exists at that index, no listener is set and the stored position keeps
     * its last value.
     */
    public void onWindowFocusChanged() {
        Preference prefer = findPreference("rekomend");

        RecyclerView listView = getListView();
        View view = listView.getChildAt(prefer.getOrder());

        if (view != null) {
            view.setOnTouchListener(touchXListener);
        }
    }

    /**
     * Records the touch position relative to the row view and returns false, so the row still
     * receives the press and its click.
     */
    View.OnTouchListener touchXListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent){
            LastXPos = motionEvent.getX();
            LastYPos = motionEvent.getY();
            return false;
        }
    };

    /**
     * Takes effect only if called before the view is created, since onViewCreated reads the field
     * once.
     */
    public void setAnimListener(AnimationUtils.AnimationFinishedListener animationFinishedListener) {
        this.animationFinishedListener = animationFinishedListener;
    }

    Preference prefRekl;
    Preference prefDopRazr;

    /**
     * Compares the reported manufacturer with one exact, case-sensitive name.
     */
    private static boolean isMIUI() {
        String manufacturer = Build.MANUFACTURER;

        Log.d(TAG, "MANUFACTURER "+manufacturer);

        return manufacturer.equals("Xiaomi");
    }

    /**
     * Does nothing on other devices; otherwise it tries two vendor permission-editor activities in
     * turn, passing this package name, and falls back to the app's standard system details screen.
     */
    private void onDisplayPopupPermission() {

        if (!isMIUI())
            return;

        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", getActivity().getPackageName());

            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                ComponentName componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                intent.setComponent(componentName);
                intent.putExtra("extra_pkgname", getActivity().getPackageName());
                startActivity(intent);
            } catch (Exception ex) {
                // Last fallback; unlike the two attempts above it is not wrapped in a try, so an
                // exception here propagates.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }
    }

    /**
     * Pushes the fields into the widgets; it changes no field except garnStart, which it
     * recomputes from isAccessibilityServiceEnabled on each call.
     */
    public void proverka(){

        // isPanel 0 shows as checked, and any other value as unchecked.
        if(isPanel == 0){
            swPref.setChecked(true);
        }else{
            swPref.setChecked(false);
        }

        swBistrStart.setChecked(bistrStart);

        garnStart = DetectButtonService.isAccessibilityServiceEnabled(getActivity(), DetectButtonService.class);

        swGarnStart.setChecked(garnStart);

        if(garnStart && isMIUI()){
            prefDopRazr.setVisible(true);
        }else{
            prefDopRazr.setVisible(false);
        }

        // izbr 0 ticks its own box and disables the other five; any other value unticks it,
        // enables them and ticks each box whose flag is 0, so app 1 leaves appBox unticked.
        if(izbr == 0){
            appBox.setEnabled(true);
            izbrBox.setChecked(true);

            appBox.setEnabled(false);
            kontBox.setEnabled(false);
            nastrBox.setEnabled(false);
            deistvBox.setEnabled(false);
            comandsBox.setEnabled(false);

        }else{
            izbrBox.setChecked(false);

            appBox.setEnabled(true);
            kontBox.setEnabled(true);
            nastrBox.setEnabled(true);
            deistvBox.setEnabled(true);
            comandsBox.setEnabled(true);

            if(deistv == 0){
                deistvBox.setChecked(true);
            }else{
                deistvBox.setChecked(false);
            }

            if(app == 0){
                appBox.setChecked(true);
            }else{
                appBox.setChecked(false);
            }

            if(kont == 0){
                kontBox.setChecked(true);
            }else{
                kontBox.setChecked(false);
            }

            if(nastr == 0){
                nastrBox.setChecked(true);
            }else{
                nastrBox.setChecked(false);
            }

            if(comands == 0){
                comandsBox.setChecked(true);
            }else{
                comandsBox.setChecked(false);
            }

        }

    }

    /**
     * Posts the ongoing panel notification under id 1502 and arms a one-shot alarm to
     * MyBroadReceiv; it uses getActivity, so the fragment must be attached.
     */
    public void senNotif(){

        Context context = getActivity();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        String channelId =  "1502";

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.selbedor.voicestart_free.action.NOTIF_START_ACTIVITY");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pIntent2;
        // From API 31 a PendingIntent must state its mutability, so there the immutable flag
        // replaces update-current.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            pIntent2 = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pIntent2 = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationCompat.Builder builderN = new NotificationCompat.Builder(context, channelId);
        // The notification is ongoing and not auto-cancelled, so a tap does not remove it; the tap
        // starts MainActivity with the NOTIF_START_ACTIVITY action.
        builderN.setContentIntent(pIntent2)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSmallIcon(R.mipmap.ic_stat_)
                .setColor(context.getResources().getColor(R.color.secondaryDarkColor))
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.najmi));


        //оповестим пользователя
        String notifid = "1502";
        Notification notification;

        // Below API 26 it calls getNotification, the older name for build.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification = builderN.getNotification();
        }else{
            notification = builderN.build();
        }

        // Uses the same id, parsed from "1502", as the cancel in the panel switch listener, so
        // turning the switch off removes this notification.
        notificationManager.notify(Integer.valueOf(notifid), notification);

        // Request code 0 and the same action as in the switch listener let that listener cancel
        // this alarm.
        Intent intentPr = new Intent(getActivity(), MyBroadReceiv.class);
        intentPr.setAction("com.selbedor.voicestart_free.action.PROVERKA_RECEIVER");

        PendingIntent pIntent;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getBroadcast(context, 0, intentPr, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pIntent = PendingIntent.getBroadcast(context, 0, intentPr, PendingIntent.FLAG_IMMUTABLE);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Fires once, 60000 ms (one minute) from now in wall-clock time, and wakes the device if
        // it is asleep; set replaces any earlier alarm with an equal PendingIntent.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, pIntent);
    }

}
