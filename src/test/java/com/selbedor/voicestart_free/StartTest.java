package com.selbedor.voicestart_free;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static com.selbedor.voicestart_free.Pomoshnik.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the first start, and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void pervyiZapuskPokazivaetPrivetstvieIndeksIZaprosKontaktov() throws Exception {
        prilozhenie("org.example.notes", "Notes");
        kontakty("Irina Volkova", "+100", "Pavel Orlov", "+200");
        // the permission dialog pauses the activity at once, while the index still runs
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(
                app(), MainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().start().postCreate(null).resume();
        MainActivity a = c.get();
        String[] kont = {Manifest.permission.READ_CONTACTS};
        assertArrayEquals(kont, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        c.pause();
        Thread.sleep(2000); // the user reads the dialog; the index goes on behind it
        // the grant comes back before the resume
        razreshit(kont);
        a.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_CODE_KONT, kont, new int[]{0});
        c.resume().visible();
        ViewFlipper vf = a.findViewById(R.id.act_m_vflip);
        assertEquals(View.VISIBLE, a.findViewById(R.id.act_m_priv).getVisibility());
        assertEquals(3, vf.getChildCount());
        // the index runs behind the pages, the contacts after it; then the first start is done
        zhdat(() -> sp().getInt(MainActivity.FERST_ZAP, 0) == 4 && !a.runZagr);
        Thread.sleep(1000); // time for a second load, if one were started
        zhdat(100);
        assertEquals(List.of("Irina Volkova", "Pavel Orlov"), imena("kontaktov"));
        assertTrue(imena("prilogen").contains("Notes"));
        assertFalse(imena("deistv").isEmpty());
        a.findViewById(R.id.button).performClick();
        a.findViewById(R.id.button).performClick();
        zhdat(500);
        assertEquals(2, vf.getDisplayedChild());
        a.findViewById(R.id.button).performClick();
        zhdat(500);
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.act_m_priv).getVisibility());
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.oAct_rl).getVisibility());
        assertNotNull(a.mFabPrompt);
    }
}
