/*
 * Shows one of six lists of Visitka entries, chosen by the integer korr_tipe from the fragment
 * arguments. It loads the list through Loader, shows it in a RecyclerView through VsAdapter, and
 * saves the first visible row and its pixel offset in shared preferences for each list type so the
 * place survives pause and recreation. Taps and long taps on rows go to two shared listeners. Row
 * buttons delete, refresh or add to izbr, while tapping the image toggles a selection kept in
 * vsAdapter.usl and countVibor and shown by an ActionMode, whose menu runs bulk Loader work on
 * background threads that report back through handler. The host activity must implement
 * onObnovitListener, and while a first-run MaterialTapTargetPrompt is showing (mFabPrompt
 * non-null) row and button taps are ignored.
 */
package com.selbedor.voicestart_free;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;
import uk.co.samuelwall.materialtaptargetprompt.extras.backgrounds.RectanglePromptBackground;
import uk.co.samuelwall.materialtaptargetprompt.extras.focals.RectanglePromptFocal;

public class ContentFragment extends Fragment {
    private static final String TAG = "myLogs";
    /**
     * Argument key for the list type; newInstance writes it and onCreate copies it into korr_tipe.
     */
    private static final String KEY_TUB = "tub";
    /**
     * Argument key for the RevealAnimationSetting that onCreateView passes to AnimationUtils for
     * the opening animation.
     */
    public static final String ARG_REVEAL_SETTINGS = "arg_reveal_settings";
    /**
     * The tutorial prompt now on screen, or null. Each click listener returns early while it is
     * non-null, so clicks resume only once it is set back to null.
     */
    MaterialTapTargetPrompt mFabPrompt;
    /**
     * Created in onCreate, so it delivers on the thread that ran onCreate. Worker threads post
     * STATUS_STOP or STATUS_STOP_ANIM here to get their UI work done on that thread.
     */
    Handler handler;
    /**
     * Set only when the list is empty at view creation; it receives the placeholder layout for the
     * current type.
     */
    RelativeLayout rl;
    private RecyclerView mRecyclerView;
    /**
     * The WIDGET_PREF preferences, opened in onCreate. getPermiss, setPos, saveParam and onResume
     * all use it, so onCreate must have run before any of them.
     */
    SharedPreferences sp;
    public static final String WIDGET_PREF = "widget_pref";
    /**
     * For both tutorial keys only the presence of the key is checked, never its stored value, so
     * writing any value marks that prompt as done.
     */
    public static final String VVEDENIE_ADD = "vvedenie_add";
    public static final String VVEDENIE_SCROLL = "vvedenie_scroll";
    /**
     * Set to true by getPermiss each time contacts access is found missing; nothing in this class
     * reads it back.
     */
    public static final String NASTR_PROVERKA_POKUPKA = "nastr_proverka_pokupka";
    public static final String NASTR_STATUS_ADS = "status_ads";
    /**
     * Preference keys indexed by korr_tipe, one per list type 0 to 5, paired with CF_SCROLLY. A
     * type outside that range would throw ArrayIndexOutOfBoundsException in onCreate.
     */
    public static final String[] CF_POSITION = {"cf_position_0", "cf_position_1", "cf_position_2", "cf_position_3", "cf_position_4", "cf_position_5"};
    public static final String[] CF_SCROLLY = {"cf_scrolly_0", "cf_scrolly_1", "cf_scrolly_2", "cf_scrolly_3", "cf_scrolly_4", "cf_scrolly_5"};
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Replaced whenever the list is reloaded or swapped. Its usl array (1 = selected, indexed by
     * adapter position) and countVibor hold the selection state read by the listeners and
     * getMnojViborVis.
     */
    VsAdapter vsAdapter;
    /**
     * Replaced, not edited in place, by getVis and setVis, which is why every replacement is
     * followed by building a new VsAdapter around the new list.
     */
    ArrayList<Visitka> visitka = new ArrayList<>();
    /**
     * First visible adapter position and the top pixel offset of that row, with -1 for both
     * meaning nothing saved. A row scrolled 40 px out of view at index 3 gives position 3 and
     * scrolly -40.
     */
    int position = -1;
    int scrolly = -1;
    View viewTool;
    ActionMode actionMode;
    /**
     * 0 for normal browsing and 1 while a selection action mode is open. It is mirrored in
     * vsAdapter.tipeLv, and the fab is only shown again on scroll while it is 0.
     */
    int tipeLv = 0;
    /**
     * The last instance made by newInstance; each call overwrites it.
     */
    static ContentFragment fragment;
    /**
     * The host activity, cast once in onAttach. It receives add requests and the start and stop
     * calls that bracket the bulk threads.
     */
    onObnovitListener obnovitListener;
    /**
     * List type 0 to 5, which picks the loader, title, placeholder, menu and preference keys. Type
     * 1 needs READ_CONTACTS for adding and refreshing, type 4 adds through FragmentDialogAddCom,
     * and type 5 has no fab.
     */
    int korr_tipe = 0;
    int DIALOG_KORR = 1;
    private FloatingActionButton fab;
    /**
     * Request codes that getPermiss passes to requestPermissions or, through openAppSettings, to
     * startActivityForResult; each names which action asked for contacts access.
     */
    static final int PERMISSION_CODE_KONT_ADD_ALL = 22;
    static final int PERMISSION_CODE_KONT_ADD = 19;
    static final int PERMISSION_CODE_KONT_OBN = 20;
    /**
     * Message codes for handler. STATUS_STOP comes from the onResume thread once rows are laid out
     * and starts the tutorial, and STATUS_STOP_ANIM comes from the bulk threads when their loop
     * ends.
     */
    final int STATUS_STOP = 0;
    final int STATUS_STOP_ANIM = 1;
    boolean isRun = false;
    /**
     * Passed to the reveal animation in onCreateView, so it only takes effect if setAnimListener
     * runs before the view is created; otherwise null is passed.
     */
    AnimationUtils.AnimationFinishedListener animationFinishedListener;
    Intent[] flags = Loader.flags;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them;
     * arguments go through newInstance instead.
     */
    public ContentFragment() {
    }

