/*
 * Runs one speech-recognition session at a time and turns the heard phrase into a launch: an
 * installed app, a contact card, a contact or app action run through Deistvie, a preset intent, or
 * a multi-step command. A session starts from the floating button or from start(). It can also
 * start on its own when the quick-start setting, a widget or notification action, or a widget id
 * asks for it. Results go from onResults to sverka, which feeds each word to pereb to build scored
 * candidates in the shared result lists, then to zapuskOdinochn, which runs one target through
 * zapuskOdin, runs a compound action, or passes a candidate list to the host. The lists, counters,
 * number list, table filters and click flag are fragment state that sverka resets for every
 * result, and onAttach requires the host activity to implement onMnojStart.
 */
package com.selbedor.voicestart_free;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class VoiceStartFragment extends Fragment {

    /**
     * Host activity, cast in onAttach. It receives candidate lists through onMnojStart, deistv
     * results that need it through onAktRez, and a signal from onViewCreated through
     * onResumeStart.
     */
    onMnojStart mnojStart;
    /**
     * Created in onCreate. search and pereb open it before each query and close it afterwards, so
     * no connection stays open between recognitions.
     */
    DatabaseConnector databaseConnector;

    /**
     * Complete matches, one list per target type: K for kontaktov (tipe 1), P for prilogen (0), N
     * for tipe 2, D for deistv (3) and C for comands (6). pereb adds a candidate here when its
     * stored phrase has one word or when its weight reaches exactly 3. Favourites land in the list
     * of their own tipe.
     */
    ArrayList<SearchRezult> srK = new ArrayList<>();
    ArrayList<SearchRezult> srP = new ArrayList<>();
    ArrayList<SearchRezult> srN = new ArrayList<>();
    ArrayList<SearchRezult> srD = new ArrayList<>();
    ArrayList<SearchRezult> srC = new ArrayList<>();
    /**
     * Partial candidates for the same five types: multi-word stored phrases with at least one word
     * heard whose weight has not reached 3. zapuskOdinochn reads them only when every complete
     * list is empty.
     */
    ArrayList<SearchRezult> srKp = new ArrayList<>();
    ArrayList<SearchRezult> srPp = new ArrayList<>();
    ArrayList<SearchRezult> srNp = new ArrayList<>();
    ArrayList<SearchRezult> srDp = new ArrayList<>();
    ArrayList<SearchRezult> srCp = new ArrayList<>();
    /**
     * One entry for every signed-integer word of the phrase, built with its text in the tbl slot,
     * id 0, tipe 0, count 1 and its phrase position. zapuskOdin takes the first one as the index
     * for a deistv target, and the whole list goes to the host with every candidate list.
     */
    ArrayList<SearchRezult> number = new ArrayList<>();


    private static final String TAG = "myLogs";

    /**
     * Sizes of the ten lists, copied in sverka after every word has been matched. zapuskOdinochn
     * tests these copies rather than the lists, so they must be refreshed before it runs.
     */
    int countK = 0;
    int countP = 0;
    int countN = 0;
    int countD = 0;
    int countC = 0;
    int countKp = 0;
    int countPp = 0;
    int countNp = 0;
    int countDp = 0;
    int countCp = 0;

    String[][] icon = null;

    Proverka pr;


    /**
     * Private preferences opened in onCreateView on WIDGET_PREF. They hold the quick-start flag,
     * the table filters and the marker that the microphone permission was already asked once;
     * getPermiss reads them, so the view must exist before any start.
     */
    SharedPreferences sp;

    public static final String WIDGET_ID = "widget_id";

    /**
     * Integer setting per searchable table, read into the filter fields in onCreateView. A value
     * of 0 lets pereb use links into that table.
     */
    public static final String NASTR_BOX_DEISTV = "nastr_box_deistv";
    public static final String NASTR_BOX_APP = "nastr_box_app";
    public static final String NASTR_BOX_KONT = "nastr_box_kont";
    public static final String NASTR_BOX_NASTR = "nastr_box_nastr";
    public static final String NASTR_BOX_KOMAND = "nastr_box_komand";
    public static final String NASTR_BOX_IZBR = "nastr_box_izbr";

    /**
     * Name of the private preferences file that this fragment reads and writes.
     */
    public static final String WIDGET_PREF = "widget_pref";

    public static final String WIDGET_STYLE = "widget_style";
    public static final String WIDGET_BOX_DEISTV = "widget_box_deistv";
    public static final String WIDGET_BOX_APP = "widget_box_app";
    public static final String WIDGET_BOX_KONT = "widget_box_kont";
    public static final String WIDGET_BOX_NASTR = "widget_box_nastr";
    public static final String WIDGET_BOX_KOMAND = "widget_box_komand";
    public static final String WIDGET_BOX_IZBR = "widget_box_izbr";


    /**
     * Boolean key; when true, listening begins as soon as grafikView calls back onCreateView,
     * without a tap.
     */
    public static final String BISTRIY_START = "bistriy_start";
    public static final String WIDGET_IKON = "widget_ikon";
    /**
     * Only the key's presence is read. While it is absent, getPermiss asks the system directly
     * once and then stores it, so every later denial takes the dialog route.
     */
    public static final String GET_PERMISSION_RECORD = "get_permission_record";  // флаг для определения разрешения записи
    public static final String NASTR_PROVERKA_POKUPKA = "nastr_proverka_pokupka";  // флаг проверки покупки

    /**
     * Also the request code for the app settings screen opened from getPermiss, so both routes
     * report back under one code.
     */
    static final int PERMISSION_REQUEST_CODE_RECORD = 18; // флаг для разрешения записи
    /**
     * Paired the same way for contacts: used for the READ_CONTACTS request and for the settings
     * screen opened from getPermissKont.
     */
    static final int PERMISSION_CODE_KONT_OBN = 20; // флаг для разрешения обновления контактов

    /**
     * Listen button. onViewCreated reads its width for the graph, and onResults shows it again.
     */
    private FloatingActionButton fab;

    FragmentManager fragmentManager;
    TextView tv;

    /**
     * Animated view driven by recognizer loudness. It is started with a session, fed every
     * onRmsChanged value, and stopped on a result, an error, a stopping tap or onStop; it also
     * carries the quick-start listener.
     */
    GrafikView grafikView;
    /**
     * Recreated for every session and destroyed before the next one or in onStop; it is null after
     * onStop until the next start.
     */
    SpeechRecognizer speechRecognizer;
    /**
     * Table filters loaded from the NASTR_BOX_* keys, where 0 means searched. izbr starts at 1, so
     * without stored values the favourites table is off and the other five tables are on.
     */
    int deistv = 0;
    int app = 0;
    int kont = 0;
    int nastr = 0;
    int comands = 0;
    int izbr = 1;


    /**
     * Button width in pixels, read in onViewCreated; half of it goes to grafikView.setDiam.
     */
    int diamFab = 0;

    /**
     * True while a session is listening. The button and start() stop a session on true and start
     * one on false; results, errors and onStop set it back to false.
     */
    boolean click = false;

    /**
     * Intents for tipe 2 targets, indexed in zapuskOdin by flag - 1, so a stored flag of 1 opens
     * the first entry.
     */
    Intent[] flags = Loader.flags;

    public VoiceStartFragment() {
        // Required empty public constructor
    }


    /**
     * Set on grafikView only when onCreateView picks quick start. On the callback it starts
     * listening with the same steps as the button's idle branch, so a missing permission only
     * brings up the request or dialog.
     */
    GrafikView.onCreatViewListener onCreatViewListener = new GrafikView.onCreatViewListener() {
        @Override
        public void onCreateView() {
            if (getPermiss()) {
                grafikView.startAnim();
                click = true;
                // The previous recognizer is destroyed before a new one is created, so only one
                // instance is live and wired to recognitionListener.
                if (speechRecognizer != null) speechRecognizer.destroy();
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
                speechRecognizer.setRecognitionListener(recognitionListener);
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // Only the top hypothesis is requested; sverka reads index 0 alone.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                speechRecognizer.startListening(intent);
                // The wait text stays until onReadyForSpeech replaces it.
                tv.setText(getResources().getString(R.string.podojdi));
            }

        }
    };

    /**
     * The arguments carry widgetID; any value above 0 makes onCreateView enable quick start.
     */
    public static VoiceStartFragment newInstance(int widgetID) {
        Bundle arguments = new Bundle();
        arguments.putInt("widgetID", widgetID);
        VoiceStartFragment voiceStartFragment = new VoiceStartFragment();
        voiceStartFragment.setArguments(arguments);
        return voiceStartFragment;
    }

    /**
     * The options-menu flag is set on both sides of super.onCreate, and the connector is bound to
     * the activity present at creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        databaseConnector = new DatabaseConnector(getActivity());
        setHasOptionsMenu(true);
    }

    /**
     * Attachment fails with a ClassCastException unless the activity implements onMnojStart,
     * because the later callbacks call it without checking.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            mnojStart = (onMnojStart) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // getArguments is null when the fragment was built without newInstance; the quick-start
        // test checks for that before reading widgetID.
        Bundle args = getArguments();
        sp = getActivity().getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE);

        // Inflated without a parent, so the root's layout_* attributes are not applied against
        // container.
        View view = inflater.inflate(R.layout.card_voice_start, null);
        fab = view.findViewById(R.id.floatingActionButton1);
        grafikView = view.findViewById(R.id.view_grafik);
        tv = view.findViewById(R.id.tv_card_voice_start);


        Intent intent = getActivity().getIntent();
        // Quick start is chosen when the stored BISTRIY_START flag is true, when the activity was
        // started with the widget or notification action, or when a widget id above 0 was passed.
        if (sp.getBoolean(BISTRIY_START, false) || intent.getAction().equals("com.selbedor.voicestart_free.action.VIDGET_START_ACTIVITY") || intent.getAction().equals("com.selbedor.voicestart_free.action.NOTIF_START_ACTIVITY") || (args != null && args.getInt("widgetID") > 0)) {
            grafikView.setOnCreatViewListener(onCreatViewListener);

        }
        fab.setOnClickListener(onClickListener);

        // Each filter is read only when its key exists; otherwise the field keeps its default of
        // 0, or 1 for izbr.
        if (sp.contains(NASTR_BOX_DEISTV)) {
            deistv = sp.getInt(NASTR_BOX_DEISTV, 0);
        }
        if (sp.contains(NASTR_BOX_APP)) {
            app = sp.getInt(NASTR_BOX_APP, 0);
        }
        if (sp.contains(NASTR_BOX_KONT)) {
            kont = sp.getInt(NASTR_BOX_KONT, 0);
        }
        if (sp.contains(NASTR_BOX_NASTR)) {
            nastr = sp.getInt(NASTR_BOX_NASTR, 0);
        }
        if (sp.contains(NASTR_BOX_KOMAND)) {
            comands = sp.getInt(NASTR_BOX_KOMAND, 0);
        }
        if (sp.contains(NASTR_BOX_IZBR)) {
            izbr = sp.getInt(NASTR_BOX_IZBR, 1);
        }
        return view;
    }


    /**
     * Toggle for the listen button; start() repeats the same logic for callers outside the view.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // click tracks whether listening is active; a tap while listening stops it, otherwise
            // a new recognizer takes the place of the last one, which is destroyed.
            if (click) {
                grafikView.stopAnim();
                click = false;
                // cancel follows stopListening, so the session is dropped rather than left to
                // finish.
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
                // Returns the status text to the idle prompt.
                tv.setText(getResources().getString(R.string.najmi));
            } else {
                if (getPermiss()) {
                    grafikView.startAnim();
                    click = true;
                    if (speechRecognizer != null) speechRecognizer.destroy();
                    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
                    speechRecognizer.setRecognitionListener(recognitionListener);
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                    speechRecognizer.startListening(intent);
                    tv.setText(getResources().getString(R.string.podojdi));
                }
            }
        }
    };


    /**
     * Tells the host the view now exists, then sizes the graph from the button width.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mnojStart.onResumeStart();

        diamFab = fab.getWidth();
        grafikView.setDiam(diamFab / 2);


    }


    /**
     * Public toggle for the host, identical to the button's click handler: it stops an active
     * session, or otherwise starts one when the microphone permission is granted.
     */
    public void start() {
        if (click) {
            grafikView.stopAnim();
            click = false;
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            tv.setText(getResources().getString(R.string.najmi));
        } else {
            if (getPermiss()) {
                grafikView.startAnim();
                click = true;
                if (speechRecognizer != null) speechRecognizer.destroy();
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
                speechRecognizer.setRecognitionListener(recognitionListener);
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                speechRecognizer.startListening(intent);
                tv.setText(getResources().getString(R.string.podojdi));
            }
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Every other path starts a request or
     * shows a dialog and returns false, so the caller does not listen and the user has to start
     * again after granting. The first call without the permission asks the system directly and
     * stores GET_PERMISSION_RECORD. Later calls show a dialog that asks again when a rationale is
     * advised, and otherwise points to the app settings screen.
     */
    public boolean getPermiss() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (sp.contains(GET_PERMISSION_RECORD)) {
                // This check is true after an ordinary denial and false once the system no longer
                // shows its prompt, which decides between asking again and opening settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String app = getResources().getString(R.string.app_name);
                    builder.setTitle(app);
                    builder.setMessage(app + " " + getResources().getString(R.string.message_10));

                    builder.setPositiveButton(getResources().getString(R.string.message_11), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE_RECORD);
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.otmena), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only shows a long toast; nothing is requested.
                            Toast.makeText(getActivity(), R.string.message_22, Toast.LENGTH_LONG).show();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String app = getResources().getString(R.string.app_name);
                    builder.setTitle(app);
                    builder.setMessage(app + " " + getResources().getString(R.string.message_10));

                    builder.setPositiveButton(getResources().getString(R.string.nastr), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            openAppSettings();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.otmena), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(getActivity(), R.string.message_22, Toast.LENGTH_LONG).show();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                // First request: the stored marker sends every later call through the dialog
                // branches above.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE_RECORD);
                SharedPreferences.Editor e = sp.edit();
                e.putInt(GET_PERMISSION_RECORD, 1);
                // commit writes the marker synchronously before the method returns.
                e.commit();
            }
        }
        return false;
    }


    /**
     * Opens this app's details screen in system settings, where the permission can be switched on
     * by hand.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getActivity().getPackageName());
        intent.setData(uri);
        startActivityForResult(intent, PERMISSION_REQUEST_CODE_RECORD);
    }

    /**
     * Callbacks from the current recognizer on the main thread. They update the status text and
     * the graph and hand the result words to sverka.
     */
    RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
            tv.setText(getResources().getString(R.string.govori));
        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onRmsChanged(float rmsdB) {
            // Every loudness value, in decibels, moves the graph.
            grafikView.obnovit(rmsdB);
        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {
            // The wait text is shown again between the end of speech and onResults.
            tv.setText(getResources().getString(R.string.podojdi));
        }

        // Maps the code to a string id and resets the session state. For client, network,
        // network-timeout and server errors it also offers a dialog that opens MainActivity with
        // its recommendations action.
        @Override
        public void onError(int error) {

            int error_text = getErrorText(error);
            // getContext is null once the fragment is detached. Nothing is touched then, because
            // getResources would throw.
            if (getContext() != null) {
                tv.setText(getResources().getString(error_text));
                click = false;
                grafikView.stopAnim();
                if (error == SpeechRecognizer.ERROR_CLIENT || error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT || error == SpeechRecognizer.ERROR_SERVER) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.message_problem));
                    builder.setMessage(getResources().getString(R.string.message_privetstv));

                    builder.setPositiveButton(getResources().getString(R.string.smotr_rekomend), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.setAction("com.selbedor.voicestart_free.action.REKOMENDACII_START_ACTIVITY");
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }
        }

        // Resets the UI to idle before matching, because matching may finish the activity or
        // overwrite the status text itself.
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> resResults = results.
                    getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            tv.setText(getResources().getString(R.string.najmi));
            grafikView.stopAnim();
            click = false;

            // Brings the button back in case it was hidden.
            fab.show();
            // Only a non-empty result list reaches sverka.
            if (resResults.size() > 0) sverka(resResults);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {

        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }
    };


    /**
     * Loads row id from table tbl and turns it into a Visitka whose tipe follows the table:
     * prilogen 0, kontaktov 1, nastroek 2, deistv 3, comands 6. An izbrannoe row keeps its stored
     * tipe and flag. Returns null when the query gives no row, and zapuskOdinochn later removes
     * such nulls; the connector is closed before returning.
     */
    public Visitka search(String tbl, int id, SearchRezult sr) {
        databaseConnector.open();
        Cursor c = databaseConnector.search_one(tbl, id);
        Visitka vizitka_add = null;
        if ((c != null) & (c.getCount() > 0)) {
            if (c.moveToFirst()) {

                int nameIdx = c.getColumnIndex("name");
                int ikonIdx = c.getColumnIndex("ikon");
                int golos_one_idx = c.getColumnIndex("golos_one");
                int golos_two_idx = c.getColumnIndex("golos_two");
                int golos_three_idx = c.getColumnIndex("golos_three");


                vizitka_add = new Visitka(c.getString(nameIdx), null,
                        c.getString(ikonIdx), c.getString(golos_one_idx),
                        c.getString(golos_two_idx), c.getString(golos_three_idx),
                        null, null, -1, -1);

                // Reads the table-specific columns. A table name outside these six keeps only what
                // the constructor set.
                switch (tbl) {
                    case "prilogen":
                        int pacName_idx = c.getColumnIndex("packageName_id");
                        int actName_idx = c.getColumnIndex("activityName_ssilka");
                        vizitka_add.packageName_or_id = c.getString(pacName_idx);
                        vizitka_add.activityName_or_ssilka = c.getString(actName_idx);
                        vizitka_add.tipe = 0;
                        break;
                    case "kontaktov":
                        int name_two_idx = c.getColumnIndex("name_two");
                        int kontPackageName_idx = c.getColumnIndex("packageName_id");
                        int kontActivityName_idx = c.getColumnIndex("activityName_ssilka");
                        vizitka_add.packageName_or_id = c.getString(kontPackageName_idx);
                        vizitka_add.activityName_or_ssilka = c.getString(kontActivityName_idx);
                        vizitka_add.name_two = c.getString(name_two_idx);
                        vizitka_add.tipe = 1;
                        break;
                    case "nastroek":
                        int flag_idx = c.getColumnIndex("flag");
                        vizitka_add.flag = c.getInt(flag_idx);
                        vizitka_add.tipe = 2;
                        break;
                    case "deistv":
                        int flag_deistv_idx = c.getColumnIndex("flag");
                        vizitka_add.flag = c.getInt(flag_deistv_idx);
                        vizitka_add.tipe = 3;
                        break;
                    case "comands":
                        int comActivityName_idx = c.getColumnIndex("activityName_ssilka");
                        vizitka_add.activityName_or_ssilka = c.getString(comActivityName_idx);
                        vizitka_add.tipe = 6;
                        break;
                    case "izbrannoe":
                        int izbrTipe_idx = c.getColumnIndex("tipe");
                        int izbrFlag_idx = c.getColumnIndex("flag");
                        vizitka_add.tipe = c.getInt(izbrTipe_idx);
                        vizitka_add.flag = c.getInt(izbrFlag_idx);
                        vizitka_add.packageName_or_id = c.getString(c.getColumnIndex("packageName_id"));
                        vizitka_add.activityName_or_ssilka = c.getString(c.getColumnIndex("activityName_ssilka"));
                        break;
                }

                // Copies the candidate's start position in the spoken phrase, the word count of
                // the stored phrase and the number of matched words. zapuskOdinochn uses dop and
                // dop2 to order spans and test adjacency.
                vizitka_add.dop = sr.indStrZapr;
                vizitka_add.dop2 = sr.count_slov;
                vizitka_add.dop3 = sr.countSovp;
            }
        }
        if (c != null) c.close();
        databaseConnector.close();
        return vizitka_add;
    }

    /**
     * Matches one spoken word sl at phrase position indStrZapr against the word index. It finds
     * the word's id, then walks every link row, which names a table, the word's 1-based position
     * in a stored phrase, that phrase's word count, the record id and its tipe. A link the filters
     * allow either advances the candidate already open for the same table, record and word count,
     * or opens a new one; unknown words only get a log line.
     */
    public void pereb(String sl, int indStrZapr){

        Cursor c_s;
        Cursor c_s_ssilki;
        int slovo_id = 0;
        databaseConnector.open();
        c_s = databaseConnector.search_slovo(sl);
        // No row for the word: it is logged and the cursor and connector are released.
        if ((c_s != null) & (c_s.getCount() > 0)) {
            if (c_s.moveToFirst()) {

                // Only the first matching word row is used.
                int idIdx_s = c_s.getColumnIndex("_id");
                slovo_id = c_s.getInt(idIdx_s); // для прохода по ссылкам
                c_s.close();
                databaseConnector.close();
                databaseConnector.open();
                c_s_ssilki = databaseConnector.search_ssilka(slovo_id);
                // Link rows for this word id, one for every place the word appears in a stored
                // phrase.
                if (c_s_ssilki.moveToFirst()) {
                    int iNtbl_ssilka = c_s_ssilki.getColumnIndex("tbl_ssilka");
                    int iNind_slova = c_s_ssilki.getColumnIndex("ind_slova");
                    int iNcount_slov = c_s_ssilki.getColumnIndex("count_slov");
                    int iNid_zapis = c_s_ssilki.getColumnIndex("id_zapis");
                    int iNtipe = c_s_ssilki.getColumnIndex("tipe");
                    do {

                        String tbl_ssilka = c_s_ssilki.getString(iNtbl_ssilka);
                        int ind_slova = c_s_ssilki.getInt(iNind_slova);
                        int count_slov = c_s_ssilki.getInt(iNcount_slov);
                        int id_zapis = c_s_ssilki.getInt(iNid_zapis);
                        int tipe = c_s_ssilki.getInt(iNtipe);

                        // A table is searched only when its setting is 0; every table but
                        // izbrannoe defaults to 0, izbrannoe defaults to 1. With izbrannoe on,
                        // only it is searched.
                        boolean zapr_kont =  ( kont==0 & tbl_ssilka.equals("kontaktov"));
                        boolean zapr_deistv = ( deistv==0 & tbl_ssilka.equals("deistv") );
                        boolean zapr_prilog = ( app==0 & tbl_ssilka.equals("prilogen") );
                        boolean zapr_nastroek = ( nastr==0 & tbl_ssilka.equals("nastroek") );
                        boolean zapr_com = ( comands==0 & tbl_ssilka.equals("comands") );
                        boolean zapr_izbran = ( izbr==0 & tbl_ssilka.equals("izbrannoe") );
                        // значение 0 в настройках включает поиск по соответствующей таблице
                        if ((izbr != 0 & (zapr_kont | zapr_deistv | zapr_prilog | zapr_nastroek | zapr_com)) | zapr_izbran) {
                            // dop records whether a candidate for this record already exists, even
                            // one where this word was already matched, so a repeated word never
                            // opens a second candidate.
                            boolean dop = false;
                            ArrayList<SearchRezult> cp_srP = null;
                            ArrayList<SearchRezult> sr_srP = null;

                            // The link's tipe picks the pair of lists, so favourites join the
                            // lists of their own type.
                            switch (tipe) {
                                case 0:
                                    cp_srP = srPp;
                                    sr_srP = srP;
                                    break;
                                case 1:
                                    cp_srP = srKp;
                                    sr_srP = srK;
                                    break;
                                case 2:
                                    cp_srP = srNp;
                                    sr_srP = srN;
                                    break;
                                case 3:
                                    cp_srP = srDp;
                                    sr_srP = srD;
                                    break;
                                case 6:
                                    cp_srP = srCp;
                                    sr_srP = srC;
                                    break;
                            }
                            // tr advances only when the entry stays; after a remove, the next
                            // entry moves into position tr.
                            int tr = 0;
                            while (tr < cp_srP.size()) {
                                SearchRezult cp = cp_srP.get(tr);
                                if (tbl_ssilka.equals(cp.tbl) && id_zapis == cp.id && cp.count_slov == count_slov) {
                                    // sovp is indexed from 0 while ind_slova counts from 1, so the
                                    // stored third word sets sovp[2]. A word that was already
                                    // matched adds no more weight.
                                    if (cp.sovp[ind_slova - 1] == false) {

                                        // Weight grows by the candidate's popr for every new word,
                                        // and only an exact 3 moves the candidate to the complete
                                        // list.
                                        cp.ves = cp.ves + cp.popr;
                                        cp.sovp[ind_slova - 1] = true;
                                        cp.countSovp = cp.countSovp + 1;

                                        if (cp.ves == 3) {
                                            sr_srP.add(cp);
                                            cp_srP.remove(tr);
                                        } else {
                                            tr++;
                                        }
                                    } else {
                                        tr++;
                                    }
                                    dop = true;
                                } else {
                                    tr++;
                                }
                            }


                            // No candidate yet: a new one starts with this word marked. A one-word
                            // stored phrase is complete at once; a longer one waits in the partial
                            // list for its other words.
                            if (dop == false) {
                                // indStrZapr fixes where in the spoken phrase this candidate
                                // begins; search later copies it into Visitka.dop.
                                SearchRezult rezult = new SearchRezult(tbl_ssilka, id_zapis, tipe, count_slov, indStrZapr);
                                rezult.sovp[ind_slova - 1] = true;
                                if (count_slov == 1) {
                                    sr_srP.add(rezult);
                                } else {
                                    cp_srP.add(rezult);
                                }

                            }
                        }
                    } while (c_s_ssilki.moveToNext());
                }
                c_s_ssilki.close();

            }
            else {
                Log.d(TAG, "slovo - " + sl);
            }
            databaseConnector.close();
        }
        else {
            Log.d(TAG, "slovo - " + sl);
            c_s.close();
            databaseConnector.close();
        }

    }
    /**
     * Handles one recognition result. It clears all lists, counters and numbers from the previous
     * run, splits the top hypothesis on whitespace, runs pereb on every kept word in order and
     * collects the integers. When at least one word was kept, it copies the list sizes into the
     * counters and calls zapuskOdinochn with the kept words in their spoken case.
     */
    public void sverka (ArrayList<String> resResults){

        srK.clear();
        srP.clear();
        srN.clear();
        srD.clear();
        srC.clear();
        srKp.clear();
        srPp.clear();
        srNp.clear();
        srDp.clear();
        srCp.clear();
        number.clear();

        countK = 0;
        countP = 0;
        countN = 0;
        countD = 0;
        countC = 0;
        countKp = 0;
        countPp = 0;
        countNp = 0;
        countDp = 0;
        countCp = 0;

        ArrayList<String> result_lovo = new ArrayList<>();
        ArrayList<String> result_lovo_two = new ArrayList<>();
        String[] slovo = null;
        String[] slovo_two = null;
        Log.d(TAG, "rez - " + resResults.get(0));
        // Lowercase words are matched against the index, while slovo_two keeps the spoken case for
        // any text passed on. Both are split the same way, so index s names the same word in each.
        if (resResults.size() > 0) slovo = resResults.get(0).toLowerCase().trim().split("\\s+");
        if (resResults.size() > 0) slovo_two = resResults.get(0).trim().split("\\s+");
        for (int s = 0; s < slovo.length; s++) {
            // One-letter words other than digits are skipped, but s still counts them, so positions
            // stay those of the full phrase; for "call to mom" the word "mom" keeps index 2.
            if (slovo[s] != null & (slovo[s].length() > 1 | slovo[s].matches("\\d"))) {
                result_lovo.add(slovo[s]);
                result_lovo_two.add(slovo_two[s]);
                pereb(slovo[s],s);
                // Signed integers only: "-5" and "12" are recorded, "5th" is not.
                if (slovo[s].matches("[-+]?\\d+")) {
                    number.add(new SearchRezult(slovo[s], 0,0,1, s));
                }
            }
        }



        // When every word was a single non-digit letter, nothing is launched and the idle text
        // from onResults stays.
        if (result_lovo.size()!=0) {

            countK = srK.size();
            countP = srP.size();
            countN = srN.size();
            countD = srD.size();
            countC = srC.size();
            countKp = srKp.size();
            countPp = srPp.size();
            countNp = srNp.size();
            countDp = srDp.size();
            countCp = srCp.size();
            zapuskOdinochn(result_lovo_two);}

    }
    /**
     * Resolves every candidate through search and appends the result, which may be null.
     */
    public void predPoisk(ArrayList<SearchRezult> tip, ArrayList<Visitka> vizitka_add){
        for(SearchRezult se:tip){
            vizitka_add.add(search(se.tbl, se.id,se));
        }
    }

    /**
     * Decides what to run from the snapshot counters. Complete matches of all five types are
     * gathered in the order prilogen, kontaktov, tipe 2, deistv, comands, and partial matches are
     * used only when there are none. One target goes to zapuskOdin; several are either narrowed to
     * a chain of non-overlapping spans that may form a compound action, or passed to the host as a
     * list.
     */
    public void zapuskOdinochn(ArrayList<String> slovo ) {

        // A collection holding only null, so removeAll drops every unresolved row at once.
        Collection col_null = Collections.singleton(null);
        ArrayList<Visitka> vizitka_add = new ArrayList<>();

        // Stays true only while no complete list has entries. It then selects the partial lists
        // and skips the span check below.
        boolean osnov = true;

        if(countP > 0){
            predPoisk(srP,vizitka_add);
            osnov=false;
        }
        if(countK > 0){
            predPoisk(srK,vizitka_add);
            osnov=false;
        }
        if(countN > 0){
            predPoisk(srN,vizitka_add);
            osnov=false;
        }
        if(countD > 0){
            predPoisk(srD,vizitka_add);
            osnov=false;
        }
        if(countC > 0){
            predPoisk(srC,vizitka_add);
            osnov=false;
        }
        if(osnov){
            if(countPp > 0){
                predPoisk(srPp,vizitka_add);
            }
            if(countKp > 0){
                predPoisk(srKp,vizitka_add);
            }
            if(countNp > 0){
                predPoisk(srNp,vizitka_add);
            }
            if(countDp > 0){
                predPoisk(srDp,vizitka_add);
            }
            if(countCp > 0){
                predPoisk(srCp,vizitka_add);
            }
        }

        if(vizitka_add.size()>0) vizitka_add.removeAll(col_null);
           // Nothing resolved: the no-match text is shown and the activity stays open.
           if (vizitka_add.size() == 0) {
               tv.setText(getResources().getString(R.string.error_net_sovpaden));
           } else {
               if (vizitka_add.size() == 1) {

                   zapuskOdin(vizitka_add,slovo);

               } else {

                   // With several complete matches, the candidates are sorted by Visitka's own
                   // ordering and walked to keep a chain of spans, each starting at or after the
                   // end of the last kept one. A candidate whose start and length equal the last
                   // kept one marks the result ambiguous and ends the walk.
                   ArrayList<Visitka> vizitka_add_two = new ArrayList<>();
                   boolean izbrFlag = false;
                   if (osnov == false) {
                       int sizeven = vizitka_add.size();
                       Collections.sort(vizitka_add);

                       int indstr = 0;
                       int indkol = 0;
                       int indstr_one = 0;
                       int indkol_one = 0;

                       for (int i = 0; i < sizeven; i++) {
                           Visitka vp = vizitka_add.get(i);
                           indstr = vp.dop;
                           indkol = vp.dop2;
                           if (i == 0) {
                               vizitka_add_two.add(vp);
                           } else {
                               if (indstr == indstr_one & indkol == indkol_one) {
                                   izbrFlag = true;
                                   break;
                               }
                               // A candidate that starts inside the last kept span is skipped and
                               // does not become the new reference. Example: a kept span at 0 of
                               // length 2 covers positions 0 and 1, so a candidate at 1 is skipped
                               // and one at 2 is kept.
                               if (indstr < (indstr_one + indkol_one)) {
                                   continue;
                               } else {
                                   vizitka_add_two.add(vizitka_add.get(i));
                               }

                           }
                           indstr_one = indstr;
                           indkol_one = indkol;
                       }
                   }

                   // A single surviving span with no ambiguity runs alone, as if it had been the
                   // only match.
                   if (izbrFlag == false & vizitka_add_two.size() == 1) {
                       zapuskOdin(vizitka_add_two,slovo);
                   }
                   else {
                       // When true, the full candidate list goes to the host at the end. A
                       // compound action that runs sets it to izbrFlag, so the list still appears
                       // only when ambiguity was found.
                       boolean result_vidg = true;
                       if (vizitka_add_two.size() == 2) {
                           //проверка на запуск сложного действия - запись

                           Visitka if1 = vizitka_add_two.get(0);
                           Visitka if2 = vizitka_add_two.get(1);

                           // Two adjacent spans that reach the end of the phrase. Example: four
                           // kept words with the first span at 0 of length 2 and the second at 2
                           // of length 2 pass, since 2 equals 0 + 2 and 4 equals 2 + 2.
                           if (if2.dop == (if1.dop + if1.dop2) & slovo.size() == (if2.dop + if2.dop2)) {


                               // An app followed by a contact, or a contact followed by an app in
                               // the next branch: the contact's entries for that app's account
                               // type from getFunkcKont go to the host as a list.
                               if (if1.tipe == 0 & if2.tipe == 1) {
                                   ArrayList<Visitka> vizitka_add_funk = getFunkcKont(if2, if1);
                                   if (vizitka_add_funk != null & vizitka_add_funk.size() > 0) {
                                       result_vidg = izbrFlag;
                                       mnojStart.onMnojStart(vizitka_add_funk, slovo, number);

                                   }


                               } else if (if1.tipe == 1 & if2.tipe == 0) {
                                   ArrayList<Visitka> vizitka_add_funk = getFunkcKont(if1, if2);
                                   if (vizitka_add_funk != null & vizitka_add_funk.size() > 0) {
                                       result_vidg = izbrFlag;
                                       mnojStart.onMnojStart(vizitka_add_funk, slovo, number);

                                   }
                               } else if (if1.tipe == 3 & if2.tipe == 0) {
                                   // A deistv row followed by an app: proverkaDeistv is asked
                                   // first with the app's package and the stored flag minus one,
                                   // and the action runs only when it returns true.
                                   if (Deistvie.proverkaDeistv(null, "", null, null, if2.packageName_or_id, getActivity(), -1, if1.flag - 1)) {
                                       Deistvie.deistv(null, "", null, null, if2.packageName_or_id, getActivity(), -1, if1.flag - 1);
                                       result_vidg = izbrFlag;
                                   }
                               } else if (if1.tipe == 3 & if2.tipe == 1) {
                                   // A deistv row followed by a contact: the contact's first phone
                                   // number is passed instead of a package.
                                   String num = getNumberKont(if2.packageName_or_id);
                                   if (Deistvie.proverkaDeistv(num, "", null, null, null, getActivity(), -1, if1.flag - 1)) {
                                       Deistvie.deistv(num, "", null, null, null, getActivity(), -1, if1.flag - 1);
                                       result_vidg = izbrFlag;
                                   }
                               } else if (if1.tipe == 1 & if2.tipe == 1) {
                                   // Two contacts: every phone number and email of the second
                                   // contact becomes an entry carrying the first contact's
                                   // name_one and link. Several entries go to the host. A single
                                   // entry runs with code 1 on the number found by that entry's
                                   // packageName_or_id, which comes from the first contact.
                                   if (getPermissKont(getActivity())) {
                                       String[] num = getMassNumberKont(if2.packageName_or_id);
                                       String[] em = getMassEmailKont(if2.packageName_or_id);
                                       ArrayList<Visitka> vizit_kolich = new ArrayList<>();
                                       if ((num != null && num.length > 0) || (em != null && em.length > 0)) {
                                           if (num != null && num.length > 0) {
                                               for (int i = 0; i < num.length; i++) {
                                                   vizit_kolich.add(new Visitka(if1.name_one, num[i], "", null, null, null, if1.packageName_or_id, if1.activityName_or_ssilka, -1, 5));
                                               }
                                           }
                                           if (em != null && em.length > 0) {
                                               for (int i = 0; i < em.length; i++) {
                                                   vizit_kolich.add(new Visitka(if1.name_one, em[i], "", null, null, null, if1.packageName_or_id, if1.activityName_or_ssilka, -1, 5));
                                               }
                                           }


                                           if (vizit_kolich.size() > 1) {
                                               mnojStart.onMnojStart(vizit_kolich, slovo, number);

                                           } else {


                                               String num_one = getNumberKont(vizit_kolich.get(0).packageName_or_id);
                                               String name_two = vizit_kolich.get(0).name_two;

                                               if (Deistvie.proverkaDeistv(num_one, name_two, null, null, null, getActivity(), -1, 1)) {
                                                   Deistvie.deistv(num_one, name_two, null, null, null, getActivity(), -1, 1);
                                                   // Finishing closes this activity once the action has
                                                   // been handed off.
                                                   getActivity().finish();
                                               } else {
                                                   Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                                               }

                                           }
                                           result_vidg = izbrFlag;

                                       }

                                   }

                               }
                           } else if (if2.dop == (if1.dop + if1.dop2) & slovo.size() >= (if2.dop + if2.dop2)) {

                               // Adjacent spans with words left after the second one: those words
                               // become the text for the action. Every word is prefixed with a
                               // space, so the text starts with one; four words with spans at 0
                               // and 1 of length 1 give " w2 w3", the words at positions 2 and 3.
                               String posle_dop = "";
                               for (int i = if2.dop + if2.dop2; i < slovo.size(); i++) {
                                   posle_dop = posle_dop + " " + slovo.get(i);

                               }

                               // Contact first: the text starts right after the contact span, so
                               // it includes the second span's words. It is sent with the
                               // contact's first number under code 2.
                               if (if1.tipe == 1) {
                                   String num = getNumberKont(if1.packageName_or_id);
                                   String smska = "";
                                   for (int i = if1.dop + if1.dop2; i < slovo.size(); i++) {
                                       smska = smska + " " + slovo.get(i);
                                   }
                                   if (Deistvie.proverkaDeistv(num, smska, null, null, null, getActivity(), -1, 2)) {
                                       Deistvie.deistv(num, smska, null, null, null, getActivity(), -1, 2);
                                       result_vidg = izbrFlag;
                                   }
                                   else{
                                       // When the contact action cannot run, result_vidg stays
                                       // true and the candidate list reaches the host.
                                       izbrFlag = true;
                                   }

                               }
                               // This is a separate if rather than an else: an app first gets the
                               // same text with its package under code 2. The else-if below pairs
                               // a deistv row with an app second and uses only the words after the
                               // app.
                               if (if1.tipe == 0) {
                                   String smska = "";
                                   for (int i = if1.dop + if1.dop2; i < slovo.size(); i++) {
                                       smska = smska + " " + slovo.get(i);
                                   }
                                   if (Deistvie.proverkaDeistv(null, smska, null, null, if1.packageName_or_id, getActivity(), -1, 2)) {
                                       Deistvie.deistv(null, smska, null, null, if1.packageName_or_id, getActivity(), -1, 2);
                                       result_vidg = izbrFlag;
                                   }
                               } else if (if1.tipe == 3 & if2.tipe == 0) {
                                   if (Deistvie.proverkaDeistv(null, posle_dop, null, null, if2.packageName_or_id, getActivity(), -1, if1.flag - 1)) {
                                       Deistvie.deistv(null, posle_dop, null, null, if2.packageName_or_id, getActivity(), -1, if1.flag - 1);
                                       result_vidg = izbrFlag;
                                   }
                               }
                           } else if (if2.dop > (if1.dop + if1.dop2) & slovo.size() >= (if2.dop + if2.dop2)) {
                               String posle_dop_one = "";
                               for (int i = if1.dop + if1.dop2; i < slovo.size(); i++) {
                                   posle_dop_one = posle_dop_one + " " + slovo.get(i);
                               }
                               if (if1.tipe == 1) {
                                   if (getPermissKont(getActivity())) {
                                       String num = getNumberKont(if1.packageName_or_id);
                                       getEmailKont(if1.packageName_or_id);
                                       if (Deistvie.proverkaDeistv(num, posle_dop_one, null, null, null, getActivity(), -1, 2)) {
                                           Deistvie.deistv(num, posle_dop_one, null, null, null, getActivity(), -1, 2);
                                           result_vidg = izbrFlag;
                                       }

                                   }


                               } else if (if1.tipe == 0) {
                                   if (Deistvie.proverkaDeistv(null, posle_dop_one, null, null, if1.packageName_or_id, getActivity(), -1, 2)) {
                                       Deistvie.deistv(null, posle_dop_one, null, null, if1.packageName_or_id, getActivity(), -1, 2);
                                       result_vidg = izbrFlag;
                                   }
                               } else if (if1.tipe == 3) {
                                   if (Deistvie.proverkaDeistv(null, posle_dop_one, null, null, null, getActivity(), -1, if1.flag - 1)) {
                                       Deistvie.deistv(null, posle_dop_one, null, null, null, getActivity(), -1, if1.flag - 1);
                                       result_vidg = izbrFlag;
                                   }
                               }

                           } else {
                               // Any other layout leaves the list decision to the ambiguity flag
                               // alone.
                               result_vidg = izbrFlag;

                           }


                       }
                       // Fallback: the whole resolved list, not just the chain, goes to the host
                       // together with the words and numbers.
                       if (result_vidg) {
                           mnojStart.onMnojStart(vizitka_add,slovo,number);
                       }
                   }


               }
           }
    }


    /**
     * First phone number stored for the contact id, or null when the contact has none or the
     * column is absent.
     */
    public String getNumberKont(String id) {
        String result = null;
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor_kont = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
        if (cursor_kont.moveToFirst()) {
            int phoneIdx = cursor_kont.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            if (phoneIdx != -1) {
                result = cursor_kont.getString(phoneIdx);
            }
        }
        cursor_kont.close();
        return result;
    }
    /**
     * The first email address of the contact, read from Email.DATA the same way.
     */
    public String getEmailKont(String id) {
        String result = null;
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor_kont = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
        if (cursor_kont.moveToFirst()) {
            int emailIdx = cursor_kont.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            if (emailIdx != -1) {
                result = cursor_kont.getString(emailIdx);
            }
        }
        cursor_kont.close();
        return result;
    }

    /**
     * Every phone number of the contact, in query order. The array is sized from getCount, and a
     * missing column leaves null slots; null is returned when there is none.
     */
    public String[] getMassNumberKont(String id) {
        String[] result = null;
        Cursor phones = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
        if (phones != null && phones.getCount() > 0) {
            result = new String[phones.getCount()];
            int count = 0;
            while (phones.moveToNext()) {
                int phoneIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                if (phoneIdx != -1) {
                    result[count] = phones.getString(phoneIdx);
                } else {
                    result[count] = null;
                }
                count++;
            }
        }
        phones.close();
        return result;
    }

    /**
     * Every email address of the contact, collected the same way as the phone numbers above.
     */
    public String[] getMassEmailKont(String id) {
        String[] result = null;
        Cursor emails = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
        if (emails != null && emails.getCount() > 0) {
            result = new String[emails.getCount()];
            int count = 0;
            while (emails.moveToNext()) {
                int emailIdx = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                if (emailIdx != -1) {
                    result[count] = emails.getString(emailIdx);
                } else {
                    result[count] = null;
                }
                count++;
            }
        }
        emails.close();
        return result;
    }

    /**
     * Builds app-specific entries for a contact. It finds the Loader.getIcon row whose first
     * column equals the app's packageName_or_id, then every raw contact of the contact whose
     * account type equals that same value, and lets vcodActIzin add one Visitka per matching data
     * row. The shared vse_prov list stops the same mimetype and value from being added twice
     * across raw contacts; the result is empty when the app has no row or no raw contact matches.
     */
    public ArrayList<Visitka> getFunkcKont(Visitka kont, Visitka prilog) {
        Context kontext = getActivity();
        int iconUno = -1;
        String accType = "";

        ContentResolver contentResolver = kontext.getContentResolver();

        String[][] icon = Loader.getIcon(contentResolver, kontext);  //получение  иконок и имен, списка контаков  по телефонам и прочее

        ArrayList<Funkcii> internettovie = new ArrayList<>();

        ArrayList<Visitka> vizitka_add_mnoj = new ArrayList<>();

        ArrayList<Proverka> vse_prov = new ArrayList<>();
        boolean proverit = false;
        // The first row with a matching first column wins.
        for (int i = 0; i < icon.length; i++) {
            if (icon[i][0].equals(prilog.packageName_or_id)) {

                iconUno = i;
                proverit = true;
                break;
            }
        }
        if (proverit) {
            Cursor cur = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, null,
                    ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{kont.packageName_or_id}, null);
            if (cur.getCount() > 0) {
                if (cur.moveToFirst()) {

                    do {
                        int accountType_idx = cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
                        // A missing column counts as an empty account type, which never matches
                        // the package.
                        if (accountType_idx != -1) {
                            accType = cur.getString(accountType_idx);
                        }
                        else accType = "";
                        if (accType.equals(prilog.packageName_or_id)) {
                            int idRaw_idx = cur.getColumnIndex(ContactsContract.RawContacts._ID);
                            // Columns 1 to 3 of the matched row and the raw contact id go into
                            // Funkcii. vcodActIzin later reads its name, ikon, pacName and idRaw.
                            internettovie.add(new Funkcii(icon[iconUno][1],prilog.packageName_or_id,icon[iconUno][2],icon[iconUno][3],cur.getLong(idRaw_idx)));
                        }
                    } while (cur.moveToNext());
                }
            }
            cur.close();
            for (Funkcii fun_add : internettovie) {
                // The raw id is passed as text and parsed back to a long inside.
                vcodActIzin(String.valueOf(fun_add.idRaw), vse_prov, fun_add, kont, vizitka_add_mnoj);
            }
        }
        return vizitka_add_mnoj;

    }


    // добавляет функции приложения из данных сырого контакта, без повторов по типу и значению
    void vcodActIzin(String idRaw, ArrayList<Proverka> uravnProv, Funkcii fun_add, Visitka kont, ArrayList<Visitka> vizitka_add_mnoj) {
        // Reads the raw contact's entity rows with source id, data id, mimetype and DATA1 to
        // DATA3.
        Context kontext = getActivity();
        ContentResolver contentResolver = kontext.getContentResolver();
        Cursor raw = contentResolver.query(Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, Long.parseLong(idRaw)),
                ContactsContract.RawContacts.Entity.CONTENT_DIRECTORY), new String[]{
                ContactsContract.RawContacts.SOURCE_ID,
                ContactsContract.RawContacts.Entity.DATA_ID,
                ContactsContract.RawContacts.Entity.MIMETYPE,
                ContactsContract.RawContacts.Entity.DATA1,
                ContactsContract.RawContacts.Entity.DATA2,
                ContactsContract.RawContacts.Entity.DATA3
        }, null, null, null);
        boolean proverka = true;
        boolean pervaya = true;
        try {
            // Runs until the rows run out or the prilogen check fails; a false proverka ends the
            // loop after the current row.
            while (raw.moveToNext() & proverka) {


                // Index 1 is DATA_ID in the projection, so entity rows without a data entry are
                // skipped.
                if (!raw.isNull(1)) {
                    int mimeType_idx = raw.getColumnIndex(ContactsContract.RawContacts.Entity.MIMETYPE);
                    int data_one_idx = raw.getColumnIndex(ContactsContract.RawContacts.Entity.DATA1);
                    int data_two_idx = raw.getColumnIndex(ContactsContract.RawContacts.Entity.DATA2);
                    int data_three_idx = raw.getColumnIndex(ContactsContract.RawContacts.Entity.DATA3);
                    int data_id_idx = raw.getColumnIndex(ContactsContract.RawContacts.Entity.DATA_ID);

                    String data_three = raw.getString(data_three_idx);
                    String mimeType = raw.getString(mimeType_idx);
                    String data_two = raw.getString(data_two_idx);
                    String data_one = raw.getString(data_one_idx);
                    long data_id = raw.getLong(data_id_idx);
                    Visitka vizitka_add;

                    // A row is kept only when DATA3 is non-empty and DATA2 equals fun_add.name.
                    if (data_three != null && data_three.length() > 0 && fun_add.name.equals(data_two)) {

                        boolean data_zapis = true;
                        // Duplicate check across all raw contacts of this call: a mimetype and
                        // DATA1 equal to an earlier entry means the row is skipped.
                        for (Proverka pr : uravnProv) {
                            if (pr.type.equals(mimeType) & pr.name.equals(data_one)) {
                                data_zapis = false;
                                break;
                            }
                        }
                        if (data_zapis) {
                            // On the first new row only, the app's package is looked up in the
                            // prilogen table. If it is absent, proverka turns false and no row of
                            // this raw contact is added.
                            if (pervaya) {
                                DatabaseConnector databaseConnectorv = new DatabaseConnector(kontext);
                                databaseConnectorv.open();

                                Cursor c = databaseConnectorv.sverka_packageName_id(fun_add.pacName, "prilogen");
                                if (c == null || c.getCount() == 0) {
                                    proverka = false;
                                }
                                c.close();
                                databaseConnectorv.close();
                                pervaya = false;
                            }
                            if (proverka) {
                                uravnProv.add(new Proverka(mimeType, null, null, data_one));

                                // Built from the label in DATA2, the value in DATA3, the app icon,
                                // the contact's link and id, the mimetype and the data id; the app
                                // package is attached separately as packageNameDop.
                                vizitka_add = new Visitka(data_two, data_three, fun_add.ikon, kont.activityName_or_ssilka, null, null, kont.packageName_or_id,
                                        mimeType, (int) data_id, 4);
                                vizitka_add.packageNameDop = fun_add.pacName;

                                vizitka_add_mnoj.add(vizitka_add);
                            }


                        }


                    }

                }
            }
        } finally {
            raw.close();
        }

    }







    /**
     * Runs the single target at index 0 according to its tipe. Words spoken after its span, from
     * dop + dop2 on, become text for actions that accept it, and without such words the plain
     * launch is used. Successful launches finish the activity; failures leave it open with the
     * error text.
     */
    public void zapuskOdin(ArrayList<Visitka> vizitka_add, ArrayList<String> slovo) {
        PackageInfo pi;
        Intent intent;
        String posle_dop = "";
        int result=-1;

        // Apps: the package must be installed, which getPackageInfo checks.
        if (vizitka_add.get(0).tipe == 0) {
            PackageManager pm = getActivity().getPackageManager();
            try {
                pi = pm.getPackageInfo(vizitka_add.get(0).packageName_or_id, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                pi = null;
            }
            if (pi == null) {
                tv.setText(getResources().getString(R.string.error));
            } else {
                // Example: the kept words "app hello there" with the app span at 0 of length 1
                // give posle_dop " hello there". With exactly dop + dop2 words, posle_dop is null
                // and the app is simply launched.
                if((slovo.size()>(vizitka_add.get(0).dop+vizitka_add.get(0).dop2))) {
                    for (int i = vizitka_add.get(0).dop + vizitka_add.get(0).dop2; i < slovo.size(); i++) {
                        posle_dop = posle_dop + " " + slovo.get(i);
                    }
                }
                else{
                    posle_dop = null;
                }
                // With text present, code 2 is tried with the package, and the app's launcher
                // activity opens only when that cannot run.
                if(posle_dop!=null && posle_dop.length() >0 && Deistvie.proverkaDeistv(null, posle_dop, null, null, vizitka_add.get(0).packageName_or_id, getActivity(), -1, 2)){
                    Deistvie.deistv(null, posle_dop, null, null, vizitka_add.get(0).packageName_or_id, getActivity(), -1, 2);
                    getActivity().finish();
                }
                else {
                    intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);

                    // The app starts in a new task, clearing any task it already has, before this
                    // activity finishes.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    intent.setComponent(new ComponentName(vizitka_add.get(0).packageName_or_id, vizitka_add.get(0).activityName_or_ssilka));
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            }
        } else {
            if (vizitka_add.get(0).tipe == 1) {

                // the number is read only with the contacts permission; without it the card path
                // below asks for it
                String num = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                        ? getNumberKont(vizitka_add.get(0).packageName_or_id ) : null;
                if((slovo.size()>(vizitka_add.get(0).dop+vizitka_add.get(0).dop2))) {
                    for (int i = vizitka_add.get(0).dop + vizitka_add.get(0).dop2; i < slovo.size(); i++) {
                        posle_dop = posle_dop + " " + slovo.get(i);
                    }
                }
                else{
                    posle_dop = null;
                }

                // Text after the contact's name tries code 1 with the number; otherwise the
                // contact card opens.
                if(posle_dop!=null && posle_dop.length() >0 && Deistvie.proverkaDeistv(num, posle_dop, null, null, null, getActivity(), -1, 1)){
                    Deistvie.deistv(num, posle_dop, null, null, null, getActivity(), -1, 1);
                    getActivity().finish();
                }
                else{

                    // The card path needs the contacts permission; without it a dialog appears and
                    // the error text is shown.
                    if(getPermissKont(getActivity())){

                        ContentResolver cr = getActivity().getContentResolver();
                        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                                ContactsContract.Contacts._ID + " = ?", new String[]{vizitka_add.get(0).packageName_or_id}, null);


                        if (cursor == null | cursor.getCount()<=0) {
                            if (cursor != null) cursor.close();
                            tv.setText(getResources().getString(R.string.error));
                        } else {
                            cursor.moveToFirst();

                            int lookupKeyIdx = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                            String lookupKey = cursor.getString(lookupKeyIdx);

                            // A lookup-key URI lets the contacts provider find the contact even if
                            // its row id changes.
                            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                            cursor.close();

                            Intent intent_two = new Intent(Intent.ACTION_VIEW, uri);
                            intent_two.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            getActivity().startActivity(intent_two);
                            getActivity().finish();


                        }
                    }
                    else{
                        tv.setText(getResources().getString(R.string.error));
                    }

                }
            }
            else if (vizitka_add.get(0).tipe == 2){
                // flag is 1-based, so a flag of 1 opens flags[0].
                getActivity().startActivity(flags[vizitka_add.get(0).flag -1]);
                getActivity().finish();


            }
            else if (vizitka_add.get(0).tipe == 3){

                // deistv: the trailing text and the first spoken number go to Deistvie.deistv with
                // flag - 1. Its result decides what follows: -1 shows the error text, 0 finishes,
                // 1 hands the Visitka to the host through onAktRez, 2 shows the done text.
                if((slovo.size()>(vizitka_add.get(0).dop+vizitka_add.get(0).dop2))) {
                    for (int i = vizitka_add.get(0).dop + vizitka_add.get(0).dop2; i < slovo.size(); i++) {
                        posle_dop = posle_dop + " " + slovo.get(i);
                    }
                }
                else{
                    posle_dop = null;
                }
                int id_index = -1;


                // Only the first number in the phrase is used as the action's index; without one,
                // or with one too long for an int, -1 is passed.
                if(number.size()>0){
                    try {
                        id_index = Integer.parseInt(number.get(0).tbl);
                    } catch (NumberFormatException e) { }
                }
                result = Deistvie.deistv(null, posle_dop, null, null, null, getActivity(), id_index, vizitka_add.get(0).flag - 1);
                if(result==-1){
                    tv.setText(getResources().getString(R.string.error));
                }
                else if(result==0) {
                    getActivity().finish();
                }
                else if(result==1){
                    mnojStart.onAktRez(vizitka_add.get(0));
                }
                else if(result==2){
                    tv.setText(getResources().getString(R.string.vipoln));
                }
            }
            else if (vizitka_add.get(0).tipe == 6){
                // comands: runs every step loaded by Loader.load_deistv, passing each step's dop
                // as index and flag - 1, and a -1 stops the loop with the error text. Example:
                // steps returning 2, 0, 1 leave res at 0 and finish the activity; an empty step
                // list leaves res at -1 and shows the error.
                ArrayList<Visitka> vizitka_add_deistv = Loader.load_deistv(getActivity(),vizitka_add.get(0).activityName_or_ssilka );
                int res = -1;
                for(int d = 0; d< vizitka_add_deistv.size(); d++){
                    int res_d = Deistvie.deistv(null, null, null, null, null, getActivity(), vizitka_add_deistv.get(d).dop, vizitka_add_deistv.get(d).flag - 1);
                    if(res_d==-1){
                        res =-1;
                        break;
                    }
                    // результат 0 сохраняется до конца команды
                    if(res!=0 && res_d!=0){
                        res = res_d;
                    }
                    else{
                        res = 0;
                    }
                }
                if(res==-1){
                    tv.setText(getResources().getString(R.string.error));
                }
                else if(res==0) {
                    getActivity().finish();
                }
                else{
                    // A result of 1 leaves the status text as it is.
                    if(res==2) tv.setText(getResources().getString(R.string.vipoln_comm));
                }




            }
        }


    }


    /**
     * Contacts counterpart of getPermiss, true only when READ_CONTACTS is granted; otherwise it
     * shows a dialog and returns false. When a rationale is advised the dialog asks again, and in
     * every other case, including the very first time, it offers the settings screen. kontext must
     * be an Activity, because it is cast.
     */
    public boolean getPermissKont(Context kontext) {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            Activity act = (Activity) kontext;

            if (ActivityCompat.shouldShowRequestPermissionRationale(act, Manifest.permission.READ_CONTACTS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(kontext);
                String app = getResources().getString(R.string.app_name);
                builder.setTitle(app);
                builder.setMessage(app + " " + getResources().getString(R.string.message_18));

                builder.setPositiveButton(getResources().getString(R.string.message_11), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ActivityCompat.requestPermissions((Activity) kontext, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSION_CODE_KONT_OBN);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.otmena), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getActivity(), R.string.message_22, Toast.LENGTH_LONG).show();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                String app = getResources().getString(R.string.app_name);
                builder.setTitle(app);
                builder.setMessage(app + " " + getResources().getString(R.string.message_18));

                builder.setPositiveButton(getResources().getString(R.string.nastr), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        openAppSettingsKont();
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.otmena), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(kontext, R.string.message_22, Toast.LENGTH_LONG).show();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }

        }
        return false;
    }


    /**
     * Opens the same settings screen as openAppSettings, under the contacts request code.
     */
    private void openAppSettingsKont() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getActivity().getPackageName());
        intent.setData(uri);
        startActivityForResult(intent, PERMISSION_CODE_KONT_OBN);
    }


    /**
     * Maps a SpeechRecognizer error code to a string resource id. Client, permission and busy
     * errors share the generic error text, network and network timeout share one text, and unknown
     * codes get error_ups.
     */
    public static int getErrorText(int errorCode) {
        int message;
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                message = R.string.error_audio;
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                message = R.string.error;
                break;
            case SpeechRecognizer.ERROR_SERVER:
                message = R.string.error_server;
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                message = R.string.error_network;
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                message = R.string.error_no_match;
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                message = R.string.error_network;
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                message = R.string.error;
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                message = R.string.error;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = R.string.error_speech;
                break;
            default:
                message = R.string.error_ups;

                break;
        }
        return message;
    }

    /**
     * Callbacks the host must implement: onMnojStart receives several candidates with the kept
     * words and numbers, onAktRez receives a deistv target whose action returned 1, and
     * onResumeStart is called from onViewCreated.
     */
    public interface onMnojStart {
        public void onMnojStart(ArrayList<Visitka> vizitka_add, ArrayList<String> slovo, ArrayList<SearchRezult> number);
        public void onAktRez(Visitka vizitka_add);
        public void onResumeStart();

    }

    /**
     * Releases the recognizer whenever the fragment stops, so the next start builds a new one, and
     * returns an active session's UI to idle.
     */
    @Override
    public void onStop() {
        if(speechRecognizer!=null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }
        // Set to null so the next start does not call destroy on an already released instance.
        speechRecognizer = null;
        if(click){
            grafikView.stopAnim();
            click = false;
            tv.setText(getResources().getString(R.string.najmi));
        }

        super.onStop();
    }
}
