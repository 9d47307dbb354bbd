/*
 * Exercises the Settings tab of MainActivity under Robolectric. start grants the audio permission,
 * sets up contacts and the index, and then launches the activity. Each test opens a tab, taps
 * preferences by key, and checks the stored values together with what follows: what voice search
 * finds, which notification and alarm are posted, which intents fire, and what a later start
 * shows. Ads and the purchase run against a BillingClient whose owned product comes from
 * setOwnedForTest. sbros clears that product after each test, so an owned purchase does not carry
 * over into the next one.
 */
package com.selbedor.voicestart_free;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import static com.selbedor.voicestart_free.Pomoshnik.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Settings tab, the recommendations screen, ads and the no-ads purchase. */
@RunWith(RobolectricTestRunner.class)
public class NastroikiTest {

    @After
    public void sbros() {
        // The owned product is static test state, so it must be cleared or later tests would start
        // with no ads.
        BillingClient.setOwnedForTest(null);
    }

    private static Preference pref(MainActivity a, String key) {
        // Preferences are looked up on the settings fragment that MainActivity keeps in
        // nastroikiFragment, which exists once the settings tab has been shown.
        return a.nastroikiFragment.findPreference(key);
    }

    /** Taps a settings entry as its row does. */
    private static void nazhat(MainActivity a, String key) {
        // performClick runs the preference's own handling, such as toggling a switch and its
        // listener, as a tap on its row would.
        pref(a, key).performClick();
        zhdat(500);
    }

    private static MainActivity start() {
        // The permission, contacts and index are set up before zapusk, so the activity finds them
        // on its first start.
        razreshit(Manifest.permission.RECORD_AUDIO);
        kontakty();
        indeks();
        return zapusk((String) null).get();
    }

    @Test
    public void kategoriiPoiskaIIzbrannoe() {
        prilozhenie("org.example.notes", "Notes");
        prilozhenie("org.example.calc", "Calc");
        MainActivity a = start();
        tab(a, R.id.navigation_nastr);
        // One tap stores 1 under "nastr_box_app"; after that, a spoken app name finds nothing and
        // the no-match text shows.
        nazhat(a, "nastr_box_app");
        assertEquals(1, sp().getInt("nastr_box_app", 0));
        tab(a, R.id.navigation_start);
        skazat(a, "notes");
        assertNull(zapushcheno());
        assertTrue(teksty(a.getWindow().getDecorView()).contains(s(R.string.error_net_sovpaden)));

        // favourites only: a favourite app launches, another one is not searched
        for (Visitka v : Loader.load_prilogen(app(), false))
            if (v.name_one.equals("Notes")) Loader.addIzbrDb(v, app());
        tab(a, R.id.navigation_nastr);
        // The second tap on "nastr_box_app" turns app search back on. Then "nastr_box_izbr" stores
        // 0, which limits search to favourites and disables the app category entry.
        nazhat(a, "nastr_box_app");
        nazhat(a, "nastr_box_izbr");
        assertEquals(0, sp().getInt("nastr_box_izbr", 1));
        assertFalse(pref(a, "nastr_box_app").isEnabled());
        tab(a, R.id.navigation_start);
        skazat(a, "calc");
        // "Calc" is not a favourite, so it is not searched even though it is installed.
        assertNull(zapushcheno());
        skazat(a, "notes");
        assertEquals("org.example.notes", zapushcheno().getComponent().getPackageName());
    }

    @Test
    public void bistriyStartSlushaetPriKazhdomZapuske() {
        MainActivity a = start();
        tab(a, R.id.navigation_nastr);
        nazhat(a, "bistriy_start");
        assertTrue(sp().getBoolean("bistriy_start", false));
        // A second activity, drawn as a device draws it, must start listening without a tap once
        // "bistriy_start" is true.
        MainActivity b = zapusk((String) null).get();
        narisovat(b);
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(sr);
        assertNotNull(shadowOf(sr).getLastRecognizerIntent());
    }

    @Test
    public void panelUvedomleniya() {
        MainActivity a = start();
        tab(a, R.id.navigation_nastr);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager am = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // The tap posts an ongoing notification whose id and channel id are the same number. Its
        // content intent opens the app with the notification action.
        nazhat(a, "nastr_box_panel");
        Notification n = shadowOf(nm).getNotification(1502);
        assertEquals("1502", n.getChannelId());
        assertNotEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("com.selbedor.voicestart_free.action.NOTIF_START_ACTIVITY",
                shadowOf(n.contentIntent).getSavedIntent().getAction());
        ShadowAlarmManager.ScheduledAlarm al = am.peekNextScheduledAlarm();
        assertEquals(MyBroadReceiv.class.getName(), shadowOf(al.operation).getSavedIntent().getComponent().getClassName());
        // the alarm keeps it alive: the receiver posts again and sets the next alarm
        nm.cancelAll();
        am.fireAlarm(al);
        zhdat(100);
        assertNotNull(shadowOf(nm).getNotification(1502));
        assertEquals(1, am.getScheduledAlarms().size());
        // off cancels both
        nazhat(a, "nastr_box_panel");
        assertNull(shadowOf(nm).getNotification(1502));
        assertTrue(am.getScheduledAlarms().isEmpty());
        assertEquals(1, sp().getInt("nastr_box_panel", 0));
    }