    /**
     * Packs the list type and reveal settings into the argument bundle, which the framework keeps
     * across recreation, unlike constructor fields.
     */
    public static ContentFragment newInstance(int tub, RevealAnimationSetting revealSettings) {
        Bundle args = new Bundle();
        args.putInt(KEY_TUB, tub);
        args.putParcelable(ARG_REVEAL_SETTINGS, revealSettings);
        fragment = new ContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Uses the Activity overload of onAttach. The cast makes a host without onObnovitListener fail
     * right at attach time instead of at its first callback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            obnovitListener = (onObnovitListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // korr_tipe must be set before getVis, because getVis switches on it to pick both the
        // loader and the activity title.
        korr_tipe = getArguments().getInt(KEY_TUB);
        getVis();
        sp = getActivity().getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE);
        // Restores the saved place only if this type has one; otherwise position and scrolly stay
        // -1 and setPos does nothing but save -1.
        if (sp.contains(CF_POSITION[korr_tipe])) {
            position = sp.getInt(CF_POSITION[korr_tipe], -1);
            scrolly = sp.getInt(CF_SCROLLY[korr_tipe], -1);
        }
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 1 is sent by the bulk delete, refresh and favourites threads once
                    // their loop ends. The UI work must happen here, not on the worker thread.
                    // finish() runs before restart() so that onDestroyActionMode walks the old
                    // adapter's usl array, not a freshly built adapter. The user may have closed
                    // the bar already while the thread ran.
                    case STATUS_STOP_ANIM:
                        obnovitListener.stopAnim();
                        if (actionMode != null) actionMode.finish();
                        restart();
                        break;
                    case STATUS_STOP:
                        // usl is 0 for a list of at most one entry and 1 otherwise, then handed to
                        // startVvedenie.
                        int usl = visitka.size() <= 1 ? 0 : 1;
                        startVvedenie(usl);
                    default:
                        break;
                }
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list screen. A one-column GridLayoutManager is used, and getParam and setPos
        // cast the layout manager back to GridLayoutManager, so it has to stay one.
        viewTool = inflater.inflate(R.layout.content_tag_layout, container, false);
        mRecyclerView = viewTool.findViewById(R.id.recycler_view_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        mRecyclerView.setLayoutManager(layoutManager);
        // Both adapters built in this class get the same shared click and long-click listeners,
        // which find the row's adapter position through the view tag.
        vsAdapter = new VsAdapter(getActivity(), visitka, listener, longListener, korr_tipe);
        mRecyclerView.setAdapter(vsAdapter);

        // The swipe handler is given the ids of the foreground and background views inside each
        // row.
        SwipeableRecyclerViewTouchListener listenerTouch = new SwipeableRecyclerViewTouchListener(mRecyclerView,
                R.id.view_foreground,
                R.id.view_background
        );
        mRecyclerView.addOnItemTouchListener(listenerTouch);
        fab = viewTool.findViewById(R.id.recycler_view_floatingActionButton2);
        // Uses a 50-pixel threshold per scroll callback. dy of -80 (scrolling up) shows the fab
        // unless the type is 5 or selection mode is on, dy of 80 hides it, and dy of -30 changes
        // nothing.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy < -50) {
                    if ((korr_tipe != 5) & (tipeLv == 0)) {
                        fab.show();
                    }
                } else if (dy > 50) {
                    fab.hide();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });
        // The placeholder is chosen only here, from the list as it stands when the view is
        // created. Later reloads through restart or setVis do not add or remove it.
        if (visitka.size() == 0) {
            rl = viewTool.findViewById(R.id.content_tag_rl);
            View v = null;
            switch (korr_tipe) {
                case 0:
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.item_pril, rl, false);
                    break;
                case 1:
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.item_kont, rl, false);
                    break;
                case 2:
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.item_nastr, rl, false);
                    break;
                case 3:
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.item_deistv, rl, false);
                    break;
                case 4:
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.item_komand, rl, false);
                    break;
                case 5:
                    v = LayoutInflater.from(getActivity()).inflate(R.layout.item_izbr, rl, false);
                    break;
                default:
                    break;
            }
            rl.addView(v);
        }
        // Type 5 never shows the fab: it is hidden here and the scroll listener also skips type 5.
        if (korr_tipe == 5) {
            fab.setVisibility(View.INVISIBLE);
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on the fab are ignored while a tutorial prompt is up, so tapping the
                    // highlighted fab only advances the prompt.
                    if (mFabPrompt == null) {
                        // Chooses among four cases. An empty list of any type but 4 gets a dialog
                        // offering addAll or addEll. Type 4 always opens FragmentDialogAddCom. A
                        // non-empty type 1 list asks for contacts access first. Any other type
                        // calls addEll with the current list.
                        if ((visitka.size() == 0) && (korr_tipe != 4)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Types 0 to 3 get their own dialog title; app_name stays the title
                            // for any other type.
                            String app_name = getResources().getString(R.string.app_name);
                            switch (korr_tipe) {
                                case 0:
                                    app_name = getResources().getString(R.string.pril);
                                    break;
                                case 1:
                                    app_name = getResources().getString(R.string.kont);
                                    break;
                                case 2:
                                    app_name = getResources().getString(R.string.nastr);
                                    break;
                                case 3:
                                    app_name = getResources().getString(R.string.deistv);
                                    break;
                                default:
                                    break;
                            }
                            builder.setTitle(app_name);
                            builder.setMessage(getResources().getString(R.string.message_19));
                            builder.setPositiveButton(getResources().getString(R.string.message_20), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (korr_tipe == 1) {
                                        // When access is missing, getPermiss shows its own dialog
                                        // and returns false, and the add is not retried after a
                                        // later grant; the user has to tap again.
                                        if (getPermiss(PERMISSION_CODE_KONT_ADD_ALL)) {
                                            obnovitListener.addAll(korr_tipe);
                                        }
                                    } else {
                                        obnovitListener.addAll(korr_tipe);
                                    }
                                }
                            });
                            builder.setNegativeButton(getResources().getString(R.string.message_21), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (korr_tipe == 1) {
                                        if (getPermiss(PERMISSION_CODE_KONT_ADD)) {
                                            obnovitListener.addEll(korr_tipe, visitka);
                                        }
                                    } else {
                                        obnovitListener.addEll(korr_tipe, visitka);
                                    }
                                }
                            });
                            android.app.AlertDialog dialog = builder.create();
                            dialog.show();
                        } else if (korr_tipe == 4) {
                            FragmentDialogAddCom dlgadd = new FragmentDialogAddCom();
                            // Shown through the activity's android.app FragmentManager, not the
                            // AndroidX child or support manager.
                            dlgadd.show(getActivity().getFragmentManager(), "dialogAdd");
                        } else if (korr_tipe == 1) {
                            if (getPermiss(PERMISSION_CODE_KONT_ADD)) {
                                obnovitListener.addEll(korr_tipe, visitka);
                            }
                        } else {
                            obnovitListener.addEll(korr_tipe, visitka);
                        }
                    }
                }
            });
        }

        // Registered on every view creation with the arguments' settings and whatever listener
        // setAnimListener stored by then.
        AnimationUtils.registerCreateShareLinkCircularRevealAnimation(getContext(), viewTool, (RevealAnimationSetting) getArguments().getParcelable(ARG_REVEAL_SETTINGS), animationFinishedListener);
        return viewTool;
    }

    /**
     * Must be called before onCreateView to affect the reveal animation.
     */
    public void setAnimListener(AnimationUtils.AnimationFinishedListener animationFinishedListener) {
        this.animationFinishedListener = animationFinishedListener;
    }

    /**
     * Returns true at once when READ_CONTACTS is granted. Otherwise it records
     * NASTR_PROVERKA_POKUPKA, shows a dialog and returns false, so the caller skips its action.
     * The platform's rationale check is true only after an earlier plain denial; then the dialog
     * asks again with kod. In all other cases, including before any request and after a permanent
     * denial, it offers the app settings screen.
     */
    public boolean getPermiss(final int kod) {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;

        } else {
            SharedPreferences.Editor ed;
            ed = sp.edit();
            ed.putBoolean(NASTR_PROVERKA_POKUPKA, true);
            // commit writes synchronously, so the flag is stored before any dialog is shown.
            ed.commit();
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_CONTACTS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String app_name = getResources().getString(R.string.app_name);
                builder.setTitle(app_name);
                builder.setMessage(app_name + " " + getResources().getString(
                        R.string.message_18));
                builder.setPositiveButton(getResources().getString(R.string.message_11),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // kod is passed through as the request code, telling which action
                                // asked for contacts access.
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.READ_CONTACTS},
                                        kod);
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.otmena), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling only shows a toast; the original action stays undone.
                        Toast.makeText(getActivity(), R.string.message_22, Toast.LENGTH_LONG).show();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String app_name = getResources().getString(R.string.app_name);
                builder.setTitle(app_name);
                builder.setMessage(app_name + " " + getResources().getString(
                        R.string.message_18));
                builder.setPositiveButton(getResources().getString(R.string.nastr),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openAppSettings(kod);
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.otmena), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(getActivity(), R.string.message_22, Toast.LENGTH_LONG).show();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            return false;
        }
    }

    /**
     * Opens the system details page for this package, using kod as the request code of the
     * activity result.
     */
    private void openAppSettings(int kod) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getActivity().getPackageName());
        intent.setData(uri);
        startActivityForResult(intent, kod);
    }

    /**
     * Replaces visitka with a new list from Loader for the current type and sets the activity
     * title to match. An unknown type leaves an empty list and the title unchanged. It calls
     * getActivity, so the fragment must be attached.
     */
    public void getVis() {
        visitka = new ArrayList<>();
        switch (korr_tipe) {
            case 0:
                getActivity().setTitle(R.string.pril);
                visitka = Loader.load_prilogen(getActivity(), false);
                break;
            case 1:
                getActivity().setTitle(R.string.kont);
                visitka = Loader.load_kontaktov(getActivity(), false);
                break;
            case 2:
                getActivity().setTitle(R.string.nastr);
                visitka = Loader.load_nastroek(getActivity(), false);
                break;
            case 3:
                getActivity().setTitle(R.string.deistv);
                visitka = Loader.load_deistv(getActivity(), false);
                break;
            case 4:
                getActivity().setTitle(R.string.title_comand);
                visitka = Loader.load_comands(getActivity());
                break;
            case 5:
                getActivity().setTitle(R.string.izbr);
                visitka = Loader.load_izbrannoe(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * Implemented by the host activity. addAll receives the list type and addEll also the current
     * list, while startAnim and stopAnim bracket each bulk background thread.
     */
    public interface onObnovitListener {
        public void addAll(int i);

        public void addEll(int i, ArrayList<Visitka> v);

        public void startAnim();

        public void stopAnim();
    }

    /**
     * The order matters. getParam reads the scroll place from the old rows before getVis replaces
     * the list and a new adapter is set, and setPos then scrolls back. If the list shrank so that
     * the saved position no longer exists (position 12 in a 10-row list), setPos resets to -1 and
     * saves that.
     */
    public void restart() {

        getParam();
        getVis();
        vsAdapter = new VsAdapter(getActivity(), visitka, listener, longListener, korr_tipe);
        mRecyclerView.setAdapter(vsAdapter);
        setPos();
    }

    /**
     * Used by both click listeners. When the rotation ends, the image shows the item's own icon if
     * usl (the row's state after the toggle) is 0, or the orange check if it is 1. pos is looked
     * up in visitka at end time, not at start.
     */
    public Animation.AnimationListener getAnimListener(final ImageView iv, final int usl, final int pos) {
        return new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (usl == 0) {
                    setiv(iv, visitka.get(pos));
                } else {
                    iv.setImageResource(R.drawable.ic_check_circle_orange_24dp);
                }
            }
        };

    }

    /**
     * Types 0, 2 and 3 decode the Base64 ikon. Type 1 shows the contact photo, or a stock icon
     * when the link is "person". Type 6 shows a fixed drawable, and any other type leaves the
     * image as it was.
     */
    public void setiv(ImageView iv, Visitka vis) {
        switch (vis.tipe) {
            case 0:
                iv.setImageBitmap(ConvertImage.fromBase64(vis.ikon));
                break;
            case 1:
                if (!vis.activityName_or_ssilka.equals("person")) {
                    // The contact photo stream is null when the contact has no photo, and then the
                    // image view is left unchanged.
                    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), Uri.parse(vis.activityName_or_ssilka));
                    if (input != null) {
                        Bitmap photoBitmap = BitmapFactory.decodeStream(input);
                        try { input.close(); } catch (IOException e) { }
                        int width = photoBitmap.getWidth();
                        int height = photoBitmap.getHeight();
                        // The circle is centred at (rad, rad) with radius rad = width / 2. A 96x96
                        // photo gets a full-size round mask; a 96x64 photo gets a circle of radius
                        // 48 centred at (48, 48), which is cut off by the 64-pixel height.
                        int rad = width / 2;
                        final RectF rectF = new RectF(0, 0, width, height);
                        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(output);
                        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setAntiAlias(true);
                        // Clears to transparent and draws an opaque circle. The SRC_IN mode then
                        // keeps photo pixels only where the circle was drawn, so the corners stay
                        // transparent.
                        canvas.drawARGB(0, 0, 0, 0);
                        canvas.drawCircle(rad, rad, rad, paint);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        canvas.drawBitmap(photoBitmap, 0, 0, paint);
                        iv.setImageBitmap(output);
                    }
                } else {
                    iv.setImageResource(R.drawable.ic_account_circle_black_24dp);
                }
                break;
            case 2:
                iv.setImageBitmap(ConvertImage.fromBase64(vis.ikon));
                break;
            case 3:
                iv.setImageBitmap(ConvertImage.fromBase64(vis.ikon));
                break;
            case 6:
                iv.setImageResource(R.drawable.ic_developer_mode_black_24dp);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the saved scroll place each time the fragment becomes visible.
        setPos();
        // The row tutorial runs first and only when rows exist. The fab tutorial is shown directly
        // only if the row tutorial is done or the list is empty, and otherwise it follows the row
        // tutorial inside startVvedenie.
        if (!sp.contains(VVEDENIE_SCROLL) && (visitka.size() > 0)) {
            Thread myThread = new Thread(new Runnable() {
                public void run() {
                    // wait until the list has laid out its first item
                    while (mRecyclerView.getChildCount() <= 0) {
                        Thread.yield();
                    }
                    ;
                    // The prompt is built on the handler's thread, because this runnable runs off
                    // the UI thread.
                    handler.sendEmptyMessage(STATUS_STOP);
                }
            });
            myThread.start();
        } else {
            if (!sp.contains(VVEDENIE_ADD)) {
                // With auto-dismiss and auto-finish off and outside touches captured, only
                // pressing the highlighted fab ends the prompt. Pressing stores VVEDENIE_ADD so
                // the prompt is not shown again, and STATE_FINISHED clears mFabPrompt so clicks
                // work again.
                mFabPrompt = new MaterialTapTargetPrompt.Builder(getActivity())
                        .setTarget(fab)
                        .setBackgroundColour(getResources().getColor(R.color.secondaryDarkColor))
                        .setPrimaryText(R.string.vvedenie7)
                        .setSecondaryText(R.string.vvedenie8)
                        .setAnimationInterpolator(new FastOutSlowInInterpolator())
                        .setMaxTextWidth(R.dimen.tap_target)
                        .setAutoDismiss(false)
                        .setAutoFinish(false)
                        .setCaptureTouchEventOutsidePrompt(true)
                        .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                            @Override
                            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                                if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                                    mFabPrompt.finish();
                                    SharedPreferences.Editor editor;
                                    editor = sp.edit();
                                    editor.putInt(VVEDENIE_ADD, 1);
                                    editor.commit();
                                }
                                if (state == MaterialTapTargetPrompt.STATE_FINISHED) {
                                    mFabPrompt = null;
                                }
                            }
                        })
                        .show();
            }
        }
    }

    ;

    /**
     * Highlights the first laid-out row with a rectangular prompt. Pressing it stores
     * VVEDENIE_SCROLL, then either chains into the fab prompt (if VVEDENIE_ADD is missing) or
     * clears mFabPrompt directly.
     */
    public void startVvedenie(int i) {
        mFabPrompt = new MaterialTapTargetPrompt.Builder(getActivity())
                .setTarget(mRecyclerView.getChildAt(0))
                .setBackgroundColour(getResources().getColor(R.color.secondaryDarkColor))
                .setPrimaryText(R.string.vvedenie5)
                .setSecondaryText(R.string.vvedenie6)
                .setPromptBackground(new RectanglePromptBackground())
                .setPromptFocal(new RectanglePromptFocal())
                .setAutoDismiss(false)
                .setAutoFinish(false)
                .setCaptureTouchEventOutsidePrompt(true)
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                        if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                            mFabPrompt.finish();
                            SharedPreferences.Editor editor;
                            editor = sp.edit();
                            editor.putInt(VVEDENIE_SCROLL, 1);
                            editor.commit();
                            // The fab prompt replaces this one in mFabPrompt, so clicks stay
                            // blocked until that second prompt finishes and its own listener
                            // clears the field.
                            if (!sp.contains(VVEDENIE_ADD)) {
                                mFabPrompt = new MaterialTapTargetPrompt.Builder(getActivity())
                                        .setTarget(fab)
                                        .setBackgroundColour(getResources().getColor(R.color.secondaryDarkColor))
                                        .setPrimaryText(R.string.vvedenie7)
                                        .setSecondaryText(R.string.vvedenie8)
                                        .setAnimationInterpolator(new FastOutSlowInInterpolator())
                                        .setMaxTextWidth(R.dimen.tap_target)
                                        .setAutoDismiss(false)
                                        .setAutoFinish(false)
                                        .setCaptureTouchEventOutsidePrompt(true)
                                        .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                            @Override
                                            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                                                if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                                                    mFabPrompt.finish();
                                                    SharedPreferences.Editor editor;
                                                    editor = sp.edit();
                                                    editor.putInt(VVEDENIE_ADD, 1);
                                                    editor.commit();
                                                }
                                                if (state == MaterialTapTargetPrompt.STATE_FINISHED) {
                                                    mFabPrompt = null;
                                                }
                                            }
                                        })
                                        .show();
                            } else {
                                // This listener does not react to STATE_FINISHED, so when no fab
                                // prompt follows, mFabPrompt has to be cleared here or clicks
                                // would stay blocked.
                                mFabPrompt = null;
                            }
                        }
                    }
                })
                .show();
    }


    /**
     * Scrolls only when position is a valid index of the current list; scrolly may be negative for
     * a partly hidden row. Any other value, such as -1 or 12 in a 10-row list, resets both fields
     * to -1 and saves them, so the stale place does not come back in onCreate.
     */
    public void setPos() {
        boolean usl = (position > -1) & (position < visitka.size());
        if (usl) {
            GridLayoutManager manager = (GridLayoutManager) mRecyclerView.getLayoutManager();
            manager.scrollToPositionWithOffset(position, scrolly);
        } else {
            position = -1;
            scrolly = -1;
            saveParam();
        }
    }

    /**
     * Reads the place from what is laid out now: the top of the first child view and the first
     * visible adapter position. With no children both stay -1, and setPos later saves that.
     */
    public void getParam() {
        int count = mRecyclerView.getChildCount();
        scrolly = -1;
        position = -1;
        GridLayoutManager manager = (GridLayoutManager) mRecyclerView.getLayoutManager();
        if (count > 0) {
            View firstView = mRecyclerView.getChildAt(0);
            scrolly = firstView.getTop();
            position = manager.findFirstVisibleItemPosition();
        }
    }

    /**
     * Writes under this type's keys, so each list keeps its own place; commit stores it
     * synchronously.
     */
    public void saveParam() {
        SharedPreferences.Editor ed;
        ed = sp.edit();
        ed.putInt(CF_POSITION[korr_tipe], position);
        ed.putInt(CF_SCROLLY[korr_tipe], scrolly);
        ed.commit();
    }

    /**
     * Toasts dobavleno when Loader.addIzbrDb returns true and mess_dobavleno when it returns
     * false.
     */
    public void addIzbr(Visitka v) {
        if (Loader.addIzbrDb(v, getActivity())) {
            Toast.makeText(getActivity(), getResources().getString(R.string.dobavleno), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.mess_dobavleno), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a list handed in from outside. The old scroll place is read first, then the list and
     * adapter are swapped, and setPos keeps the place only if it still fits the new list's size.
     */
    public void setVis(ArrayList<Visitka> lv) {
        getParam();
        tipeLv = 0;
        visitka = lv;
        vsAdapter = new VsAdapter(getActivity(), visitka, listener, longListener, korr_tipe);
        mRecyclerView.setAdapter(vsAdapter);
        setPos();
    }

    /**
     * Shared by every row view. Each view's tag holds its adapter position as an Integer, and the
     * view id tells which part of the row was tapped.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mFabPrompt == null) {
                int position = (int) view.getTag();
                switch (view.getId()) {
                    case R.id.delet:
                        Loader.deletEl(korr_tipe, visitka.get(position), getActivity());
                        // restart reloads from Loader instead of removing the row locally, so the
                        // list always matches what Loader returns after the delete.
                        restart();
                        break;
                    case R.id.obnovit:
                        if (korr_tipe == 1) {
                            if (getPermiss(PERMISSION_CODE_KONT_OBN)) {
                                Loader.obnovitEl(visitka.get(position), getActivity());
                                restart();
                            }
                        } else {
                            Loader.obnovitEl(visitka.get(position), getActivity());
                            restart();
                        }
                        break;
                    // The first image tap opens selection mode, with a fresh usl array sized to
                    // the list, and hides the fab. Each tap then toggles the row and adjusts
                    // countVibor. Selecting rows 2 and 5 shows "2"; tapping 5 again gives "1";
                    // tapping 2 gives 0, which closes the mode.
                    case R.id.ll_image:
                        if (tipeLv == 0) {
                            tipeLv = 1;
                            vsAdapter.tipeLv = 1;
                            vsAdapter.usl = new int[visitka.size()];
                            actionMode = getActivity().startActionMode(callback);
                            if (korr_tipe != 5) fab.hide();
                        }
                        vsAdapter.usl[position] = vsAdapter.usl[position] == 0 ? 1 : 0;
                        vsAdapter.countVibor = vsAdapter.usl[position] == 0 ? (vsAdapter.countVibor - 1) : (vsAdapter.countVibor + 1);
                        if (vsAdapter.countVibor == 0) {
                            tipeLv = 0;
                            vsAdapter.tipeLv = 0;
                            // finish runs onDestroyActionMode, which resets icons only for rows
                            // whose usl is still 1. The row just cleared has usl 0, so its icon is
                            // restored by its animation listener instead.
                            actionMode.finish();
                        } else {
                            actionMode.setTitle(String.valueOf(vsAdapter.countVibor));
                        }
                        // The image change waits until the rotation's onAnimationEnd, so the icon
                        // flips at the end of the turn.
                        Animation an = android.view.animation.AnimationUtils.loadAnimation(getActivity(), R.anim.povorot);
                        an.setAnimationListener(getAnimListener((ImageView) view.findViewById(R.id.image), vsAdapter.usl[position], position));
                        view.startAnimation(an);
                        break;
                    case R.id.izbr:
                        addIzbr(visitka.get(position));
                        break;
                    case R.id.view_foreground:
                        // The item goes under "data" and the list type under "tub" inside the
                        // "bundle" extra. Selection mode is closed when leaving for that screen.
                        Intent intent = new Intent(getActivity(), KontaktActivity.class);
                        Bundle b = new Bundle();
                        b.putParcelable("data", visitka.get(position));
                        b.putInt("tub", korr_tipe);
                        intent.putExtra("bundle", b);
                        startActivity(intent);
                        if (tipeLv == 1) actionMode.finish();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Runs the same toggle as the image tap, but here view is the whole row, so the animation is
     * started on its ll_image child. Returning true uses up the long press so it does not also
     * fire a click.
     */
    View.OnLongClickListener longListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (mFabPrompt == null) {
                int position = (int) view.getTag();
                if (tipeLv == 0) {
                    tipeLv = 1;
                    vsAdapter.tipeLv = 1;
                    vsAdapter.usl = new int[visitka.size()];
                    actionMode = getActivity().startActionMode(callback);
                    if (korr_tipe != 5) fab.hide();
                }
                vsAdapter.usl[position] = vsAdapter.usl[position] == 0 ? 1 : 0;
                vsAdapter.countVibor = vsAdapter.usl[position] == 0 ? (vsAdapter.countVibor - 1) : (vsAdapter.countVibor + 1);
                if (vsAdapter.countVibor == 0) {
                    tipeLv = 0;
                    vsAdapter.tipeLv = 0;
                    actionMode.finish();
                } else {
                    actionMode.setTitle(String.valueOf(vsAdapter.countVibor));
                }
                Animation an = android.view.animation.AnimationUtils.loadAnimation(getActivity(), R.anim.povorot);
                an.setAnimationListener(getAnimListener((ImageView) view.findViewById(R.id.image), vsAdapter.usl[position], position));
                view.findViewById(R.id.ll_image).startAnimation(an);
            }
            return true;
        }
    };

    private ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Types 0 and 1 use menu_mnoj_vibor2, types 2 to 4 use menu_mnoj_vibor3 and type 5
            // uses menu_mnoj_vibor.
            switch (korr_tipe) {
                case 0:
                    mode.getMenuInflater().inflate(R.menu.menu_mnoj_vibor2, menu);
                    break;
                case 1:
                    mode.getMenuInflater().inflate(R.menu.menu_mnoj_vibor2, menu);
                    break;
                case 2:
                    mode.getMenuInflater().inflate(R.menu.menu_mnoj_vibor3, menu);
                    break;
                case 3:
                    mode.getMenuInflater().inflate(R.menu.menu_mnoj_vibor3, menu);
                    break;
                case 4:
                    mode.getMenuInflater().inflate(R.menu.menu_mnoj_vibor3, menu);
                    break;
                case 5:
                    mode.getMenuInflater().inflate(R.menu.menu_mnoj_vibor, menu);
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        // Each bulk action calls startAnim and then runs Loader over the selected items on a new
        // thread. The selection is gathered inside the thread from vsAdapter.usl, and the thread
        // ends by posting STATUS_STOP_ANIM. Returning false leaves the mode open until that
        // message closes it.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The context is taken on the UI thread so the worker never calls getActivity itself.
            final Context c = getActivity();
            switch (item.getItemId()) {
                case R.id.menu_mnoj_del:
                    obnovitListener.startAnim();
                    Thread myThreadDel = new Thread(new Runnable() {
                        public void run() {
                            ArrayList<Visitka> lv = getMnojViborVis();
                            for (int i = 0; i < lv.size(); i++) {
                                Loader.deletEl(korr_tipe, lv.get(i), c);
                            }
                            handler.sendEmptyMessage(STATUS_STOP_ANIM);
                        }
                    });
                    myThreadDel.start();
                    break;
                case R.id.menu_mnoj_obnovit:
                    if (korr_tipe == 1) {
                        // Without contacts access no thread starts and startAnim is not called, so
                        // the action mode stays open.
                        if (getPermiss(PERMISSION_CODE_KONT_OBN)) {
                            obnovitListener.startAnim();
                            Thread myThreadObn = new Thread(new Runnable() {
                                public void run() {
                                    ArrayList<Visitka> lv = getMnojViborVis();
                                    for (int i = 0; i < lv.size(); i++) {
                                        Loader.obnovitEl(lv.get(i), c);
                                    }
                                    handler.sendEmptyMessage(STATUS_STOP_ANIM);
                                }
                            });
                            myThreadObn.start();
                        }
                    } else if (korr_tipe == 5) {
                        obnovitListener.startAnim();
                        // Access is checked once on the UI thread before the loop. Type 5 shows no
                        // permission dialog; it just skips refreshing contact entries when access
                        // is missing.
                        final boolean usl = (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
                        Thread myThreadObnIzbr = new Thread(new Runnable() {
                            public void run() {
                                ArrayList<Visitka> lv = getMnojViborVis();
                                for (int i = 0; i < lv.size(); i++) {
                                    Visitka v = lv.get(i);
                                    // contacts are refreshed only with contact permission
                                    if ((v.tipe != 1) || ((v.tipe == 1) && usl)) {
                                        Loader.obnovitEl(lv.get(i), c);
                                    }
                                }
                                handler.sendEmptyMessage(STATUS_STOP_ANIM);
                            }
                        });
                        myThreadObnIzbr.start();
                    } else {
                        obnovitListener.startAnim();
                        Thread myThreadObnIzbr = new Thread(new Runnable() {
                            public void run() {
                                ArrayList<Visitka> lv = getMnojViborVis();
                                for (int i = 0; i < lv.size(); i++) {
                                    Loader.obnovitEl(lv.get(i), c);
                                }
                                handler.sendEmptyMessage(STATUS_STOP_ANIM);
                            }
                        });
                        myThreadObnIzbr.start();
                    }
                    break;
                case R.id.menu_mnoj_izbr:
                    obnovitListener.startAnim();
                    Thread myThreadIzbr = new Thread(new Runnable() {
                        public void run() {
                            ArrayList<Visitka> lv = getMnojViborVis();
                            for (int i = 0; i < lv.size(); i++) {
                                Loader.addIzbrDb(lv.get(i), c);
                            }
                            handler.sendEmptyMessage(STATUS_STOP_ANIM);
                        }
                    });
                    myThreadIzbr.start();
                    break;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            tipeLv = 0;
            vsAdapter.tipeLv = 0;
            int mcount = mRecyclerView.getChildCount();
            for (int i = 0; i < mcount; i++) {
                View child = mRecyclerView.getChildAt(i);
                int tag = (int) child.getTag();
                if (vsAdapter.usl[tag] == 1) {
                    ImageView iv = child.findViewById(R.id.image);
                    setiv(iv, visitka.get(tag));
                }
            }
            vsAdapter.countVibor = 0;
            actionMode = null;
        }
    };

    /**
     * Walks visitka by index, so usl must be at least as long as the list. That holds because usl
     * is allocated from visitka.size() when selection mode starts.
     */
    public ArrayList<Visitka> getMnojViborVis() {
        ArrayList<Visitka> lv = new ArrayList<>();
        for (int i = 0; i < visitka.size(); i++) {
            if (vsAdapter.usl[i] == 1) {
                lv.add(visitka.get(i));
            }
        }
        return lv;
    }


    @Override
    public void onPause() {
        // Saves the current scroll place so a later onCreate, even in a new instance, can restore
        // it.
        super.onPause();
        getParam();
        saveParam();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Finishes any prompt still showing so it does not stay over the screen after the fragment
        // is gone.
        if (mFabPrompt != null) {
            mFabPrompt.finish();
        }
    }

    /**
     * Divides pixel width by density and truncates to whole dp: 1080 px at density 2.75 gives 392.
     */
    private int getScreenWidthDp() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (metrics.widthPixels / metrics.density);
    }
}
