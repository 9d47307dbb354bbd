/*
 * Drives MainActivity and KontaktActivity under Robolectric the way a user would. setUp adds one
 * app, calls kontakty with no names, grants the audio permission, builds the index and marks every
 * guided-tour step as seen before the activity starts, so no prompt covers the lists. Tests reach
 * the commands or apps list through spisok. They then rebuild KontaktActivity from the intent the
 * main activity fired, because Robolectric records a started intent rather than opening it. Steps
 * are added and edited through dialog fragments found by tag. Each result is checked in the card's
 * step list, and then by speaking on the start tab, which startTab must draw first.
 */
package com.selbedor.voicestart_free;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.selbedor.voicestart_free.Pomoshnik.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A new command and its steps, and an entry's voice words on its card. */
@RunWith(RobolectricTestRunner.class)
public class KontaktTest {

    ActivityController<MainActivity> mc;

    @Before
    public void setUp() {
        prilozhenie("org.example.surfer", "Surfer");
        kontakty();
        razreshit(Manifest.permission.RECORD_AUDIO);
        // The index is built after the app and contacts are added, so the app is in it.
        indeks();
        // no guided tour over the lists
        SharedPreferences.Editor e = sp().edit().putInt(ContentFragment.VVEDENIE_ADD, 1)
                .putInt(ContentFragment.VVEDENIE_SCROLL, 1);
        // Every tour key is written and committed before zapusk, so the activity reads them on its
        // first start.
        for (String k : FragmentMainTag.VVEDENIE) e.putInt(k, 1);
        e.commit();
        // The controller is kept because later steps call pause().resume() on it to make the lists
        // reload from the database.
        mc = zapusk((String) null);
    }

    /** Tags tab, then the category's card. */
    void spisok(int card) {
        mc.get().findViewById(R.id.navigation_metka).performClick();
        // Switching tabs runs an animated transition; the wait lets the tags fragment attach
        // before its card is looked up.
        zhdat(1000);
        mc.get().findViewById(card).performClick();
        zhdat(1000);
    }

    /** Back on the start tab, drawn once as a device draws it (GrafikView makes its bitmap then). */
    void startTab() {
        mc.get().findViewById(R.id.navigation_start).performClick();
        zhdat(1000);
        narisovat(mc.get());
    }