    @Test
    public void rekomendacii() {
        MainActivity a = start();
        tab(a, R.id.navigation_nastr);
        nazhat(a, "rekomend");
        // The recommendations screen arrives by a tab transition, so the test waits before it
        // checks the card.
        zhdat(1000);
        assertEquals(View.VISIBLE, karta(a).getVisibility());
        a.findViewById(R.id.btn_recom_nastr).performClick();
        assertEquals("android.search.action.SEARCH_SETTINGS", zapushcheno().getAction());
        a.findViewById(R.id.btn_recom_obn).performClick();
        assertEquals("market://details?id=com.google.android.googlequicksearchbox", zapushcheno().getDataString());
        a.findViewById(R.id.btn_recom_video).performClick();
        assertTrue(zapushcheno().getDataString().startsWith("https://www.youtube.com/"));
        // a device with no app for it shows the error text
        shadowOf(app()).checkActivities(true);
        a.findViewById(R.id.btn_recom_nastr).performClick();
        assertEquals(s(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ssylkiISoglasieNaReklamu() {
        // The locale qualifier has to be set before the activity starts, because the consent
        // dialog is decided at first start.
        RuntimeEnvironment.setQualifiers("en-rGB");
        MainActivity a = start();
        // in a GDPR country the first start asks before any ad
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(s(R.string.gdpr_dialog_title), shadowOf(d).getTitle().toString());
        // The ads status stays at 0 while the dialog is open and becomes 2 after the positive
        // button.
        assertEquals(0, sp().getInt(MainActivity.NASTR_STATUS_ADS, -1));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        zhdat(500);
        assertEquals(2, sp().getInt(MainActivity.NASTR_STATUS_ADS, -1));
        tab(a, R.id.navigation_nastr);
        nazhat(a, "video");
        assertTrue(zapushcheno().getDataString().startsWith("https://www.youtube.com/"));
        nazhat(a, "polit");
        assertEquals(Intent.ACTION_VIEW, zapushcheno().getAction());
        // The "requesting" entry shows in this locale, and a tap on it builds a new consent dialog
        // rather than showing the first one again.
        assertTrue(pref(a, "requesting").isVisible());
        nazhat(a, "requesting");
        assertNotSame(d, ShadowAlertDialog.getLatestDialog());
        assertEquals(s(R.string.gdpr_dialog_title),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
    }

    private static View karta(MainActivity a) {
        return a.findViewById(R.id.card_reklama);
    }

    @Test
    public void reklamaIPokupka() {
        sp().edit().putInt(FragmentMainTag.VVEDENIE[5], 1).commit();
        MainActivity a = start();
        // no ad network: the banner loads nothing and stays empty, the app goes on
        assertEquals(View.VISIBLE, karta(a).getVisibility());
        // No ad network answers under the test, so the banner view gets no children and the
        // activity carries on.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.adView)).getChildCount());
        tab(a, R.id.navigation_metka);
        assertEquals(View.VISIBLE, karta(a).getVisibility());
        tab(a, R.id.navigation_nastr);
        nazhat(a, "rekl");
        zhdat(500);
        // A tap on "rekl" with no owned purchase leaves NASTR_NO_REKLAMA false and the title
        // unchanged.
        assertFalse(sp().getBoolean(MainActivity.NASTR_NO_REKLAMA, true));
        assertEquals(s(R.string.pref_rekl), pref(a, "rekl").getTitle().toString());
        tab(a, R.id.navigation_start);
        assertEquals(View.VISIBLE, karta(a).getVisibility());

        // an owned purchase is found by the next start; from then on no banner shows
        BillingClient.setOwnedForTest("no_reklama");
        // Ownership is only read by a fresh activity; that start stores NASTR_NO_REKLAMA as true.
        a = zapusk((String) null).get();
        assertTrue(sp().getBoolean(MainActivity.NASTR_NO_REKLAMA, false));
        tab(a, R.id.navigation_metka);
        assertEquals(View.GONE, karta(a).getVisibility());
        tab(a, R.id.navigation_nastr);
        assertEquals(s(R.string.rekl_otkl), pref(a, "rekl").getTitle().toString());
        nazhat(a, "rekomend");
        zhdat(1000);
        // The ad card stays hidden on the tags, recommendations and start screens.
        assertEquals(View.GONE, karta(a).getVisibility());
        tab(a, R.id.navigation_start);
        assertEquals(View.GONE, karta(a).getVisibility());
    }
}
