/*
 * Shows a dialog for entering a new command's text. On save it finds a free "comands_N" table
 * name, stores a new Visitka row in the "comands" table that points at that name, creates the
 * table, and passes the Visitka to the hosting activity through onDialogAdd. The host activity
 * must implement onDialogAdd, because onAttach casts it. The cancel button only closes the dialog,
 * and empty text shows a toast and keeps the dialog open.
 */
package com.selbedor.voicestart_free;

import android.app.Activity;
import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class FragmentDialogAddCom extends DialogFragment {

    private static final String TAG = "myLogs";

    EditText edText;
    /**
     * Set in onAttach and used only after a successful save, so it is never read before the
     * fragment is attached.
     */
    onDialogAdd dialadd;

    public interface onDialogAdd {

        /**
         * Called once per successful save with the Visitka that has just been written, after the
         * database connection has been closed again.
         */
        void addVis(Visitka visitka);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast fails at attach time with a ClassCastException if the host does not
            // implement the interface, instead of failing later on save.
            dialadd = (onDialogAdd) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSomeEventListener");
        }
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup containerViewGroup, Bundle bundle) {

        View v = inflater.inflate(R.layout.fragment_dialog_add, null);

        edText = (EditText) v.findViewById(R.id.editText_add);

        Button button = (Button) v.findViewById(R.id.btn_dialog_sohr);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both null and empty text fall to the toast branch, so no table is probed or
                // created for blank input.
                if (edText.getText() != null && !edText.getText().toString().equals("")) {

                    String text = edText.getText().toString();

                    DatabaseConnector databaseConnector = new DatabaseConnector(getActivity());
                    // find the first free "comands_N" table name
                    int i=0;
                    String tab = "comands_" + i;
                    Cursor cursor = null;
                    databaseConnector.open();
                    cursor = databaseConnector.getSilkiComands(tab);
                    // A name counts as taken while the cursor returned for it has at least one
                    // row. For example, if comands_0 and comands_1 return rows and comands_2
                    // returns none, the loop ends with tab set to "comands_2". Each cursor is
                    // closed before it is replaced.
                    while(cursor.getCount()>0) {
                        i++;
                        tab = "comands_" + i;
                        cursor.close();
                        cursor = databaseConnector.getSilkiComands(tab);
                    }
                    cursor.close();
                    databaseConnector.close();
                    // Only the first three entries are copied into golos_one to golos_three. Any
                    // other length, including zero, leaves those fields as the constructor set
                    // them.
                    String[] golos = Loader.getGolos(text);

                    // The chosen table name goes into the Visitka, so the stored row refers to the
                    // table created below.
                    Visitka visitka = new Visitka(text, null, "", null, null, null, "",
                            tab, -1, 6);
                    if (golos.length == 1) {
                        visitka.golos_one = golos[0];
                    } else if (golos.length == 2) {
                        visitka.golos_one = golos[0];
                        visitka.golos_two = golos[1];
                    } else if (golos.length == 3) {
                        visitka.golos_one = golos[0];
                        visitka.golos_two = golos[1];
                        visitka.golos_three = golos[2];
                    }

                    // The connector is reopened because it was closed after probing. The row is
                    // added first and the table is created after it.
                    databaseConnector.open();
                    databaseConnector.add_new_str(visitka, "comands");
                    databaseConnector.createTableComand(tab);
                    databaseConnector.close();

                    // The host gets the Visitka before the dialog closes, so it can show the new
                    // entry at once.
                    dialadd.addVis(visitka);

                    getDialog().cancel();
                } else {
                    Toast toast = Toast.makeText(getActivity(),
                            getResources().getString(R.string.vvedite_text), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        button = (Button) v.findViewById(R.id.btn_dialog_otm);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        return v;
    }
}
