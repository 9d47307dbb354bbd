/*
 * Shows a cancellable dialog that compares a passed list of Visitka items with a list that Loader
 * builds, then lets the user pick items to add. When the view is created, a background thread runs
 * one comparison, chosen by the passed type. The comparison can replace the shown list with the
 * items that Loader returns and the passed list lacks. For types 0 and 1, passed items without a
 * match are also deleted from database tables and from the favorites. Each thread reports to a
 * main-thread Handler. The Handler shows the list, or shows a toast and cancels the dialog.
 * Tapping an item toggles its selection. OK passes the selected items to Loader.addEl on another
 * thread and then closes the dialog. Every cancel calls restart() on the hosting activity.
 */
package com.selbedor.voicestart_free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FragmentAddEll extends DialogFragment {

    /**
     * Holds the items passed in at first. After a comparison that finds new items, it holds only
     * those items, and it is the list the adapter and getMnojViborVis index into.
     */
    ArrayList<Visitka> visitka = new ArrayList<>();
    /**
     * Stays false during the first comparison, so STATUS_STOP shows the list. OK sets it to true,
     * so the STATUS_STOP that follows the add closes the dialog instead.
     */
    boolean statStop = false;
    /**
     * Selects the comparison: 0 sverkaPril, 1 sverkaKont, 2 sverkaNastr, 3 sverkaDeistv. Any other
     * value runs no comparison and shows the passed list as it is.
     */
    int korr_tipe = 0;
    ImageView iv;
    Handler handler;
    Animation anim;
    AddEllAdapter adapter;
    RelativeLayout rl_glavn;
    RelativeLayout rl;
    private RecyclerView mRecyclerView;
    private static final String KEY_TEXT = "data";
    private static final String KEY_TUB = "tub";
    onOtmenaListener onOtmenaListener;
    /**
     * Holds the last instance that newInstance created.
     */
    static FragmentAddEll fragment;
    private final static String TAG = "myLogs";
    /**
     * Message codes for the handler. STATUS_STOP ends a background pass, and each other code means
     * its comparison found no new items.
     */
    final int STATUS_STOP = 0;
    final int STATUS_STOP_PRIL = 1;
    final int STATUS_STOP_KONT = 2;
    final int STATUS_STOP_NASTR = 3;
    final int STATUS_STOP_DEISTV = 4;
    /**
     * True while a background thread is running. Close and OK check it, and any message the
     * handler receives clears it.
     */
    boolean isRun = false;

    public interface onOtmenaListener {
        void restart();
    }

    public FragmentAddEll() {

    }

    /**
     * The list and the type travel in the arguments Bundle, so onCreate can read them back.
     */
    public static FragmentAddEll newInstance(ArrayList<Visitka> vis, int tub) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(KEY_TEXT, vis);
        args.putInt(KEY_TUB, tub);
        fragment = new FragmentAddEll();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement onOtmenaListener. Otherwise attaching throws a
            // ClassCastException that names the activity.
            onOtmenaListener = (FragmentAddEll.onOtmenaListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        visitka = new ArrayList<>();
        // getArguments() must be non-null here, so the fragment has to be built through
        // newInstance.
        visitka = args.getParcelableArrayList(KEY_TEXT);
        korr_tipe = args.getInt(KEY_TUB);
        // The handler is created in onCreate on the main thread, so its messages run on the main
        // thread and can touch the dialog and views. It must exist before onCreateView starts the
        // worker thread.
        handler = new Handler() {
            @SuppressLint("ShowToast")
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case STATUS_STOP:
                        if (statStop) {
                            getDialog().cancel();
                        } else {
                            getDialog().setCancelable(true);
                            zagrStop();
                        }
                        break;
                    case STATUS_STOP_PRIL:
                        Toast.makeText(getActivity(), R.string.message_5, Toast.LENGTH_LONG).show();
                        getDialog().cancel();
                        break;
                    case STATUS_STOP_KONT:
                        Toast.makeText(getActivity(), R.string.message_4, Toast.LENGTH_LONG).show();
                        getDialog().cancel();
                        break;
                    case STATUS_STOP_NASTR:
                        Toast.makeText(getActivity(), R.string.message_6, Toast.LENGTH_LONG).show();
                        getDialog().cancel();
                        break;
                    case STATUS_STOP_DEISTV:
                            Toast.makeText(getActivity(), R.string.message_9, Toast.LENGTH_LONG).show();
                            getDialog().cancel();
                        break;
                }
                isRun = false;
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialog_add_elem, container, false);

        mRecyclerView = root.findViewById(R.id.add_ell_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // A grid with one column, so the items are laid out as a single vertical list.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
        mRecyclerView.setLayoutManager(mLayoutManager);
        rl_glavn = root.findViewById(R.id.oAct_rl_glavn);
        rl = root.findViewById(R.id.oAct_rl);
        iv = root.findViewById(R.id.oAct_iv);

        ImageView add_ell_close = root.findViewById(R.id.add_ell_close);

        add_ell_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is refused with a toast while a thread is running, so the dialog is
                // never cancelled in the middle of a pass.
                if (!isRun) {
                    getDialog().cancel();
                } else {
                    Toast.makeText(getActivity(), R.string.podojdi, Toast.LENGTH_LONG).show();
                }

            }
        });

        ImageView add_ell_ok = root.findViewById(R.id.add_ell_ok);

        add_ell_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isRun) {
                    // Back and outside taps cannot dismiss the dialog while the add is running.
                    // The handler makes it cancellable again only on the path that shows the list.
                    getDialog().setCancelable(false);
                    setViewAnim();
                    statStop = true;
                    isRun = true;
                    // The context is read here on the main thread, because the worker thread uses
                    // it after this handler returns.
                    final Context c = getActivity();
                    new Thread(new Runnable() {
                        public void run() {
                            Loader.addEl(korr_tipe, getMnojViborVis(), c);
                            handler.sendEmptyMessage(STATUS_STOP);
                        }
                    }).start();
                } else {
                    Toast.makeText(getActivity(), R.string.podojdi, Toast.LENGTH_LONG).show();

                }

            }
        });

        // isRun is set before the thread starts, so the buttons are blocked from the first frame.
        isRun = true;
        setViewAnim();
        new Thread(new Runnable() {
            public void run() {
                if(korr_tipe == 0){
                    sverkaPril();
                } else if(korr_tipe == 1){
                    sverkaKont();
                } else if(korr_tipe == 2){
                    sverkaNastr();
                }else if(korr_tipe == 3){
                    sverkaDeistv();
                }
                // STATUS_STOP is sent after every comparison, including one that has already sent
                // its own status code.
                handler.sendEmptyMessage(STATUS_STOP);
            }
        }).start();

        return root;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Every cancel, from the close button, the handler or a back press, reaches this call.
        onOtmenaListener.restart();
    }

    public void setViewAnim() {
        rl.setVisibility(View.VISIBLE);
        anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rot);
        iv.startAnimation(anim);
    }

    public void otmenaViewAnim() {
        // Must only run after setViewAnim, because anim is assigned only there.
        anim.cancel();
        rl.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("RestrictedApi")
    public void zagrStop() {
        // Builds the adapter from the current visitka with the click listener below. The adapter
        // must exist before any tap or OK, since both read adapter.usl.
        adapter = new AddEllAdapter(getActivity(), visitka, listener, korr_tipe);
        mRecyclerView.setAdapter(adapter);
        otmenaViewAnim();
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each item view must carry its Integer position as its tag.
            int pos = (int) v.getTag();
            adapter.usl[pos] = adapter.usl[pos] == 0 ? 1 : 0;
            // The count follows the new state. For example, if usl goes from 0 to 1 and countVibor
            // was 2, it becomes 3. Going back to 0 makes it 1 less.
            adapter.countVibor = adapter.usl[pos] == 0 ? adapter.countVibor - 1 : adapter.countVibor + 1;
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.povorot);
            // The new state is passed in at tap time, so the image that the animation end swaps in
            // matches the state after the tap.
            anim.setAnimationListener(getAnimListener((ImageView) v.findViewById(R.id.image), adapter.usl[pos], pos));
            v.findViewById(R.id.image).startAnimation(anim);
        }
    };

    public Animation.AnimationListener getAnimListener(final ImageView iv, final int usl, final int pos) {
        return new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // State 0 restores the item's own icon, and state 1 shows the orange check mark.
                if (usl == 0) {
                    setiv(iv, visitka.get(pos));
                } else {
                    iv.setImageResource(R.drawable.ic_check_circle_orange_24dp);
                }
            }
        };
    }

    public void setiv(ImageView iv, Visitka vis) {
        // Picks the icon by tipe. Types 0, 2 and 3 decode the base64 ikon, type 6 uses a fixed
        // drawable, and type 1 loads a contact photo. Any other tipe leaves the image unchanged.
        switch (vis.tipe) {
            case 0:
                iv.setImageBitmap(ConvertImage.fromBase64(vis.ikon));
                break;
            case 2:
                iv.setImageBitmap(ConvertImage.fromBase64(vis.ikon));
                break;
            case 6:
                iv.setImageResource(R.drawable.ic_developer_mode_black_24dp);
                break;
            case 3:
                iv.setImageBitmap(ConvertImage.fromBase64(vis.ikon));
                break;
            case 1:
                // The value "person" uses a generic account icon. Any other value is parsed as a
                // contact URI whose photo stream is opened. If that stream is null, the image is
                // left unchanged.
                if(vis.activityName_or_ssilka.equals("person")){
                    iv.setImageResource(R.drawable.ic_account_circle_black_24dp);
                }else{
                    InputStream photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(),
                            Uri.parse(vis.activityName_or_ssilka));
                    if(photoDataStream != null){
                        Bitmap circleBitmap;

                        Bitmap output = BitmapFactory.decodeStream(photoDataStream);
                        try { photoDataStream.close(); } catch (IOException e) { }

                        int output_w = output.getWidth();
                        int output_h = output.getHeight();

                        // The circle is sized from the width and centred at (radius, radius). A
                        // 96x96 photo, for example, gives radius 48 centred at (48, 48), which
                        // touches all four edges.
                        int radius = output_w/2;

                        RectF rectMaska = new RectF(0, 0, output_w, output_h);

                        circleBitmap = Bitmap.createBitmap(output_w, output_h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(circleBitmap);

                        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setAntiAlias(true);
                        canvas.drawARGB(0, 0, 0, 0);
                        canvas.drawCircle(radius, radius, radius, paint);
                        // SRC_IN keeps the photo's pixels only where the circle was drawn, and
                        // everything outside it stays transparent.
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        canvas.drawBitmap(output, 0, 0, paint);

                        iv.setImageBitmap(circleBitmap);
                    }
                }
                break;
        }

    }

    /**
     * Matches items by flag. For each passed item it scans both lists in one pass of length
     * max(size). It records the first passed copy with the same flag and removes the first Loader
     * item with that flag as soon as it is found. When both are found, the passed copy is dropped
     * too. For example, passed flags [5, 7] and Loader flags [7, 9] leave Loader [9] and passed
     * [5]. visitka then becomes [9].
     */
    public void sverkaDeistv() {
        ArrayList<Visitka> vis_izb  = new ArrayList<>();
        ArrayList<Visitka> visDeistvSverka = new ArrayList<>();
        visDeistvSverka = Loader.load_deistv_device(getActivity(), false);
        vis_izb.addAll(visitka);
        int tec_flag = -1;
        int razm_arr = 0;
        int razm_dev = 0;
        int max_razm = 0;
        for (int i = 0; i < visitka.size(); i++) {
            tec_flag = visitka.get(i).flag;
            razm_arr = vis_izb.size();
            razm_dev = visDeistvSverka.size();
            max_razm = razm_dev > razm_arr ? razm_dev : razm_arr;
            boolean usl = false;
            boolean usl_dev = false;
            int nom = -1;
            // razm_arr and razm_dev are read before the scan. After the Loader item at m is
            // removed, usl_dev is true, so the shorter list is never read again in this scan.
            for (int m = 0; m < max_razm; m++) {
                if (!usl) {
                    if (razm_arr > m) {
                        if (tec_flag == vis_izb.get(m).flag){
                            Log.d(TAG, "Baza = true");
                            usl = true;
                            nom = m;
                        }
                    }
                }
                if (!usl_dev) {
                    if (razm_dev > m) {
                        if (tec_flag == visDeistvSverka.get(m).flag){
                            Log.d(TAG, "Dev = true");
                            usl_dev = true;
                            visDeistvSverka.remove(m);
                        }
                    }
                }
                // A passed item is dropped only when its key was found in both lists. If the key
                // is missing from Loader's list, the item stays in vis_izb.
                if (usl && usl_dev) {
                    vis_izb.remove(nom);
                    break;
                }
            }
        }

        // Loader items that no passed item matched become the shown list. If none are left,
        // STATUS_STOP_DEISTV shows a toast and cancels the dialog.
        if (visDeistvSverka.size() > 0) {
            visitka =  new ArrayList<>();
            visitka.addAll(visDeistvSverka);
        } else {
            handler.sendEmptyMessage(STATUS_STOP_DEISTV);
        }
    }

    /**
     * Uses the same flag matching as sverkaDeistv, against Loader.load_nastr_device. When nothing
     * is left over, it sends STATUS_STOP_NASTR.
     */
    public void sverkaNastr() {
        ArrayList<Visitka> vis_izb  = new ArrayList<>();
        ArrayList<Visitka> visNastrSverka = new ArrayList<>();
        visNastrSverka = Loader.load_nastr_device(getActivity(), false);
        vis_izb.addAll(visitka);
        int tec_flag = -1;
        int razm_arr = 0;
        int razm_dev = 0;
        int max_razm = 0;
        for (int i = 0; i < visitka.size(); i++) {
            tec_flag = visitka.get(i).flag;
            razm_arr = vis_izb.size();
            razm_dev = visNastrSverka.size();
            max_razm = razm_dev > razm_arr ? razm_dev : razm_arr;
            boolean usl = false;
            boolean usl_dev = false;
            int nom = -1;
            for (int m = 0; m < max_razm; m++) {
                if (!usl) {
                    if (razm_arr > m) {
                        if (tec_flag == vis_izb.get(m).flag){
                            Log.d(TAG, "Baza = true");
                            usl = true;
                            nom = m;
                        }
                    }
                }
                if (!usl_dev) {
                    if (razm_dev > m) {
                        if (tec_flag == visNastrSverka.get(m).flag){
                            Log.d(TAG, "Dev = true");
                            usl_dev = true;
                            visNastrSverka.remove(m);
                        }
                    }
                }
                if (usl && usl_dev) {
                    vis_izb.remove(nom);
                    break;
                }
            }
        }

        if (visNastrSverka.size() > 0) {
            visitka =  new ArrayList<>();
            visitka.addAll(visNastrSverka);
        } else {
            handler.sendEmptyMessage(STATUS_STOP_NASTR);
        }
    }

    /**
     * Uses the same matching as sverkaDeistv, but keyed on packageName_or_id against
     * Loader.load_pril_device. Passed items that are not found in Loader's list are then deleted
     * from the "prilogen" table and from the favorites.
     */
    public void sverkaPril() {
        ArrayList<Visitka> vis_izb  = new ArrayList<>();
        ArrayList<Visitka> visPrilSverka = new ArrayList<>();
        visPrilSverka = Loader.load_pril_device(getActivity(), false);
        vis_izb.addAll(visitka);
        String tec_packId = "";
        int razm_arr = 0;
        int razm_dev = 0;
        int max_razm = 0;
        for (int i = 0; i < visitka.size(); i++) {
            // equals is called on this value, so each passed item's packageName_or_id must be
            // non-null.
            tec_packId = visitka.get(i).packageName_or_id;
            razm_arr = vis_izb.size();
            razm_dev = visPrilSverka.size();
            max_razm = razm_dev > razm_arr ? razm_dev : razm_arr;
            boolean usl = false;
            boolean usl_dev = false;
            int nom = -1;
            for (int m = 0; m < max_razm; m++) {
                if (!usl) {
                    if (razm_arr > m) {
                        if (tec_packId.equals(vis_izb.get(m).packageName_or_id)){
                            Log.d(TAG, "Baza = true");
                            usl = true;
                            nom = m;
                        }
                    }
                }
                if (!usl_dev) {
                    if (razm_dev > m) {
                        if (tec_packId.equals(visPrilSverka.get(m).packageName_or_id)){
                            Log.d(TAG, "Dev = true");
                            usl_dev = true;
                            visPrilSverka.remove(m);
                        }
                    }
                }
                if (usl && usl_dev) {
                    vis_izb.remove(nom);
                    break;
                }
            }
        }

        DatabaseConnector db = new DatabaseConnector(getActivity());

        // The non-short-circuit & evaluates both sides but gives the same result as &&. Deletion
        // runs only while statStop is false.
        if((vis_izb.size() > 0) & !statStop){
            Log.d("myLogs", "visPrilSverka.size() = " + vis_izb.size());
            for(int m = 0; m < vis_izb.size(); m++){
                Visitka v = vis_izb.get(m);
                int id = -1;
                String[] slov = {v.golos_one, v.golos_two, v.golos_three};
                // The database is opened and closed once for each item, around one lookup.
                db.open();
                Cursor cursor = db.sverka_packageName_id(v.packageName_or_id, "prilogen");
                // If a row with this package exists, sverkaSlov receives the item's three golos
                // words and that row's id, and then the row is deleted by id. If no row is found,
                // nothing changes for this item.
                if(cursor.moveToFirst()){
                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                    db.sverkaSlov(slov, "prilogen", id);
                    db.delete_po_id(id, "prilogen");
                }
                cursor.close();
                db.close();
            }

        }
        // The same unmatched items are also removed from the favorites.
        sverkaIzbr(vis_izb);

        if (visPrilSverka.size() > 0) {
            visitka =  new ArrayList<>();
            visitka.addAll(visPrilSverka);
        } else {
            handler.sendEmptyMessage(STATUS_STOP_PRIL);
        }
    }

    /**
     * Uses the same matching and cleanup as sverkaPril, on Loader.load_kont_device and the
     * "kontaktov" table. It sends STATUS_STOP_KONT when nothing new is left.
     */
    public void sverkaKont() {
        ArrayList<Visitka> vis_izb  = new ArrayList<>();
        ArrayList<Visitka> visKontSverka = new ArrayList<>();
        visKontSverka = Loader.load_kont_device(getActivity(), false);
        vis_izb.addAll(visitka);
        String tec_packId = "";
        int razm_arr = 0;
        int razm_dev = 0;
        int max_razm = 0;
        for (int i = 0; i < visitka.size(); i++) {
            tec_packId = visitka.get(i).packageName_or_id;
            razm_arr = vis_izb.size();
            razm_dev = visKontSverka.size();
            max_razm = razm_dev > razm_arr ? razm_dev : razm_arr;
            boolean usl = false;
            boolean usl_dev = false;
            int nom = -1;
            for (int m = 0; m < max_razm; m++) {
                if (!usl) {
                    if (razm_arr > m) {
                        if (tec_packId.equals(vis_izb.get(m).packageName_or_id)){
                            usl = true;
                            nom = m;
                        }
                    }
                }
                if (!usl_dev) {
                    if (razm_dev > m) {
                        if (tec_packId.equals(visKontSverka.get(m).packageName_or_id)){
                            usl_dev = true;
                            visKontSverka.remove(m);
                        }
                    }
                }
                if (usl && usl_dev) {
                    vis_izb.remove(nom);
                    break;
                }
            }
        }

        DatabaseConnector db = new DatabaseConnector(getActivity());

        // Unlike sverkaPril, this deletion does not depend on statStop.
        if((vis_izb.size() > 0)){
            for(int m = 0; m < vis_izb.size(); m++){
                Visitka v = vis_izb.get(m);
                int id = -1;
                String[] slov = {v.golos_one, v.golos_two, v.golos_three};
                db.open();
                Cursor cursor = db.sverka_packageName_id(v.packageName_or_id, "kontaktov");
                if(cursor.moveToFirst()){
                    id = cursor.getInt(cursor.getColumnIndex("_id"));
                    db.sverkaSlov(slov, "kontaktov", id);
                    db.delete_po_id(id, "kontaktov");
                }
                cursor.close();
                db.close();
            }

        }
        sverkaIzbr(vis_izb);

        if (visKontSverka.size() > 0) {
            visitka =  new ArrayList<>();
            visitka.addAll(visKontSverka);
        } else {
            handler.sendEmptyMessage(STATUS_STOP_KONT);
        }
    }

    /**
     * For each stored favorite, it finds the first item in pril with the same packageName_or_id.
     * It deletes that favorite's row and renumbers the favorites that follow it. Favorites with no
     * match in pril are left untouched.
     */
    public void sverkaIzbr(ArrayList<Visitka> pril) {
        ArrayList<Visitka> visIzbSverka = new ArrayList<>();
        visIzbSverka = Loader.load_izbrannoe(getActivity());

        DatabaseConnector db = new DatabaseConnector(getActivity());

        int id = -1;

        if(visIzbSverka.size() > 0){
            for (int m = 0; m < visIzbSverka.size(); m++) {
                // The label is on the inner loop, so break loop only ends the search for favorite
                // m, and the outer loop goes on to the next favorite.
                loop:
                for (int i = 0; i < pril.size(); i++) {
                    if (visIzbSverka.get(m).packageName_or_id.equals(pril.get(i).packageName_or_id)) {
                        Visitka v = pril.get(i);
                        String[] slov = {v.golos_one, v.golos_two, v.golos_three};
                        db.open();
                        Cursor cursor;
                        // A tipe of 2 looks up the favorite row by flag, and every other tipe
                        // looks it up by package name or id.
                        if (v.tipe == 2){
                            cursor = db.sverka_flag(v.flag, "izbrannoe");
                        } else{
                            cursor = db.sverka_packageName_id(v.packageName_or_id, "izbrannoe");
                        }
                        if (cursor.moveToFirst()) {
                            id = cursor.getInt(cursor.getColumnIndex("_id"));
                            db.sverkaSlov(slov, "izbrannoe", id);
                            db.delete_po_id(id, "izbrannoe");
                        }
                        cursor.close();

                        db.close();
                        // When the removed favorite is the last one in the loaded list, no later
                        // favorites exist and no renumbering is done.
                        if (m < visIzbSverka.size() - 1) {
                            // The favourites after index m are each given nI - 1, so they move up
                            // one place.
                            for (int nI = m + 1; nI < visIzbSverka.size(); nI++) {
                                db.open();
                                Cursor cursor1;
                                if (visIzbSverka.get(nI).tipe == 2){
                                    cursor1 = db.sverka_flag(visIzbSverka.get(nI).flag, "izbrannoe");
                                }else{
                                    cursor1 = db.sverka_packageName_id(visIzbSverka.get(nI).packageName_or_id, "izbrannoe");
                                }
                                if (cursor1.moveToFirst()) {
                                    id = cursor1.getInt(cursor1.getColumnIndex("_id"));
                                    db.update_izbr(id, nI-1);
                                }
                                cursor1.close();
                                db.close();
                            }
                        }
                        break loop;
                    }
                }
            }

        }
    }

    /**
     * Returns the items whose adapter.usl entry is 1, in list order. zagrStop must have built the
     * adapter first, and usl must have at least visitka.size() entries. It runs on the OK worker
     * thread.
     */
    public ArrayList<Visitka> getMnojViborVis() {
        ArrayList<Visitka> mnoj_vis = new ArrayList<>();
        for (int m = 0; m < visitka.size(); m++) {
            if (adapter.usl[m] == 1) {
                mnoj_vis.add(visitka.get(m));
            }
        }
        return mnoj_vis;
    }


}
