/*
 * Shows one Visitka's name and Base64 icon in a dialog with delete and cancel buttons. newInstance
 * puts the Visitka into the arguments, onCreate reads it back, and onCreateView uses it, so the
 * dialog has to be created through newInstance. Delete removes the stored record, then calls
 * obnovit on the host so it can refresh, then closes the dialog.
 */
package com.selbedor.voicestart_free;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class FragmentDialogDeistvie extends DialogFragment {

    private static final String TAG = "myLogs";

    static FragmentDialogDeistvie fragment;
    private static final String KEY_TEXT = "data";
    onDialogDeistv deistv;
    Visitka visitka;

    public interface onDialogDeistv{
        /**
         * Called after a dialog changes the database. FragmentDialogDeistvieSb uses the same
         * callback.
         */
        void obnovit();
    }

    public static FragmentDialogDeistvie newInstance(Visitka visitka) {
        Bundle args = new Bundle();
        // The Visitka travels as a Parcelable in the arguments, which the framework keeps when it
        // recreates the fragment.
        args.putParcelable(KEY_TEXT, visitka);
        fragment = new FragmentDialogDeistvie();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails at attach time if the host activity does not implement onDialogDeistv.
            deistv = (onDialogDeistv) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments returns null unless setArguments was called, so a fragment built without
        // newInstance fails here.
        visitka = (Visitka) bundle.getParcelable(KEY_TEXT);
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup containerViewGroup, Bundle bundle) {

        View v = inflater.inflate(R.layout.fragment_dialog_deistv, null);

        TextView textView = (TextView) v.findViewById(R.id.naimenov);
        textView.setText(visitka.name_one);

        ImageView img = (ImageView) v.findViewById(R.id.image);
        // The icon is kept as a Base64 string in the Visitka and is turned into a bitmap each time
        // the view is built.
        Bitmap bmImg = ConvertImage.fromBase64(visitka.ikon);
        img.setImageBitmap(bmImg);

        Button button = (Button) v.findViewById(R.id.btn_dialog_del);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                DatabaseConnector databaseConnector = new DatabaseConnector(getActivity());
                databaseConnector.open();
                // The record is found by the pair dop2 and activityName_or_ssilka.
                databaseConnector.delete_po_id(visitka.dop2, visitka.activityName_or_ssilka);
                databaseConnector.close();
                // The host is told to refresh only after the connection is closed, so it reads the
                // database after the delete.
                deistv.obnovit();
                getDialog().cancel();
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
