package com.selbedor.voicestart_free;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.selbedor.voicestart_free.Pomoshnik.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on: voice words, ordering, match weights, the word index, setting flags, permissions. */
@RunWith(RobolectricTestRunner.class)
public class PravilaTest {

    /**
     * The window is drawn once because some views, the wave view among them, start their work on
     * the first draw.
     */
    private static MainActivity start() {
        kontakty();
        indeks();
        MainActivity a = zapusk((String) null).get();
        narisovat(a);
        return a;
    }

    @Test
    public void golosaIzImeni() {
        // Hyphens and punctuation split words, and words are lowercased.
        assertArrayEquals(new String[]{"google", "play", "store"}, Loader.getGolos("Google Play-Store!"));
        // Always three slots; a missing word is null.
        assertArrayEquals(new String[]{"calc", null, null}, Loader.getGolos("  Calc  "));
        // more than three words: the first two longer than two letters
        assertArrayEquals(new String[]{"tax", "manager", null}, Loader.getGolos("My Tax Manager Pro"));
        // With no word longer than two letters, the first three are taken.
        assertArrayEquals(new String[]{"a", "b", "c"}, Loader.getGolos("a b c d"));
        // Digits alone leave an empty first word, not null.
        assertArrayEquals(new String[]{"", null, null}, Loader.getGolos("123"));
    }

    private static Visitka vis(String imya, int dop) {
        Visitka v = new Visitka(imya, null, null, null, null, null, null, null, -1, 0);
        // dop is the word's position in the phrase; -1 means none.
        v.dop = dop;
        return v;
    }

    private static List<String> poryadok(Visitka... v) {
        List<Visitka> l = new ArrayList<>(Arrays.asList(v));
        Collections.sort(l);
        List<String> r = new ArrayList<>();
        for (Visitka x : l) r.add(x.name_one);
        return r;
    }

    /**
     * Letter codes: 'Z' is 90, 'a' is 97 and 'b' is 98, so "Zeta" comes before "alpha".
     */
    @Test
    public void poryadokVisitok() {
        // without a position: no name first, then by the first letter's code
        assertEquals(Arrays.asList(null, "Zeta", "alpha", "beta"),
                poryadok(vis("beta", -1), vis("Zeta", -1), vis(null, -1), vis("alpha", -1)));
        // with a position in the phrase: by position only
        assertEquals(Arrays.asList("z", "m", "a"), poryadok(vis("a", 2), vis("z", 0), vis("m", 1)));
    }

    @Test
    public void vesaSovpadeniy() {
        prilozhenie("org.example.maps", "Maps");
        prilozhenie("org.example.gmaps", "Google Maps");
        prilozhenie("org.example.gtr", "Google Translate");
        // With RECORD_AUDIO granted, the mic listens instead of asking. Each phrase leaves at most
        // one started intent.
        razreshit(Manifest.permission.RECORD_AUDIO);
        MainActivity a = start();
        // a full one-word match beats a partial two-word one
        skazat(a, "maps");
        assertEquals("org.example.maps", zapushcheno().getComponent().getPackageName());
        // two full matches: the one starting first covers the other's word
        skazat(a, "Google Maps");
        assertEquals("org.example.gmaps", zapushcheno().getComponent().getPackageName());
        // no full match: a single partial one runs
        skazat(a, "translate");
        assertEquals("org.example.gtr", zapushcheno().getComponent().getPackageName());
        // several partial ones: the results list offers them
        skazat(a, "google");
        assertNull(zapushcheno());
        List<String> t = teksty(a.getWindow().getDecorView());
        assertTrue(t.contains("Google Maps"));
        assertTrue(t.contains("Google Translate"));
    }

    /** Links of a word as "table id place/count"; null when the word is not in the index. */
    private static List<String> ssylki(String slovo) {
        DatabaseConnector db = new DatabaseConnector(app());
        db.open();
        Cursor c = db.search_slovo(slovo);
        List<String> l = null;
        if (c.moveToFirst()) {
            l = new ArrayList<>();
            Cursor s = db.search_ssilka(c.getInt(c.getColumnIndex("_id")));
            while (s.moveToNext())
                l.add(s.getString(s.getColumnIndex("tbl_ssilka")) + " " + s.getInt(s.getColumnIndex("id_zapis")) + " "
                        + s.getInt(s.getColumnIndex("ind_slova")) + "/" + s.getInt(s.getColumnIndex("count_slov")));
            s.close();
        }
        c.close();
        db.close();
        return l;
    }

