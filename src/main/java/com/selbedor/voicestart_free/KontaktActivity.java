/*
 * Shows one saved entry with its icon, names and voice words, and lets the user edit the words.
 * For a command it also lists the command's steps and opens dialogs to add, edit or delete them.
 * The entry and its list index arrive in the intent's "bundle" extra. sohrGolos rewrites the words
 * in the database table picked by tub, and obnovit reloads the steps from the command's own table.
 */
package com.selbedor.voicestart_free;

import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Card of one entry: its voice words, and for a command (tipe 6) the steps kept in the table
 * named by activityName_or_ssilka. "tub" is the list it came from (0-5 as in Loader.deletEl); a
 * new command comes without it.
 */
public class KontaktActivity extends AppCompatActivity implements
        FragmentDialogDeistvie.onDialogDeistv, FragmentDialogFullScreen.onRezDeistv {

    /**
     * The shown entry; sohrGolos updates its words after a save so the next save unlinks the right
     * ones.
     */
    Visitka visitka;
    /**
     * List index of the entry, used with Loader.sverkaStr and Loader.TABLI; it is 4 when the extra
     * is missing.
     */
    int tub;
    EditText edGolos;
    /**
     * Steps of a command; stays empty for other entries.
     */
    ArrayList<Visitka> deistvKom = new ArrayList<>();
    StartAdapter stAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kontakt);

        Bundle b = getIntent().getBundleExtra("bundle");
        visitka = (Visitka) b.getParcelable("data");
        tub = b.getInt("tub", 4);

        // A new command arrives without its row _id; load_comands gives it by its table name.
        if (visitka.tipe == 6 & tub == 4 & "".equals(visitka.packageName_or_id)) {
            // If several commands share the table name, the last one's id is kept; if none does,
            // the id stays empty.
            for (Visitka v : Loader.load_comands(this)) {
                if (visitka.activityName_or_ssilka.equals(v.activityName_or_ssilka))
                    visitka.packageName_or_id = v.packageName_or_id;
            }
        }

        ImageView img = (ImageView) findViewById(R.id.kont_image);
        img.setImageBitmap(ConvertImage.fromBase64(visitka.ikon));
        ((TextView) findViewById(R.id.kont_name_one)).setText(visitka.name_one);
        ((TextView) findViewById(R.id.kont_name_two)).setText(visitka.name_two);

        edGolos = (EditText) findViewById(R.id.kont_golos);
        String golos = "";
        String[] golosa = {visitka.golos_one, visitka.golos_two, visitka.golos_three};
        // Null words are skipped and the rest are joined by single spaces: call, null, mom gives
        // "call mom".
        for (String g : golosa) {
            if (g != null) golos = golos.equals("") ? g : golos + " " + g;
        }
        edGolos.setText(golos);

        Button button = (Button) findViewById(R.id.kont_sohr);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sohrGolos();
            }
        });

        // Only commands get the steps list; for other entries stAdapter stays null.
        if (visitka.tipe == 6) {
            ((LinearLayout) findViewById(R.id.kont_deistv_ll)).setVisibility(View.VISIBLE);

            RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.kont_recycler_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            deistvKom = Loader.load_deistv(this, visitka.activityName_or_ssilka);
            stAdapter = new StartAdapter(this, deistvKom, listener) {
                @Override
                public void onBindViewHolder(ViewHolder m, int position) {
                    super.onBindViewHolder(m, position);
                    // a step's value shows under its name
                    if (getVisitka(position).dop != -1)
                        m.name2.setText(String.valueOf(getVisitka(position).dop));
                }
            };
            mRecyclerView.setAdapter(stAdapter);

            button = (Button) findViewById(R.id.kont_add_deistv);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a fresh action list for the full-screen dialog.
                    FragmentDialogFullScreen dialog = FragmentDialogFullScreen.newInstance(Loader.load_deistv(KontaktActivity.this, false));
                    dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogFullscreen);
                    dialog.show(getFragmentManager(), "dialogFullScreen");
                }
            });
        }
    }

    /**
     * Finds the entry's row with Loader.sverkaStr, unlinks the old words, writes the new ones
     * and links each with its place and count as add_new_str does.
     */
    public void sohrGolos() {
        String[] golos = Loader.getGolos(edGolos.getText().toString());
        // An empty first word means nothing usable was typed, so nothing is saved.
        if (golos[0].equals("")) {
            Toast.makeText(this, getResources().getString(R.string.kont_vvedite_golos), Toast.LENGTH_LONG).show();
            return;
        }

        DatabaseConnector dbCon = new DatabaseConnector(this);
        dbCon.open();
        // With no matching row the save does nothing, and the entry keeps its old words.
        Cursor cursor = Loader.sverkaStr(tub, visitka, dbCon);
        if (cursor != null && cursor.moveToFirst()) {
            String tabl = Loader.TABLI[tub];
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String[] golosa = {visitka.golos_one, visitka.golos_two, visitka.golos_three};
            // The old words, still held in visitka, are unlinked before the new ones are written,
            // so this order matters.
            dbCon.sverkaSlov(golosa, tabl, id);
            dbCon.update_golos(id, golos, tabl);
            // Counts the words from the front: golos[1] null gives 1, golos[2] null gives 2,
            // otherwise 3. For "call mom", kol is 2 and the words go in at places 1 and 2.
            int kol = golos[1] == null ? 1 : golos[2] == null ? 2 : 3;
            for (int i = 0; i < kol; i++) {
                dbCon.scerka_insert_slovo(golos[i], tabl, id, visitka.tipe, i + 1, kol);
            }
            visitka.golos_one = golos[0];
            visitka.golos_two = golos[1];
            visitka.golos_three = golos[2];
        }
        // The cursor and the connection are closed whether or not a row was found.
        if (cursor != null) cursor.close();
        dbCon.close();
    }

    /**
     * A step with a value opens the value dialog to edit or delete it, one without opens the
     * delete dialog.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's tag holds its position in deistvKom, boxed as an Integer.
            int position = (int) v.getTag();
            Visitka vis = deistvKom.get(position);
            // A dop of -1 marks a step without a value.
            if (vis.dop != -1) {
                FragmentDialogDeistvieSb.newInstance(vis, false).show(getFragmentManager(), "dialogDeistvSb");
            } else {
                FragmentDialogDeistvie.newInstance(vis).show(getFragmentManager(), "dialogDeistv");
            }
        }
    };

    @Override
    public void obnovit() {
        // The list is refilled in place and the adapter is told, so the shown steps follow the
        // table.
        deistvKom.clear();
        deistvKom.addAll(Loader.load_deistv(this, visitka.activityName_or_ssilka));
        stAdapter.notifyDataSetChanged();
    }

    /**
     * The chosen action becomes a new step of this command's table; its value dialog saves it.
     */
    @Override
    public void onDeistvRez(Visitka vis) {
        // Ties the chosen action to this command's table before the value dialog opens with true.
        vis.activityName_or_ssilka = visitka.activityName_or_ssilka;
        FragmentDialogDeistvieSb.newInstance(vis, true).show(getFragmentManager(), "dialogDeistvSb");
    }
}
