package com.selbedor.voicestart_free;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.Collections;

import static com.selbedor.voicestart_free.Pomoshnik.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What a spoken phrase runs from the start tab. */
@RunWith(RobolectricTestRunner.class)
public class GolosTest {

    /**
     * Read by the volume and ringer assertions after a command runs.
     */
    AudioManager am;

    @Before
    public void ustanovka() {
        am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Both permissions are granted up front; kontaktBezRazresheniya takes contacts away again.
        razreshit(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
        // The numbers +100 and +200 come back below in the tel: and smsto: URIs.
        kontakty("Anna", "+100", "Boris", "+200");
    }

    /** The start tab, drawn once as a device draws it before a tap (GrafikView makes its bitmap in onDraw). */
    static MainActivity start() {
        // The cast picks the String overload of zapusk; a bare null would be ambiguous next to the
        // Intent overload.
        MainActivity a = zapusk((String) null).get();
        // Drawn before any speech, so the GrafikView bitmap exists as it would on a device.
        narisovat(a);
        return a;
    }

    static String tekst(MainActivity a) {
        return ((TextView) a.findViewById(R.id.tv_card_voice_start)).getText().toString();
    }

    static IntentFilter filtr(String action, String tip) throws Exception {
        IntentFilter f = new IntentFilter(action);
        f.addDataType(tip);
        return f;
    }

    /** A user command made as FragmentDialogAddCom makes it, with steps {flag, value} as KontaktActivity adds them. */
    static void komanda(String imya, int... shagi) {
        DatabaseConnector db = new DatabaseConnector(app());
        db.open();
        // The step table is named after the number of rows already in "comands": the first command
        // gets comands_0 and the next comands_1. So two commands with one name still get separate
        // tables.
        String tab = "comands_" + imena("comands").size();
        Visitka k = new Visitka(imya, null, "", null, null, null, "", tab, -1, 6);
        // Must be set before add_new_str stores the row.
        k.golos_one = Loader.getGolos(imya)[0];
        db.add_new_str(k, "comands");
        db.createTableComand(tab);
        // Steps are read in pairs, so an odd count throws at shagi[i + 1]. For example, (9, 40,
        // 11, -1) gives flag 9 with value 40 and flag 11 with value -1.
        for (int i = 0; i < shagi.length; i += 2) {
            Visitka s = new Visitka(null, null, null, null, null, null, null, tab, shagi[i], 3);
            s.dop = shagi[i + 1];
            db.add_new_str_comand_deistv(s);
        }
        db.close();
    }

    /** A spoken name starts its app, contact card, settings screen, action or command. */
    @Test
    public void imyaZapuskaet() {
        prilozhenie("org.example.notes", "Notes");
        prilozhenie("com.android.settings", "Settings");
        // The activity gets a label and an ACTION_DISPLAY_SETTINGS filter, so the spoken "display"
        // can resolve to it. The lower-case phrase still matches "Display".
        ComponentName ek = new ComponentName("com.android.settings", "com.android.settings.Display");
        ActivityInfo ai = shadowOf(app().getPackageManager()).addActivityIfNotPresent(ek);
        ai.nonLocalizedLabel = "Display";
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(ek, new IntentFilter(Settings.ACTION_DISPLAY_SETTINGS));
        indeks();
        komanda("Morning", 9, 40, 11, -1); // volume 40, sound on

        MainActivity a = start();
        skazat(a, "Notes");
        assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), zapushcheno().getComponent());
        // Launching an app closes this activity, so every later phrase needs a fresh start().
        assertTrue(a.isFinishing());