    @Test
    public void indeksSlov() {
        Visitka maps = new Visitka("Google Maps", null, "", "google", "maps", null, "p.maps", "p.maps.Main", -1, 0);
        Visitka play = new Visitka("Google Play", null, "", "google", "play", null, "p.play", "p.play.Main", -1, 0);
        Loader.addEl(0, new ArrayList<>(Arrays.asList(maps, play)), app());
        // "prilogen 1 1/2" reads: row 1 of prilogen, word 1 of 2.
        assertEquals(Arrays.asList("prilogen 1 1/2", "prilogen 2 1/2"), ssylki("google"));
        assertEquals(Arrays.asList("prilogen 1 2/2"), ssylki("maps"));
        // delete: a shared word loses only this row's link, a word of its own goes
        assertTrue(Loader.deletEl(0, maps, app()));
        assertEquals(Arrays.asList("prilogen 2 1/2"), ssylki("google"));
        assertNull(ssylki("maps"));
        assertEquals(Arrays.asList("Google Play"), imena("prilogen"));
        // update: the old words are unlinked and the new ones stored in the row
        DatabaseConnector db = new DatabaseConnector(app());
        db.open();
        // sverkaSlov unlinks the row's old words before update_golos stores the new ones. The
        // asserts below show "google" and "play" losing their last links.
        db.sverkaSlov(new String[]{"google", "play", null}, "prilogen", 2);
        db.update_golos(2, new String[]{"market", null, null}, "prilogen");
        Cursor c = db.search_one("prilogen", 2);
        c.moveToFirst();
        assertEquals("market", c.getString(c.getColumnIndex("golos_one")));
        assertNull(c.getString(c.getColumnIndex("golos_two")));
        c.close();
        db.close();
        assertNull(ssylki("google"));
        assertNull(ssylki("play"));
    }

    @Test
    public void flagiNastroek() {
        MainActivity a = start();
        tab(a, R.id.navigation_nastr);
        NastroikiFragment n = a.nastroikiFragment;
        // no keys yet: every category on, favourites only off
        assertTrue(n.appBox.isChecked() && n.kontBox.isChecked() && n.comandsBox.isChecked());
        // Stored values: 0 means ticked and 1 unticked, for the category keys and the favourites
        // key alike.
        assertFalse(n.izbrBox.isChecked());
        for (String k : new String[]{"nastr_box_kont", "nastr_box_nastr", "nastr_box_deistv", "nastr_box_komand"}) {
            n.findPreference(k).performClick();
            assertEquals(k, 1, sp().getInt(k, 0));
        }
        n.izbrBox.performClick();
        assertEquals(0, sp().getInt("nastr_box_izbr", 1));
        // With favourites only on, the category boxes are disabled.
        assertFalse(n.kontBox.isEnabled());
        tab(a, R.id.navigation_start);
        VoiceStartFragment v = a.fragmentMainStart.voiceStartFragment;
        // In order: app, kont, nastr, deistv, comands, izbr.
        assertArrayEquals(new int[]{0, 1, 1, 1, 1, 0}, new int[]{v.app, v.kont, v.nastr, v.deistv, v.comands, v.izbr});
        // favourites only off again: the boxes come back with the kept values
        tab(a, R.id.navigation_nastr);
        n = a.nastroikiFragment;
        n.izbrBox.performClick();
        assertEquals(1, sp().getInt("nastr_box_izbr", 0));
        assertTrue(n.kontBox.isEnabled());
        assertFalse(n.kontBox.isChecked());
        assertTrue(n.appBox.isChecked());
    }

    @Test
    public void razresheniyeMikrofona() {
        kontakty();
        indeks();
        ActivityController<MainActivity> c = zapusk((String) null);
        MainActivity a = c.get();
        // never asked: the mic asks for it and does not listen
        a.findViewById(R.id.floatingActionButton1).performClick();
        ShadowActivity.PermissionsRequest pr = shadowOf(a).getLastRequestedPermission();
        assertEquals(MainActivity.PERMISSION_REQUEST_CODE_RECORD, pr.requestCode);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // denied: a message
        c.pause();
        // 18 is the microphone code. The pause and resume around the result match the system
        // dialog's pause of the activity.
        a.onRequestPermissionsResult(18, pr.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        c.resume();
        zhdat(500);
        assertEquals(s(R.string.message_22), ShadowToast.getTextOfLatestToast());
        // asked before, and the system offers a rationale: the app explains and asks again
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        a.findViewById(R.id.floatingActionButton1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        zhdat(100);
        // A new request object means the app asked again.
        assertNotSame(pr, shadowOf(a).getLastRequestedPermission());
        // denied for good: the dialog leads to the app's settings
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        while (zapushcheno() != null) ;
        // The loop above drains the intents started earlier, so the next one read is the settings
        // screen.
        a.findViewById(R.id.floatingActionButton1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        zhdat(100);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, zapushcheno().getAction());
        // The mic never listened, because no recognizer was made.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
