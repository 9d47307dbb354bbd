package com.selbedor.voicestart_free;

import android.Manifest;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.selbedor.voicestart_free.Pomoshnik.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the first start, and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void pervyiZapuskPokazivaetPrivetstvieIndeksIZaprosKontaktov() throws Exception {
        prilozhenie("org.example.notes", "Notes");
        MainActivity a = zapusk((String) null).get();
        ViewFlipper vf = a.findViewById(R.id.act_m_vflip);
        assertEquals(View.VISIBLE, a.findViewById(R.id.act_m_priv).getVisibility());
        assertEquals(3, vf.getChildCount());
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // the index runs behind the pages; when it ends the first start is done
        zhdat(() -> sp().getInt(MainActivity.FERST_ZAP, 0) == 4);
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
