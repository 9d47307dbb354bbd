package com.selbedor.voicestart_free;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.List;

import static com.selbedor.voicestart_free.Pomoshnik.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The lists behind the Tags tab, their rows, adding from the device, new commands. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SpiskiTest {

    // each card opens its list: rows with icon, name and voice words, or the placeholder;
    // the scroll position is kept per category
    @Test
    public void kartyOtkrivayutSpiskiIPomnyatProkrutku() {
        // A fixed 360×640 dp screen: 16 app rows overflow it, so a 400 px drag scrolls the list.
        prilozhenie("org.example.notes", "Notes Pro");
        for (int i = 0; i < 15; i++) prilozhenie("org.example.z" + i, "Zeta " + (char) ('a' + i));
        kontakty("Anna Petrova", "123");
        indeks();
        ActivityController<MainActivity> c = spisok(R.id.card_pril);
        MainActivity a = c.get();
        View r = ryad(a, "Notes Pro");
        // The voice words are the lowercased words of the name, joined by a space.
        assertEquals("notes pro", ((TextView) r.findViewById(R.id.golosovay_metka)).getText().toString());
        assertNotNull(((ImageView) r.findViewById(R.id.image)).getDrawable());
        // A negative dy drags upward, which scrolls the list down.
        protyanut(rv(a), 0, -400);
        int poz = perviy(a);
        assertTrue(poz > 0);

        a.onBackPressed();
        zhdat(500);
        tap(a.findViewById(R.id.card_kont));
        assertEquals(s(R.string.kont), a.getTitle().toString());
        assertNotNull(((ImageView) ryad(a, "Anna Petrova").findViewById(R.id.image)).getDrawable());
        // Scroll positions are kept per category, so contacts start at the top.
        assertEquals(0, perviy(a));
        a.onBackPressed();
        zhdat(500);
        tap(a.findViewById(R.id.card_pril));
        assertEquals(poz, perviy(a));

        int[] karty = {R.id.card_izbr, R.id.card_comands, R.id.card_nastr};
        int[] pusto = {R.string.pusto_izbr, R.string.pusto_komand, R.string.pusto_nastr};
        for (int i = 0; i < 3; i++) {
            a.onBackPressed();
            zhdat(500);
            tap(a.findViewById(karty[i]));
            assertTrue(teksty(a.rl_conteiner).contains(s(pusto[i])));
        }
        a.onBackPressed();
        zhdat(500);
        tap(a.findViewById(R.id.card_deistv));
        assertEquals(s(R.string.deistv), a.getTitle().toString());
        assertTrue(rv(a).getChildCount() > 0);
    }

    // the FAB offers what is on the device and not yet saved; a ticked row is saved on OK
    @Test
    public void fabDobavlyaetNovoeSUstroistva() throws Exception {
        prilozhenie("org.example.alpha", "Alpha Mail");
        prilozhenie("org.example.notes", "Notes Pro");
        kontakty();
        indeks();
        // Alpha and Notes become favourites with index_stroki 0 and 1.
        for (Visitka v : Loader.load_prilogen(app(), false))
            if (v.packageName_or_id.startsWith("org.example")) Loader.addIzbrDb(v, app());
        // Alpha leaves the device. Maps arrives after indexing, so it is on the device but not
        // saved.
        shadowOf(app().getPackageManager()).removeActivity(new android.content.ComponentName("org.example.alpha", "org.example.alpha.Main"));
        shadowOf(app().getPackageManager()).removePackage("org.example.alpha");
        prilozhenie("org.example.maps", "Maps Go");
        MainActivity a = spisok(R.id.card_pril).get();
        assertNull(ryadIliNull(a, "Maps Go"));
        tap(a.findViewById(R.id.recycler_view_floatingActionButton2));
        FragmentAddEll d = (FragmentAddEll) a.getFragmentManager().findFragmentByTag("dialogAddEll");
        // The dialog fills its adapter from another thread.
        zhdat(() -> d.adapter != null);
        // the favourite of the app that is gone leaves, and the next one moves up
        assertEquals(List.of("Notes Pro"), imena("izbrannoe"));
        DatabaseConnector db = new DatabaseConnector(app());
        db.open();
        android.database.Cursor c = db.getAll("izbrannoe");
        c.moveToFirst();
        // Once Alpha's row is gone, Notes moves from index 1 to 0, read back as text.
        assertEquals("0", c.getString(c.getColumnIndex("index_stroki")));
        c.close();
        db.close();
        RecyclerView drv = d.getDialog().findViewById(R.id.add_ell_recycler_view);
        // Only Maps Go is offered: Notes is already saved and Alpha is gone.
        assertEquals(1, drv.getChildCount());
        View r = drv.getChildAt(0);
        assertEquals("Maps Go", ((TextView) r.findViewById(R.id.naimenov)).getText().toString());
        tap(r);
        tap(d.getDialog().findViewById(R.id.add_ell_ok));
        // The save runs on another thread, so the wait is on the database. The extra second lets
        // the list redraw.
        zhdat(() -> imena("prilogen").contains("Maps Go"));
        zhdat(1000);
        assertNotNull(ryad(a, "Maps Go"));
        assertNotNull(ryad(a, "Notes Pro"));
    }

    // "add all" on an empty list saves and lists the device's items,
    // hides the spinner and leaves the tabs working
    @Test
    public void dobavitVseVPustoiSpisok() throws Exception {
        kontakty();
        indeks();
        // The filter makes this app answer ACTION_WIFI_SETTINGS, so the settings list finds it on
        // the device.
        prilozhenie("org.example.wifi", "Wifi Setup", new IntentFilter(Settings.ACTION_WIFI_SETTINGS));
        MainActivity a = spisok(R.id.card_nastr).get();
        assertTrue(teksty(a.rl_conteiner).contains(s(R.string.pusto_nastr)));
        tap(a.findViewById(R.id.recycler_view_floatingActionButton2));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button's text tells the add-all dialog apart from other dialogs.
        assertEquals(s(R.string.message_21), dlg.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        zhdat(() -> imena("nastroek").contains("Wifi Setup"));
        zhdat(1000);
        assertNotNull(ryad(a, "Wifi Setup"));
        // oAct_rl is the spinner's layout.
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.oAct_rl).getVisibility());
        tap(a.findViewById(R.id.navigation_start));
        // tub 0 is the start tab.
        assertEquals(0, a.tub);
        assertNotNull(a.findViewById(R.id.floatingActionButton1));
    }

    // contacts granted for "add all" (22) load the contacts; the microphone (18)
    // still opens listening
    @Test
    public void razresheniyaKontaktovIMikrofona() throws Exception {
        kontakty();
        indeks();
        // Indexing ran with no contacts, so this contact is new to "add all".
        kontakty("Anna Petrova", "123");
        // With a rationale offered, the app shows its own explanation first, hence the second
        // positive click.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        ActivityController<MainActivity> c = spisok(R.id.card_kont);
        MainActivity a = c.get();
        tap(a.findViewById(R.id.recycler_view_floatingActionButton2));
        // "add all", then "allow" on the app's own explanation
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        zhdat(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        zhdat(100);
        assertEquals(MainActivity.PERMISSION_CODE_KONT_ADD_ALL, shadowOf(a).getLastRequestedPermission().requestCode);
        dat(c, Manifest.permission.READ_CONTACTS, MainActivity.PERMISSION_CODE_KONT_ADD_ALL);
        zhdat(() -> imena("kontaktov").contains("Anna Petrova"));
        zhdat(1000);
        assertNotNull(ryad(a, "Anna Petrova"));

        tap(a.findViewById(R.id.navigation_start));
        a.findViewById(R.id.floatingActionButton1).performClick();
        assertEquals(MainActivity.PERMISSION_REQUEST_CODE_RECORD, shadowOf(a).getLastRequestedPermission().requestCode);
        dat(c, Manifest.permission.RECORD_AUDIO, MainActivity.PERMISSION_REQUEST_CODE_RECORD);
        // the new start screen listens once its wave view is first drawn
        narisovat(a);
        // A recognizer intent means listening began.
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
    }

    // a swipe uncovers the row's buttons: favourite, refresh, delete
    @Test
    public void svaipOtkrivaetKnopkiRyada() {
        prilozhenie("org.example.notes", "Notes Pro");
        prilozhenie("org.example.maps", "Maps Go");
        kontakty();
        indeks();
        MainActivity a = spisok(R.id.card_pril).get();
        knopka(a, "Notes Pro", R.id.izbr);
        assertEquals(List.of("Notes Pro"), imena("izbrannoe"));
        // The same package reinstalled under a new label; a refresh should pick up "Notes Plus".
        prilozhenie("org.example.notes", "Notes Plus");
        knopka(a, "Notes Pro", R.id.obnovit);
        assertNotNull(ryad(a, "Notes Plus"));
        knopka(a, "Maps Go", R.id.delet);
        assertNull(ryadIliNull(a, "Maps Go"));
        assertFalse(imena("prilogen").contains("Maps Go"));
        // an action without voice words goes to favourites too
        a.onBackPressed();
        zhdat(500);
        tap(a.findViewById(R.id.card_deistv));
        knopka(a, "SMS", R.id.izbr);
        knopka(a, "Call", R.id.izbr);
        // Favourites keep the order they were added in.
        assertEquals(List.of("Notes Plus", "SMS", "Call"), imena("izbrannoe"));
        // a refreshed action stays, and so does every other favourite
        a.onBackPressed();
        zhdat(500);
        tap(a.findViewById(R.id.card_izbr));
        knopka(a, "Call", R.id.obnovit);
        assertEquals(List.of("Notes Plus", "SMS", "Call"), imena("izbrannoe"));
    }

    // a long press and the row icons select rows; the action bar adds them to favourites
    // and deletes them
    @Test
    public void mnozhestvennyiVibor() throws Exception {
        prilozhenie("org.example.notes", "Notes Pro");
        prilozhenie("org.example.maps", "Maps Go");
        prilozhenie("org.example.mail", "Mail Box");
        kontakty();
        indeks();
        MainActivity a = spisok(R.id.card_pril).get();
        // A long press starts selection; a tap on another row's icon adds that row, so the title
        // counts 2.
        dolgo(ryad(a, "Notes Pro").findViewById(R.id.view_foreground));
        tap(ryad(a, "Maps Go").findViewById(R.id.ll_image));
        assertEquals("2", a.contentFragment.actionMode.getTitle().toString());
        tap(a.findViewById(R.id.menu_mnoj_izbr));
        zhdat(() -> a.contentFragment.actionMode == null);
        assertEquals(2, imena("izbrannoe").size());
        tap(ryad(a, "Notes Pro").findViewById(R.id.ll_image));
        tap(ryad(a, "Mail Box").findViewById(R.id.ll_image));
        // the bar is closed while the delete still runs
        a.findViewById(R.id.menu_mnoj_del).performClick();
        a.contentFragment.actionMode.finish();
        zhdat(() -> !imena("prilogen").contains("Mail Box"));
        zhdat(1000);
        assertNull(ryadIliNull(a, "Mail Box"));
        assertNotNull(ryad(a, "Maps Go"));
        // Notes Pro was selected with Mail Box, so both are deleted.
        assertFalse(imena("prilogen").contains("Notes Pro"));
    }

    // the commands FAB names a new command, opens its card and lists it
    @Test
    public void novayaKomanda() {
        kontakty();
        indeks();
        ActivityController<MainActivity> c = spisok(R.id.card_comands);
        MainActivity a = c.get();
        tap(a.findViewById(R.id.recycler_view_floatingActionButton2));
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag("dialogAdd");
        ((EditText) d.getDialog().findViewById(R.id.editText_add)).setText("Dobroe utro");
        d.getDialog().findViewById(R.id.btn_dialog_sohr).performClick();
        Intent i = zapushcheno();
        assertEquals(KontaktActivity.class.getName(), i.getComponent().getClassName());
        // The card gets the new command under "data" in the "bundle" extra.
        assertEquals("Dobroe utro", ((Visitka) i.getBundleExtra("bundle").getParcelable("data")).name_one);
        // The list reloads when the activity comes back from the card.
        c.pause().resume();
        zhdat(1000);
        assertNotNull(ryad(a, "Dobroe utro"));
    }

    // the first open of a list shows its tour: the row, then the FAB
    @Test
    public void podskazkiSpiska() throws Exception {
        prilozhenie("org.example.notes", "Notes Pro");
        kontakty();
        indeks();
        // false keeps the list tour.
        MainActivity a = spisok(R.id.card_pril, false).get();
        // The FAB's prompt is set up only after the list is shown.
        zhdat(() -> a.contentFragment.mFabPrompt != null);
        zhdat(1000);
        assertEquals(s(R.string.vvedenie5), podskazka(a.getWindow().getDecorView()));
        // a tap on the row (the prompt's focus) ends it, and the FAB's prompt follows
        tap(rv(a).getChildAt(0));
        // Ending the row prompt stores its key, so the tour does not come back.
        assertTrue(sp().contains(ContentFragment.VVEDENIE_SCROLL));
        assertEquals(s(R.string.vvedenie7), podskazka(a.getWindow().getDecorView()));
        tap(a.findViewById(R.id.recycler_view_floatingActionButton2));
        assertTrue(sp().contains(ContentFragment.VVEDENIE_ADD));
        assertNull(a.contentFragment.mFabPrompt);
        assertNull(podskazka(a.getWindow().getDecorView()));
    }

    // a row bound into a holder that showed another row shows only
    // its own images
    @Test
    public void povtornayaPrivyazkaStroki() {
        kontakty("Anna", "+100");
        razreshit(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // A 4×4 bitmap stands as an app icon, as Base64.
        String ikon = ConvertImage.toBase64(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888));
        Visitka pril = new Visitka("Notes", null, ikon, "notes", null, null, "org.example.notes", "org.example.notes.Main", -1, 0);
        // a contact with a photo link whose photo the device no longer has
        Visitka kont = new Visitka("Anna", "+100", "", "anna", null, null, "1", "content://com.android.contacts/contacts/1", -1, 1);
        Visitka kontPril = new Visitka("Anna", "Notes", ikon, "person", null, null, "1", "", -1, 4);
        android.widget.FrameLayout r = new android.widget.FrameLayout(new android.view.ContextThemeWrapper(app(), R.style.AppTheme));

        // the favourites list: an app row, then the contact
        VsAdapter vs = new VsAdapter(app(), new java.util.ArrayList<>(List.of(pril, kont)), null, null, 5);
        VsAdapter.ViewHolder vh = vs.onCreateViewHolder(r, 0);
        vs.onBindViewHolder(vh, 0);
        // The same holder is bound to the app row, then to the contact; the contact must not keep
        // the app's icon.
        vs.onBindViewHolder(vh, 1);
        assertEquals(R.drawable.ic_account_circle_black_24dp, shadowOf(vh.iv.getDrawable()).getCreatedFromResId());

        // the add dialog: a ticked row, then the contact
        AddEllAdapter ae = new AddEllAdapter(app(), new java.util.ArrayList<>(List.of(kont, kont)), null, 1);
        // usl[0] = 1 ticks the first row.
        ae.usl[0] = 1;
        AddEllAdapter.ViewHolder ah = ae.onCreateViewHolder(r, 0);
        ae.onBindViewHolder(ah, 0);
        ae.onBindViewHolder(ah, 1);
        assertEquals(R.drawable.ic_account_circle_black_24dp, shadowOf(ah.iv.getDrawable()).getCreatedFromResId());

        // the results list: a contact-and-app row with its second icon, then an app
        StartAdapter st = new StartAdapter(app(), new java.util.ArrayList<>(List.of(kontPril, pril)), null);
        StartAdapter.ViewHolder sh = st.onCreateViewHolder(r, 0);
        st.onBindViewHolder(sh, 0);
        assertNotNull(((android.graphics.drawable.BitmapDrawable) sh.iv_ist.getDrawable()).getBitmap());
        st.onBindViewHolder(sh, 1);
        // The plain app row clears the second icon left by the row before.
        assertNull(((android.graphics.drawable.BitmapDrawable) sh.iv_ist.getDrawable()).getBitmap());
    }

    private static ActivityController<MainActivity> spisok(int karta) {
        return spisok(karta, true);
    }

    /** Starts the app, taps the Tags tab and the card, as a user would; bez: no list tour. */
    private static ActivityController<MainActivity> spisok(int karta, boolean bez) {
        android.content.SharedPreferences.Editor e = sp().edit();
        // The Tags tab's tour keys are marked done, so no prompt covers the cards.
        for (String k : FragmentMainTag.VVEDENIE) e.putInt(k, 1);
        if (bez) e.putInt(ContentFragment.VVEDENIE_SCROLL, 1).putInt(ContentFragment.VVEDENIE_ADD, 1);
        e.commit();
        ActivityController<MainActivity> c = zapusk((String) null);
        // Reached by taps, as a user would, so the fragments follow their real path.
        tap(c.get().findViewById(R.id.navigation_metka));
        tap(c.get().findViewById(karta));
        return c;
    }

    /** The system's permission dialog: granted, the result delivered, the activity resumed. */
    private static void dat(ActivityController<MainActivity> c, String perm, int kod) {
        razreshit(perm);
        // 0 is PERMISSION_GRANTED.
        c.get().onRequestPermissionsResult(kod, new String[]{perm}, new int[]{0});
        // The pause and resume match the system dialog's effect on the activity.
        c.pause().resume();
        zhdat(1000);
    }

    private static RecyclerView rv(MainActivity a) {
        return a.findViewById(R.id.recycler_view_recycler_view);
    }

    private static int perviy(MainActivity a) {
        return ((LinearLayoutManager) rv(a).getLayoutManager()).findFirstVisibleItemPosition();
    }

    private static View ryadIliNull(MainActivity a, String imya) {
        RecyclerView rv = rv(a);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.naimenov);
            if (t.getText().toString().equals(imya)) return rv.getChildAt(i);
        }
        return null;
    }

    private static View ryad(MainActivity a, String imya) {
        View r = ryadIliNull(a, imya);
        // A failure names the missing row.
        assertNotNull(imya, r);
        return r;
    }

    /** Swipes the row open, checks its buttons are uncovered and taps one. */
    private static void knopka(MainActivity a, String imya, int id) {
        View r = ryad(a, imya);
        // A left swipe of 80% of the row's width.
        protyanut(r, -r.getWidth() * 0.8f, 0);
        // The foreground moved left uncovers the buttons behind it.
        assertTrue(r.findViewById(R.id.view_foreground).getTranslationX() < 0);
        tap(r.findViewById(id));
    }

    private static void tap(View v) {
        // 50 ms is a tap; dolgo's 1000 ms is well past the long-press timeout.
        kasanie(v, 50);
    }

    private static void dolgo(View v) {
        kasanie(v, 1000);
    }

    private static void kasanie(View v, long ms) {
        float[] t = centr(v);
        View k = v.getRootView();
        long t0 = SystemClock.uptimeMillis();
        // Events go to the root view at window coordinates, so they pass through every parent's
        // touch handling as a finger's would.
        k.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, t[0], t[1], 0));
        zhdat(ms);
        // The up event's time matches the ms the looper has advanced.
        k.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + ms, MotionEvent.ACTION_UP, t[0], t[1], 0));
        zhdat(1000);
    }

    /** A finger drag from v's centre by dx, dy that stops before it lifts. */
    private static void protyanut(View v, float dx, float dy) {
        float[] t = centr(v);
        View k = v.getRootView();
        long t0 = SystemClock.uptimeMillis();
        k.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, t[0], t[1], 0));
        // Ten moves 20 ms apart; with dx = -400 the finger is at -40, -80, … -400.
        for (int i = 1; i <= 10; i++) {
            zhdat(20);
            k.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 20 * i, MotionEvent.ACTION_MOVE, t[0] + dx * i / 10, t[1] + dy * i / 10, 0));
        }
        // A 300 ms hold before lifting (last move at t0 + 200, up at t0 + 500), so the lift has no
        // speed to fling with.
        zhdat(300);
        k.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 500, MotionEvent.ACTION_UP, t[0] + dx, t[1] + dy, 0));
        zhdat(1000);
    }

    /** The primary text of the tour prompt shown in v's tree, or null. */
    private static String podskazka(View v) {
        List<String> l = podskazki(v);
        return l.isEmpty() ? null : l.get(0);
    }

    private static float[] centr(View v) {
        int[] p = new int[2];
        v.getLocationInWindow(p);
        // The view's centre in window coordinates, the frame the root view's events use.
        return new float[]{p[0] + v.getWidth() / 2f, p[1] + v.getHeight() / 2f};
    }
}
