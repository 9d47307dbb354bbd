package com.selbedor.voicestart_free;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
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

/** The first start, and the start after an update of an older database. */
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
        // The first request asks for the contacts permission alone.
        assertArrayEquals(kont, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        c.pause();
        Thread.sleep(2000); // the user reads the dialog; the index goes on behind it
        // the grant comes back before the resume
        razreshit(kont);
        // 0 is PackageManager.PERMISSION_GRANTED.
        a.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST_CODE_KONT, kont, new int[]{0});
        c.resume().visible();
        ViewFlipper vf = a.findViewById(R.id.act_m_vflip);
        assertEquals(View.VISIBLE, a.findViewById(R.id.act_m_priv).getVisibility());
        assertEquals(3, vf.getChildCount());
        // the index runs behind the pages, the contacts after it; then the first start is done
        zhdat(() -> sp().getInt(MainActivity.FERST_ZAP, 0) == 4 && !a.runZagr);
        // Any second load would add duplicate names, which the exact lists below reject.
        Thread.sleep(1000); // time for a second load, if one were started
        zhdat(100);
        // assertEquals on a List checks order and count, not just membership.
        assertEquals(List.of("Irina Volkova", "Pavel Orlov"), imena("kontaktov"));
        assertTrue(imena("prilogen").contains("Notes"));
        assertFalse(imena("deistv").isEmpty());
        a.findViewById(R.id.button).performClick();
        a.findViewById(R.id.button).performClick();
        zhdat(500);
        // Two clicks move the flipper from page 0 to its last page, 2.
        assertEquals(2, vf.getDisplayedChild());
        // The click on the last page closes the greeting and the layout behind it.
        a.findViewById(R.id.button).performClick();
        zhdat(500);
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.act_m_priv).getVisibility());
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.oAct_rl).getVisibility());
        assertNotNull(a.mFabPrompt);
    }

    /** The database file as an older version left it, with that version number. */
    private static SQLiteDatabase staraya(int versiya) {
        // The name must match the app's own database file, or the app opens a fresh one and no
        // upgrade runs.
        java.io.File f = app().getDatabasePath("VoiceStartBaza");
        // The databases folder does not exist yet on a fresh install.
        f.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        // This sets SQLite's user_version, which SQLiteOpenHelper compares with its own version to
        // pick onUpgrade.
        db.setVersion(versiya);
        return db;
    }

    // a version 1 database is brought up to date on the next start; the
    // words the user gave an app, a contact and a settings screen still work
    @Test
    public void obnovlenieSVersii1SohranyaetSlova() throws Exception {
        prilozhenie("org.example.notes", "Notes");
        prilozhenie("org.example.bt", "Bluetooth", new IntentFilter(Settings.ACTION_BLUETOOTH_SETTINGS));
        kontakty("Anna Petrova", "+100");
        razreshit(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        SQLiteDatabase db = staraya(1);
        db.execSQL("CREATE TABLE prilogen (_id integer primary key autoincrement, name_prilogen TEXT, golos_prilogen TEXT, adres_prilogen integer)");
        db.execSQL("CREATE TABLE kontaktov (_id integer primary key autoincrement, name_kontaktov TEXT, golos_kontaktov TEXT, adres_kontaktov integer)");
        db.execSQL("CREATE TABLE nastroek (_id integer primary key autoincrement, name_nastroek TEXT, golos_nastroek integer, adres_nastroek integer)");
        db.execSQL("CREATE TABLE widget (_id integer primary key autoincrement)");
        db.execSQL("INSERT INTO prilogen (name_prilogen, golos_prilogen) VALUES ('Notes', 'my notes')");
        db.execSQL("INSERT INTO kontaktov (name_kontaktov, golos_kontaktov) VALUES ('Anna Petrova', 'mama')");
        db.execSQL("INSERT INTO nastroek (name_nastroek, golos_nastroek) VALUES ('Bluetooth', 'blue tooth')");
        db.close();
        // An older install left this flag at 1; the wait below needs the start to bring it to 4.
        sp().edit().putInt(MainActivity.FERST_ZAP, 1).commit();

        MainActivity a = zapusk((String) null).get();
        zhdat(() -> sp().getInt(MainActivity.FERST_ZAP, 0) == 4 && !a.runZagr);
        // Set only after the upgrade, so the upgrade ran with their stored values.
        sp().edit().putInt(MainActivity.VVEDENIE, 3).putInt(MainActivity.POLIT_KONF, 1).putInt(MainActivity.SPEC_VOZM, 1).commit();
        skazat(GolosTest.start(), "my notes");
        assertEquals(new ComponentName("org.example.notes", "org.example.notes.Main"), zapushcheno().getComponent());
        skazat(GolosTest.start(), "mama");
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "l1"), zapushcheno().getData());
        skazat(GolosTest.start(), "blue tooth");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, zapushcheno().getAction());
    }

    // a version 4 database loses only the settings screen that version 5 no
    // longer has, and only its own favourite; the screen renumbered before it stays
    @Test
    public void obnovlenieSVersii4UdalyaetTolkoUbrannuyuNastroiku() {
        // This open creates the current tables, so the rows below use the newer columns;
        // staraya(4) then only lowers the version, and the next open upgrades from 4.
        imena("nastroek"); // the tables as they are
        SQLiteDatabase db = staraya(4);
        // old flags: 7 Bluetooth, 4 the app details screen that version 5 dropped
        db.execSQL("INSERT INTO nastroek (name, golos_one, flag) VALUES ('Bluetooth', 'bluetooth', 7)");
        db.execSQL("INSERT INTO nastroek (name, golos_one, flag) VALUES ('App details', 'details', 4)");
        // Both favourites carry flag 4; only the tipe 2 row may go, so the upgrade must check tipe
        // as well as flag.
        db.execSQL("INSERT INTO izbrannoe (name, golos_one, packageName_id, flag, tipe) VALUES ('Timer', 'timer', '', 4, 3)");
        db.execSQL("INSERT INTO izbrannoe (name, golos_one, packageName_id, flag, tipe) VALUES ('App details', 'details', '', 4, 2)");
        db.close();
        // This open runs the upgrade from version 4.
        assertEquals(List.of("Bluetooth"), imena("nastroek"));
        assertEquals(List.of("Timer"), imena("izbrannoe"));
    }
}
