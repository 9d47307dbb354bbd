package com.selbedor.voicestart_free;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the device's apps and contacts, the app's start, speech and waiting. */
class Pomoshnik {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences sp() {
        return app().getSharedPreferences(MainActivity.WIDGET_PREF, Context.MODE_PRIVATE);
    }

    /** Installs an app with a launcher activity; filters may add more intents it answers. */
    static void prilozhenie(String pkg, String label, IntentFilter... filtri) {
        // The launcher activity is always pkg + ".Main"; a test that removes an app must build
        // this same name.
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        ApplicationInfo ap = new ApplicationInfo();
        ap.packageName = pkg;
        ap.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ap;
        shadowOf(app().getPackageManager()).installPackage(pi);
        ActivityInfo ai = shadowOf(app().getPackageManager()).addActivityIfNotPresent(cn);
        // The label goes on both the app and the activity, so it reads the same whichever one the
        // code asks.
        ai.nonLocalizedLabel = label;
        ai.applicationInfo = ap;
        ai.exported = true;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(cn, f);
        for (IntentFilter d : filtri) {
            // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without
            // it would not match them. The caller's filter object is changed here.
            d.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(cn, d);
        }
    }

    /** Contacts on the device, answered by Kontakty under "com.android.contacts". */
    static void kontakty(String... imyaNomer) {
        // The list is static and outlives a test, so it is emptied first. Queries are answered
        // without a permission check until a test sets strogo.
        Kontakty.spisok.clear();
        Kontakty.strogo = false;
        // Arguments come in name, number pairs, and an odd count throws on the last name. Ids
        // start at 1: ("Anna", "123", "Bob", "45") gives {"1", "Anna", "123"} and {"2", "Bob",
        // "45"}. With no arguments the provider is still registered, with no rows.
        for (int i = 0; i < imyaNomer.length; i += 2)
            Kontakty.spisok.add(new String[]{String.valueOf(i / 2 + 1), imyaNomer[i], imyaNomer[i + 1]});
        Robolectric.setupContentProvider(Kontakty.class, "com.android.contacts");
    }

    static void razreshit(String... perms) {
        shadowOf(app()).grantPermissions(perms);
    }

    /** Indexes the device as the first start's load does, with no welcome pages, hints or dialogs after. */
    static void indeks() {
        Loader.load_prilogen(app(), true);
        Loader.upgr_kont_device(app(), true, -1);
        Loader.load_nastroek(app(), true);
        Loader.load_deistv(app(), true);
        // These four keys stop the start from showing its welcome pages, hints and dialogs.
        // commit, not apply, so the values are written before the activity reads them.
        sp().edit().putInt(MainActivity.FERST_ZAP, 4).putInt(MainActivity.VVEDENIE, 3)
                .putInt(MainActivity.POLIT_KONF, 1).putInt(MainActivity.SPEC_VOZM, 1).commit();
    }

    static ActivityController<MainActivity> zapusk(String action) {
        Intent i = new Intent(app(), MainActivity.class);
        // A null action starts the app as the home screen's launcher does.
        if (action == null) i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        else i.setAction(action);
        return zapusk(i);
    }

    static ActivityController<MainActivity> zapusk(Intent i) {
        // setup runs create, start and resume and shows the window. The 1000 ms of looper time
        // then runs what those steps posted.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        zhdat(1000);
        return c;
    }

