/*
 * Checks how MainActivity moves between screens under Robolectric. ekran returns the single frame
 * left in rl_container and the fragment it holds after a transition, and tapFokus taps a
 * tap-target prompt at the centre of its target view. Most tests first call indeksBezTura, which
 * marks every tour step as seen, so only the test that follows the first start meets the welcome
 * pages, hints and dialogs. Other tests launch with the recommendations, notification, widget or
 * service action and check the screen it opens. They also cover the effect of the service action,
 * recognizer creation, Back handling, and the headset key path through DetectButtonService.
 */
package com.selbedor.voicestart_free;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import static com.selbedor.voicestart_free.Pomoshnik.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Hints and dialogs after the first start, the tabs and Back, the launch actions, the tour prompts, headset start. */
@RunWith(RobolectricTestRunner.class)
public class NavigaciyaTest {

    /** The one frame left in rl_container and the fragment it holds. */
    private static Fragment ekran(MainActivity a) {
        RelativeLayout rl = a.findViewById(R.id.rl_container);
        // During a tab transition the container holds two frames, so the single child checked here
        // shows that the transition has finished.
        assertEquals(1, rl.getChildCount());
        return a.getSupportFragmentManager().findFragmentById(rl.getChildAt(0).getId());
    }

    /** A tap on the tap-target prompt's focal, over the target view. */
    private static void tapFokus(Activity a, int id) {
        zhdat(1000);
        View t = a.findViewById(id);
        // The centre comes from the target's window coordinates plus half its size, so the touch
        // lands on the prompt's focal circle drawn over it.
        int[] p = new int[2];
        t.getLocationInWindow(p);
        long vr = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(vr, vr, MotionEvent.ACTION_DOWN,
                p[0] + t.getWidth() / 2f, p[1] + t.getHeight() / 2f, 0);
        // Only ACTION_DOWN is sent; the step counters checked after tapFokus show that the prompt
        // acts on it.
        a.getWindow().getDecorView().dispatchTouchEvent(e);
        zhdat(1000);
    }

    private static void indeksBezTura() {
        kontakty();
        // READ_CONTACTS is granted before the index is built, so contacts are read into it.
        razreshit(Manifest.permission.READ_CONTACTS);
        indeks();
        // Each tour key is committed before any activity starts, so no prompt or welcome page
        // shows.
        for (String k : FragmentMainTag.VVEDENIE) sp().edit().putInt(k, 1).commit();
    }

    @Test
    public void vkladkiOtkrivayutsyaVNovoiRamke() {
        indeksBezTura();
        MainActivity a = zapusk((String) null).get();
        RelativeLayout rl = a.findViewById(R.id.rl_container);
        BottomNavigationView nav = a.findViewById(R.id.navigation);
        int[] vkladki = {R.id.navigation_metka, R.id.navigation_nastr, R.id.navigation_start};
        Class<?>[] klassy = {FragmentMainTag.class, NastroikiFragment.class, FragmentMainStart.class};
        for (int i = 0; i < 3; i++) {
            nav.setSelectedItemId(vkladki[i]);
            // the new frame lies over the old one while the reveal runs
            assertEquals(2, rl.getChildCount());
            zhdat(1000);
            assertTrue(klassy[i].isInstance(ekran(a)));
        }
        // the current tab again adds no frame
        nav.setSelectedItemId(R.id.navigation_start);
        zhdat(10);
        // Selecting the tab already shown adds no frame, so even a short wait still finds one
        // child.
        assertEquals(1, rl.getChildCount());
    }