    /** The card KontaktActivity, built from the intent the app fired. */
    KontaktActivity kartochka() {
        Intent i = zapushcheno();
        // The class is checked before building, so a wrong intent fails here instead of building
        // some other screen.
        assertEquals(KontaktActivity.class.getName(), i.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views and recycler
        // exist when the test touches them.
        return Robolectric.buildActivity(KontaktActivity.class, i).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T> T dialog(KontaktActivity k, String tag) {
        // The wait lets the dialog's fragment transaction commit; without it findFragmentByTag can
        // still return null.
        zhdat(100);
        // The cast is unchecked: the caller's declared type decides it, and a wrong type only
        // fails with ClassCastException at the caller's assignment.
        return (T) k.getFragmentManager().findFragmentByTag(tag);
    }

    /** The recycler laid out, as the screen would lay it out. */
    static RecyclerView vylozhit(View root, int recycler) {
        RecyclerView rv = root.findViewById(recycler);
        // A measure spec of 0 is UNSPECIFIED with size 0; a layout of 1000 by 3000 pixels follows,
        // so the recycler binds its rows. Without a layout getChildCount is 0 and tap finds
        // nothing.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    /** Taps the row of a recycler showing the text. */
    static void tap(View root, int recycler, String text) {
        RecyclerView rv = vylozhit(root, recycler);
        // Only the laid-out children are searched, so a row below 3000 pixels cannot be found.
        for (int i = 0; i < rv.getChildCount(); i++)
            if (teksty(rv.getChildAt(i)).contains(text)) {
                View v = rv.getChildAt(i), f = v.findViewById(R.id.view_foreground);
                (f != null ? f : v).performClick();
                return;
            }
        // When no row matches, the failure message lists every text the recycler shows.
        fail(text + " not in " + teksty(rv));
    }

    static List<String> shagi(KontaktActivity k) {
        // The texts include both the step names and their values, so the assertions can look for
        // "30" or "50".
        return teksty(vylozhit(k.getWindow().getDecorView(), R.id.kont_recycler_view));
    }

    /** Add step: pick the action from the full list, set the value, save. */
    static void dobavit(KontaktActivity k, String deistvie, int znachenie) {
        k.findViewById(R.id.kont_add_deistv).performClick();
        FragmentDialogFullScreen fs = dialog(k, "dialogFullScreen");
        // Tapping the action's row in the full-screen list opens the value dialog with tag
        // "dialogDeistvSb". The value dialog opens for each action picked here, including
        // "Flashlight on", which takes 0.
        tap(fs.getView(), R.id.dialog_add_deistv_recycler_view, deistvie);
        FragmentDialogDeistvieSb sb = dialog(k, "dialogDeistvSb");
        ((SeekBar) sb.getView().findViewById(R.id.seekBar)).setProgress(znachenie);
        // In this add dialog the confirm button has the id btn_dialog_del.
        sb.getView().findViewById(R.id.btn_dialog_del).performClick();
        zhdat(100);
    }

    /** Commands tab, FAB, name it: the new command's card with "volume" 30 and "light on". */
    KontaktActivity komanda() {
        spisok(R.id.card_comands);
        mc.get().findViewById(R.id.recycler_view_floatingActionButton2).performClick();
        zhdat(100);
        // The recycler's FAB opens a naming dialog with tag "dialogAdd"; saving it makes the app
        // fire the card intent that kartochka reads.
        DialogFragment add = (DialogFragment) mc.get().getFragmentManager().findFragmentByTag("dialogAdd");
        ((EditText) add.getView().findViewById(R.id.editText_add)).setText("morning");
        add.getView().findViewById(R.id.btn_dialog_sohr).performClick();
        KontaktActivity k = kartochka();
        assertEquals("morning", ((TextView) k.findViewById(R.id.kont_name_one)).getText().toString());
        dobavit(k, "Volume", 30);
        dobavit(k, "Flashlight on", 0);
        return k;
    }

    @Test
    public void novayaKomandaISkazat() {
        CameraManager cm = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A camera with a flash, under id "0", gives "Flashlight on" a torch to switch.
        // getTorchMode below reads the same id.
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cm).addCamera("0", cc);
        AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);

        KontaktActivity k = komanda();
        List<String> s = shagi(k);
        assertTrue(s.toString(), s.contains("Volume") && s.contains("30") && s.contains("Flashlight on"));
        // back from the card: the commands list shows it
        mc.pause().resume();
        zhdat(1000);
        assertTrue(teksty(mc.get().findViewById(R.id.recycler_view_recycler_view)).contains("morning"));

        startTab();
        skazat(mc.get(), "morning");
        // Volume is a percentage of the maximum with integer division; a maximum of 15, for
        // example, gives 15 * 30 / 100 = 4.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 30 / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(cm).getTorchMode("0"));
    }

    @Test
    public void shagMenyatIUdalyat() {
        KontaktActivity k = komanda();
        // a step with a value opens the value dialog; save shows only while the value differs
        tap(k.getWindow().getDecorView(), R.id.kont_recycler_view, "Volume");
        FragmentDialogDeistvieSb sb = dialog(k, "dialogDeistvSb");
        SeekBar bar = sb.getView().findViewById(R.id.seekBar);
        View sohr = sb.getView().findViewById(R.id.btn_dialog_sohr);
        bar.setProgress(30);
        // setProgress alone does not fire the listener's stop callback, so the test calls it by
        // hand. At 30, the stored value, save stays hidden.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(View.INVISIBLE, sohr.getVisibility());
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(View.VISIBLE, sohr.getVisibility());
        sohr.performClick();
        zhdat(100);
        List<String> s = shagi(k);
        // Saving at 50 replaces the step's value, so the list no longer shows 30.
        assertTrue(s.toString(), s.contains("50") && !s.contains("30"));

        // a step without a value opens the delete dialog
        tap(k.getWindow().getDecorView(), R.id.kont_recycler_view, "Flashlight on");
        FragmentDialogDeistvie d = dialog(k, "dialogDeistv");
        d.getView().findViewById(R.id.btn_dialog_del).performClick();
        zhdat(100);
        s = shagi(k);
        assertTrue(s.toString(), s.contains("Volume") && !s.contains("Flashlight on"));

        // the new command came without its row id; its words still save
        ((EditText) k.findViewById(R.id.kont_golos)).setText("sunrise");
        k.findViewById(R.id.kont_sohr).performClick();
        // The command is the only one in the database, so index 0 is the one just edited.
        assertEquals("sunrise", Loader.load_comands(app()).get(0).golos_one);
    }

    @Test
    public void golosPrilozheniya() {
        spisok(R.id.card_pril);
        tap(mc.get().findViewById(R.id.content_tag_rl), R.id.recycler_view_recycler_view, "Surfer");
        KontaktActivity k = kartochka();
        EditText ed = k.findViewById(R.id.kont_golos);
        // Before any edit the voice word is the app label in lower case.
        assertEquals("surfer", ed.getText().toString());

        // an empty field, or one with no letters, is refused with a message
        for (String pusto : new String[]{"", "12"}) {
            // The toast record is reset on each pass, so the toast from the first value cannot
            // satisfy the check for the second.
            ShadowToast.reset();
            ed.setText(pusto);
            k.findViewById(R.id.kont_sohr).performClick();
            assertEquals(s(R.string.kont_vvedite_golos), ShadowToast.getTextOfLatestToast());
        }

        ed.setText("my browser");
        k.findViewById(R.id.kont_sohr).performClick();
        // Pause and resume reload the data, so voice search uses the new word.
        mc.pause().resume();
        zhdat(1000);
        startTab();
        skazat(mc.get(), "my browser");
        Intent i = zapushcheno();
        assertNotNull(i);
        assertEquals("org.example.surfer", i.getComponent().getPackageName());
        skazat(mc.get(), "surfer");
        // The label's old word no longer matches, so nothing is started.
        assertNull(zapushcheno());
    }
}