        skazat(a = start(), "Anna");
        Intent i = zapushcheno();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "l1"), i.getData());

        skazat(a = start(), "display");
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, zapushcheno().getAction());

        skazat(a = start(), "sound off");
        // "sound off" leaves the ringer on vibrate, not silent.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
        assertEquals(s(R.string.vipoln), tekst(a));

        // both steps of the command
        skazat(a = start(), "Morning");
        // Integer division truncates: with a maximum of 15, 15 * 40 / 100 = 6.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
        assertEquals(s(R.string.vipoln_comm), tekst(a));
        // A command only acts in place and starts no activity.
        assertNull(zapushcheno());
    }

    /** "Call" + a contact dials its number; a contact + words, or + a contact, sends SMS. */
    @Test
    public void sostavnayaFraza() {
        indeks();
        MainActivity a = start();
        skazat(a, "call Anna");
        Intent i = zapushcheno();
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        assertEquals(Uri.parse("tel:+100"), i.getData());

        skazat(a = start(), "Boris hello there");
        i = zapushcheno();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals(Uri.parse("smsto:+200"), i.getData());
        // Every word after the contact name goes into the body, spaces kept.
        assertEquals("hello there", i.getStringExtra("sms_body"));

        // contact + contact: the second one's number goes to the first by SMS
        skazat(a = start(), "Anna Boris");
        i = zapushcheno();
        // The first contact is the recipient, and the second contact's number is the body.
        assertEquals(Uri.parse("smsto:+100"), i.getData());
        assertEquals("+200", i.getStringExtra("sms_body"));
    }

    /** An app followed by words sends them to that app, also when the next word names another app. */
    @Test
    public void prilozhenieISlova() throws Exception {
        // Each app gets an ACTION_SEND text/plain filter, so either one could take the words.
        prilozhenie("org.example.notes", "Notes", filtr(Intent.ACTION_SEND, "text/plain"));
        prilozhenie("org.example.chat", "Chat", filtr(Intent.ACTION_SEND, "text/plain"));
        indeks();
        MainActivity a = start();
        skazat(a, "Notes hello");
        Intent i = zapushcheno();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("org.example.notes", i.getPackage());
        assertEquals("hello", i.getStringExtra(Intent.EXTRA_TEXT));

        // "chat" would name the Chat app, but the first app named wins and the rest goes as text.
        skazat(a = start(), "Notes chat hello");
        i = zapushcheno();
        assertEquals("org.example.notes", i.getPackage());
        assertEquals("chat hello", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    static RecyclerView spisok(MainActivity a) {
        return a.findViewById(R.id.recycler_view_result);
    }

    static void nazhat(RecyclerView rv, int k) {
        // An unbound position gives a null holder and a NullPointerException, so the row must
        // already be laid out.
        rv.findViewHolderForAdapterPosition(k).itemView.performClick();
        zhdat(500);
    }

    /** Several matches are listed; a tapped row runs itself. */
    @Test
    public void spisokSovpadenij() {
        indeks();
        // Same name, different volumes: 20 and 80.
        komanda("Evening", 9, 20);
        komanda("Evening", 9, 80);
        // the SMS action given the voice word "message", as KontaktActivity saves voice words
        DatabaseConnector db = new DatabaseConnector(app());
        db.open();
        Cursor c = db.sverka_flag(2, "deistv");
        c.moveToFirst();
        db.scerka_insert_slovo("message", "deistv", c.getInt(c.getColumnIndex("_id")), 3, 1, 1);
        c.close();
        db.close();

        MainActivity a = start();
        skazat(a, "Evening");
        RecyclerView rv = spisok(a);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(2, Collections.frequency(teksty(rv), "Evening"));
        // each command row runs its own steps
        nazhat(rv, 0);
        int v0 = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        nazhat(rv, 1);
        int v1 = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The two rows have no fixed order, so min and max are compared rather than the rows by
        // position.
        assertEquals(max * 20 / 100, Math.min(v0, v1));
        assertEquals(max * 80 / 100, Math.max(v0, v1));

        // the action row takes the contact in the last row and the words after it
        skazat(a = start(), "message Anna hello there");
        rv = spisok(a);
        // Two rows: the action and the contact.
        assertEquals(2, rv.getAdapter().getItemCount());
        nazhat(rv, 0);
        Intent i = zapushcheno();
        assertEquals(Uri.parse("smsto:+100"), i.getData());
        assertEquals("hello there", i.getStringExtra("sms_body"));
    }

    /** No match shows the error text; a client, network or server error offers the recommendations. */
    @Test
    public void oshibki() {
        indeks();
        MainActivity a = start();
        skazat(a, "xyzzy");
        assertEquals(s(R.string.error_net_sovpaden), tekst(a));
        assertNull(zapushcheno());

        // ERROR_NO_MATCH shows only the text; the other three errors also show a dialog.
        for (int err : new int[]{SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_CLIENT,
                SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_SERVER}) {
            // Reset so the check below sees only this round's dialog.
            ShadowAlertDialog.reset();
            // Taken before the click. In the first round it is the recognizer that heard "xyzzy".
            SpeechRecognizer pred = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            a.findViewById(R.id.floatingActionButton1).performClick();
            // the last recognizer is released when a new one listens
            assertTrue(shadowOf(pred).isDestroyed());
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(err);
            zhdat(100);
            assertEquals(s(VoiceStartFragment.getErrorText(err)), tekst(a));
            assertEquals(err != SpeechRecognizer.ERROR_NO_MATCH, ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        zhdat(100);
        Intent i = zapushcheno();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("com.selbedor.voicestart_free.action.REKOMENDACII_START_ACTIVITY", i.getAction());
    }

    /** A contact named without the contacts permission asks for it. */
    @Test
    public void kontaktBezRazresheniya() {
        indeks();
        // Denied after setUp granted it, and before the activity starts.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        Kontakty.strogo = true;
        MainActivity a = start();
        skazat(a, "Anna");
        assertNull(zapushcheno());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A favourite app found by voice, with favourites searched, starts. */
    @Test
    public void izbrannoe() {
        prilozhenie("org.example.notes", "Notes");
        indeks();
        // Notes is the only app this test adds, so it is taken as the first one loaded.
        Loader.addIzbrDb(Loader.load_prilogen(app(), false).get(0), app());
        // These are the values the Settings taps store in NastroikiTest: apps not searched (1) and
        // favourites searched (0). So Notes can only be found as a favourite.
        sp().edit().putInt(VoiceStartFragment.NASTR_BOX_IZBR, 0).putInt(VoiceStartFragment.NASTR_BOX_APP, 1).commit();
        MainActivity a = start();
        skazat(a, "Notes");
        assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), zapushcheno().getComponent());
    }
}