    @Test
    public void nazadRekomendaciiSpisokVkladka() {
        indeksBezTura();
        // The recommendations action opens RekomendaciiFragment directly. Back from it goes to the
        // settings screen and sets that screen's title.
        MainActivity a = zapusk(Constans.ACTION.REKOMENDACII_START_ACTIVITY).get();
        assertTrue(ekran(a) instanceof RekomendaciiFragment);
        a.onBackPressed();
        zhdat(1000);
        assertTrue(ekran(a) instanceof NastroikiFragment);
        assertEquals(s(R.string.nastr), a.getTitle().toString());

        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_metka);
        zhdat(1000);
        a.findViewById(R.id.card_pril).performClick();
        zhdat(1000);
        assertTrue(ekran(a) instanceof ContentFragment);
        a.onBackPressed();
        zhdat(1000);
        assertTrue(ekran(a) instanceof FragmentMainTag);
        // Back from a category list returns to the tags tab without closing the app; only a second
        // Back finishes the activity.
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pervyiZapuskPodskazkiIDialogi() throws Exception {
        kontakty();
        prilozhenie("org.example.notes", "Notes");
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An activity built from a plain launcher intent, with no tour or first-start values
        // stored, gets the full first-start flow.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        // Back closes the welcome pages; the index goes on behind the spinner
        a.onBackPressed();
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.act_m_priv).getVisibility());
        // Closing the welcome pages leaves the spinner over the screen while indexing goes on.
        assertEquals(View.VISIBLE, a.findViewById(R.id.oAct_rl).getVisibility());
        // The test waits until FERST_ZAP holds 4; the spinner is hidden once that value is stored.
        zhdat(() -> sp().getInt(MainActivity.FERST_ZAP, 0) == 4);
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.oAct_rl).getVisibility());

        int[] vkladki = {R.id.navigation_start, R.id.navigation_metka, R.id.navigation_nastr};
        for (int k = 0; k < 3; k++) {
            assertNotNull(a.mFabPrompt);
            // No dialog may show while the prompts run. Each tap on a tab's focal raises VVEDENIE
            // by one, from 1 to 3.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            tapFokus(a, vkladki[k]);
            assertEquals(k + 1, sp().getInt(MainActivity.VVEDENIE, 0));
        }
        assertNull(a.mFabPrompt);
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // After the last prompt the two dialogs come one after another: dismissing the first
        // brings the second.
        assertEquals(s(R.string.privat_polic), shadowOf(d).getTitle().toString());
        d.dismiss();
        zhdat(100);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.spec_vozm), shadowOf(d).getTitle().toString());
        d.dismiss();

        // a later start opens the start tab, with no pages, hints or dialogs
        MainActivity b = zapusk((String) null).get();
        assertTrue(ekran(b) instanceof FragmentMainStart);
        assertNotEquals(View.VISIBLE, b.findViewById(R.id.act_m_priv).getVisibility());
        assertNull(b.mFabPrompt);
        // The later start shows no new dialog, so the last dialog recorded is still the one
        // dismissed above.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void uvedomlenieIVidzhetSlushayutSrazu() {
        indeksBezTura();
        razreshit(Manifest.permission.RECORD_AUDIO);
        narisovat(zapusk((String) null).get());
        // A plain start that is drawn creates no recognizer.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        SpeechRecognizer pred = null;
        for (String act : new String[]{Constans.ACTION.NOTIF_START_ACTIVITY, Constans.ACTION.VIDGET_START_ACTIVITY}) {
            MainActivity a = zapusk(act).get();
            assertTrue(ekran(a) instanceof FragmentMainStart);
            narisovat(a);
            SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            assertNotNull(sr);
            // The notification action and the widget action each make a new recognizer that
            // listens as soon as the activity is drawn.
            assertNotSame(pred, sr);
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(sr).getLastRecognizerIntent().getAction());
            pred = sr;
        }
    }

    private static MainActivity servis(int flag, int znachenie) {
        Intent i = new Intent(app(), MainActivity.class).setAction(Constans.ACTION.SERVISE_START_ACTIVITY);
        // The entry is built as a step: flag as the action, type 3. "znachenie" carries the value,
        // and -1 means none.
        i.putExtra("data", new Visitka("x", null, null, null, null, null, null, null, flag, 3));
        i.putExtra("text", "");
        i.putExtra("znachenie", znachenie);
        return zapusk(i).get();
    }

    @Test
    public void servisZapuskaetSkritieDeistviya() {
        indeksBezTura();
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(false);
        // Wi-Fi on is action 17, Bluetooth on 15: hidden from the list on this API level
        MainActivity a = servis(18, -1);
        // The service action performs the step and then leaves the start tab open instead of
        // finishing.
        assertTrue(wm.isWifiEnabled());
        assertFalse(a.isFinishing());
        assertTrue(ekran(a) instanceof FragmentMainStart);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        servis(16, -1);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // a timer with no minutes can't run: the app closes
        assertTrue(servis(15, -1).isFinishing());
    }

    @Test
    public void garnitura() {
        indeksBezTura();
        MainActivity a = zapusk((String) null).get();
        BottomNavigationView nav = a.findViewById(R.id.navigation);
        nav.setSelectedItemId(R.id.navigation_nastr);
        zhdat(1000);
        assertFalse(((SwitchPreferenceCompat) a.nastroikiFragment.findPreference("garn_start")).isChecked());
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "org.example/.Other:" + app().getPackageName() + "/" + DetectButtonService.class.getName());
        nav.setSelectedItemId(R.id.navigation_start);
        // Leaving the tab and coming back rebuilds the settings screen, which reads the system
        // setting again for the switch.
        zhdat(1000);
        nav.setSelectedItemId(R.id.navigation_nastr);
        zhdat(1000);
        assertTrue(((SwitchPreferenceCompat) a.nastroikiFragment.findPreference("garn_start")).isChecked());

        // The helper is called once here to take any intent fired so far, so the null check after
        // the key-down sees only the key handling.
        zapushcheno();
        DetectButtonService srv = Robolectric.setupService(DetectButtonService.class);
        // A volume key is not handled and returns false, so the system still gets it.
        assertFalse(srv.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(srv.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        // A headset key is consumed on down, but only the key-up starts the app.
        assertNull(zapushcheno());
        assertTrue(srv.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        Intent i = zapushcheno();
        assertEquals(Constans.ACTION.NOTIF_START_ACTIVITY, i.getAction());
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // The activity is started from a service, which requires FLAG_ACTIVITY_NEW_TASK on the
        // intent.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void turPoMetkam() throws Exception {
        kontakty();
        razreshit(Manifest.permission.READ_CONTACTS);
        indeks();
        ActivityController<MainActivity> c = zapusk((String) null);
        MainActivity a = c.get();
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_metka);
        // The tour prompt on the tags tab appears after a delay, so the test polls until it
        // exists.
        zhdat(() -> a.fragmentMainTag.mFabPrompt != null);
        // the first prompt is on the contacts card; its tap moves on to the apps card
        tapFokus(a, R.id.card_kont);
        assertEquals(1, sp().getInt(FragmentMainTag.VVEDENIE[0], 0));
        // The first tap stores only the first step and moves the prompt to the next card; the
        // second key is still unset.
        assertFalse(sp().contains(FragmentMainTag.VVEDENIE[1]));
        assertNotNull(a.fragmentMainTag.mFabPrompt);
        // while the tour runs a card tap opens no list
        a.findViewById(R.id.card_pril).performClick();
        zhdat(1000);
        // While the tour runs, a card tap opens no list and the tags fragment stays.
        assertTrue(ekran(a) instanceof FragmentMainTag);
        // leaving the app and coming back shows the step once, not twice
        c.pause().stop().restart().start().resume();
        zhdat(() -> !podskazki(a.getWindow().getDecorView()).isEmpty());
        // The real-time sleep, added to the wait on the looper, gives a second prompt time to show
        // if one were posted, before the hint count is checked.
        Thread.sleep(500);
        zhdat(2000);
        assertEquals(1, podskazki(a.getWindow().getDecorView()).size());
    }
}
