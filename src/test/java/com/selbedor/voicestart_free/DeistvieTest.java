/*
 * Robolectric tests that feed spoken phrases through skazat to a started MainActivity and check
 * the effects of the actions in Deistvie. They check stream volume, torch state, the intents
 * started for timers, pickers and sending, and the list of actions on the actions tab. Each test
 * sets up fake cameras or apps and calls indeks before the first start.
 */
package com.selbedor.voicestart_free;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.selbedor.voicestart_free.GolosTest.filtr;
import static com.selbedor.voicestart_free.GolosTest.start;
import static com.selbedor.voicestart_free.GolosTest.tekst;
import static com.selbedor.voicestart_free.Pomoshnik.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Actions by voice. */
@RunWith(RobolectricTestRunner.class)
public class DeistvieTest {

    @Before
    public void ustanovka() {
        razreshit(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
        kontakty();
    }

    /** A number gives an action its value; without the number it can't run. */
    @Test
    public void chisloDlyaDeistviya() throws Exception {
        // Adds camera "0" with a flash, so idVspishki finds it and "light on" can switch its
        // torch.
        CameraManager cm = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cm).addCamera("0", cc);
        AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        indeks();

        MainActivity a = start();
        skazat(a, "volume 50");
        // Integer division makes max * 50 / 100 equal max / 2 for any maximum, so this check holds
        // whatever the stream's range.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(s(R.string.vipoln), tekst(a));
        skazat(a, "light on");
        assertTrue(shadowOf(cm).getTorchMode("0"));

        skazat(a = start(), "timer 5");
        Intent i = zapushcheno();
        assertEquals(AlarmClock.ACTION_SET_TIMER, i.getAction());
        // Five minutes reach the intent as 300 seconds.
        assertEquals(300, i.getIntExtra(AlarmClock.EXTRA_LENGTH, 0));

        skazat(a = start(), "timer");
        assertEquals(s(R.string.error), tekst(a));
        assertNull(zapushcheno());
        // a number too long for a value is no value
        skazat(a = start(), "timer 99999999999");
        // The number exceeds the int maximum of 2147483647.
        assertEquals(s(R.string.error), tekst(a));
        assertNull(zapushcheno());
    }

    /** The picked photo goes to the named app; the camera's OK closes the app. */
    @Test
    public void foto() throws Exception {
        // Each fake app answers one intent the photo actions use, so isIntentAvailable finds a
        // handler for the send, the picker and the camera.
        prilozhenie("org.example.notes", "Notes", filtr(Intent.ACTION_SEND, "image/*"));
        prilozhenie("org.example.gallery", "Gallery", filtr(Intent.ACTION_GET_CONTENT, "image/*"));
        prilozhenie("org.example.camera", "Camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        indeks();

        MainActivity a = start();
        skazat(a, "send photo Notes");
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(15, r.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        assertEquals("image/*", r.intent.getType());
        Uri foto = Uri.parse("content://media/external/images/1");
        zapushcheno(); // the picker, also in the list of started intents
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(foto));
        // The send intent carries the target package and the picked URI as its stream, as
        // Deistvie.message builds it.
        Intent i = zapushcheno();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("org.example.notes", i.getPackage());
        assertEquals(foto, i.getParcelableExtra(Intent.EXTRA_STREAM));

        skazat(a = start(), "take photo");
        r = shadowOf(a).getNextStartedActivityForResult();
        // 21 is the camera's request code; the activity stays open until its result comes back.
        assertEquals(21, r.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        assertFalse(a.isFinishing());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
    }

    /** The actions tab lists the actions with their icons, less those Loader hides on this API level. */
    @Test
    public void spisokDeistvij() {
        indeks();
        for (String k : FragmentMainTag.VVEDENIE) sp().edit().putInt(k, 1).commit();
        sp().edit().putInt(ContentFragment.VVEDENIE_SCROLL, 1).putInt(ContentFragment.VVEDENIE_ADD, 1).commit();
        MainActivity a = start();
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_metka);
        zhdat(1000);
        a.findViewById(R.id.card_deistv).performClick();
        zhdat(1000);
        RecyclerView rv = a.findViewById(R.id.recycler_view_recycler_view);
        // API 35: Bluetooth (15, 16) and Wi-Fi (17, 18) are hidden
        List<String> ozhid = new ArrayList<>(Arrays.asList(a.getResources().getStringArray(R.array.deistv_name)).subList(0, 15));
        assertEquals(ozhid.size(), rv.getAdapter().getItemCount());
        List<String> pokazano = new ArrayList<>();
        for (int k = 0; k < ozhid.size(); k++) {
            // Scrolling first makes the row bound, since findViewHolderForAdapterPosition gives
            // null for a row that is not laid out.
            rv.scrollToPosition(k);
            zhdat(100);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(k);
            pokazano.add(((TextView) h.itemView.findViewById(R.id.naimenov)).getText().toString());
            assertNotNull(((ImageView) h.itemView.findViewById(R.id.image)).getDrawable());
        }
        // Both lists are sorted, so the check ignores row order and only compares which names
        // show.
        Collections.sort(pokazano);
        Collections.sort(ozhid);
        assertEquals(ozhid, pokazano);
    }
}