    /** Runs the main looper for ms of its clock, so posted work and animations end. */
    static void zhdat(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Waits for work on other threads: runs the main looper until usl holds (10 s at most). */
    static void zhdat(Callable<Boolean> usl) throws Exception {
        // At most 200 rounds: the looper clock moves 200 × 100 ms = 20 s, and real time about 200
        // × 50 ms = 10 s plus the checks.
        for (int i = 0; i < 200; i++) {
            zhdat(100);
            if (usl.call()) return;
            // Idling the looper does not run other threads; this real sleep gives them time.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Draws the window once, as a device does after the layout (GrafikView makes its bitmap then). */
    static void narisovat(android.app.Activity a) {
        View d = a.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, which a window has before its first
        // layout, so each side is at least 1.
        d.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, d.getWidth()),
                Math.max(1, d.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        zhdat(100);
    }

    /** Chooses a bottom tab as a tap on it does, and draws the new screen. */
    static void tab(MainActivity a, int id) {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(id);
        zhdat(1000);
        narisovat(a);
    }

    /** Starts listening on the start tab, as its microphone button does, and says the phrase. */
    static void skazat(MainActivity a, String fraza) {
        // Needs RECORD_AUDIO granted. Without it no recognizer is made, and sr below is null.
        a.findViewById(R.id.floatingActionButton1).performClick();
        zhdat(100);
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle b = new Bundle();
        // A single result, the whole phrase, as the recognizer's first guess.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(fraza)));
        shadowOf(sr).triggerOnResults(b);
        zhdat(1000);
    }

    static Intent zapushcheno() {
        // Each call takes the intent off the list; null once none are left.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Every text shown in v's tree. */
    static List<String> teksty(View v) {
        List<String> l = new ArrayList<>();
        // isShown also checks the ancestors, so text under a hidden parent is left out.
        if (v.isShown() && v instanceof TextView) l.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(teksty(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    /** The primary texts of the tour prompts shown in v's tree. */
    static List<String> podskazki(View v) {
        List<String> l = new ArrayList<>();
        if (v instanceof uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptView)
            l.add(((uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt.PromptView) v).getPromptOptions().getPrimaryText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(podskazki(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    /** The names saved in a table of the app's database. */
    static List<String> imena(String tbl) {
        DatabaseConnector db = new DatabaseConnector(app());
        db.open();
        Cursor c = db.getAll(tbl);
        List<String> l = new ArrayList<>();
        while (c.moveToNext()) l.add(c.getString(c.getColumnIndex("name")));
        c.close();
        db.close();
        return l;
    }

    static String s(int id) {
        return app().getString(id);
    }

    /** A contacts provider: rows are {id, name, number}; a selection argument picks one contact; no photos. */
    public static class Kontakty extends ContentProvider {
        static final List<String[]> spisok = new ArrayList<>();
        /** Refuses queries without READ_CONTACTS, as a device's provider does. */
        static boolean strogo;

        @Override
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            // 0 is PERMISSION_GRANTED.
            if (strogo && getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != 0)
                throw new SecurityException("READ_CONTACTS");
            String put = uri.getPath();
            MatrixCursor c;
            // "/photo" is tested first because a photo path such as "/contacts/1/photo" also
            // starts with "/contacts".
            if (put.endsWith("/photo")) {
                return new MatrixCursor(new String[]{"data15"}); // no photo
            } else if (put.startsWith("/raw_contacts")) {
                return new MatrixCursor(new String[]{"_id", "contact_id", "account_type_and_data_set"});
            } else if (put.startsWith("/data/phones")) {
                c = new MatrixCursor(new String[]{"_id", "contact_id", "data1", "display_name"});
                // Only args[0] is matched, against the id; the selection text is ignored. Null or
                // empty args return every contact.
                for (String[] k : spisok)
                    if (args == null || args.length == 0 || k[0].equals(args[0])) c.addRow(new Object[]{k[0], k[0], k[2], k[1]});
            } else if (put.startsWith("/contacts")) {
                c = new MatrixCursor(new String[]{"_id", "display_name", "photo_id", "lookup", "has_phone_number"});
                // Every contact has photo_id 0, a phone number, and lookup "l" + id.
                for (String[] k : spisok)
                    if (args == null || args.length == 0 || k[0].equals(args[0])) c.addRow(new Object[]{k[0], k[1], 0, "l" + k[0], 1});
            } else {
                // Any other path gets an empty table.
                return new MatrixCursor(new String[]{"_id", "contact_id", "mimetype", "data1"});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
