/*
 * Dialog like FragmentDialogDeistvie with an added SeekBar that edits the Visitka's dop value. The
 * usl flag passed to newInstance picks the mode. When usl is true, the main button becomes "save"
 * and inserts a new action row with the chosen value. When usl is false, the main button deletes
 * the existing row and a separate save button updates its dop. Every write is followed by the
 * host's obnovit callback and then the dialog closes. The host must implement
 * FragmentDialogDeistvie.onDialogDeistv.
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
import android.widget.SeekBar;
import android.widget.TextView;

public class FragmentDialogDeistvieSb extends DialogFragment implements
        SeekBar.OnSeekBarChangeListener{

    private static final String TAG = "myLogs";

    SeekBar sb;

    /**
     * The dop value when the dialog opened. onStopTrackingTouch compares against it to decide
     * whether to show the save button.
     */
    int progr = 0;
    /**
     * True selects add mode (insert). False selects edit mode (delete or update).
     */
    boolean usl = false;

    static FragmentDialogDeistvieSb fragment;
    private static final String KEY_TEXT = "data";
    private static final String KEY_USL = "usl";
    FragmentDialogDeistvie.onDialogDeistv deistv;
    Visitka visitka;
    /**
     * Assigned only in edit mode. onStopTrackingTouch touches it only when usl is false, so it is
     * not read while unset.
     */
    Button sohr;

    public static FragmentDialogDeistvieSb newInstance(Visitka visitka, boolean usl) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_TEXT, visitka);
        args.putBoolean(KEY_USL, usl);
        fragment = new FragmentDialogDeistvieSb();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            deistv = (FragmentDialogDeistvie.onDialogDeistv) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        visitka = (Visitka) bundle.getParcelable(KEY_TEXT);
        usl = bundle.getBoolean(KEY_USL);
        // Captured before any edit, so change detection compares against the stored value and not
        // the current bar position.
        progr = visitka.dop;
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup containerViewGroup, Bundle bundle) {

        View v = inflater.inflate(R.layout.fragment_dialog_deistv_sb, null);

        TextView textView = (TextView) v.findViewById(R.id.naimenov);
        textView.setText(visitka.name_one);

        ImageView img = (ImageView) v.findViewById(R.id.image);
        Bitmap bmImg = ConvertImage.fromBase64(visitka.ikon);
        img.setImageBitmap(bmImg);

        sb = (SeekBar) v.findViewById(R.id.seekBar);
        sb.setOnSeekBarChangeListener(this);
        // The listener's touch callback does not fire for this programmatic call, and
        // onProgressChanged is empty, so setting the start value does not change the save button.
        sb.setProgress(progr);

        if(usl){
            Button button = (Button) v.findViewById(R.id.btn_dialog_del);
            button.setText(getActivity().getResources().getString(R.string.sohranit));
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The value is read when the button is pressed, so whatever the bar shows then
                    // is what gets inserted.
                    visitka.dop = sb.getProgress();
                    DatabaseConnector databaseConnector = new DatabaseConnector(getActivity());
                    databaseConnector.open();
                    // Add mode inserts a new row, unlike the update used in edit mode.
                    databaseConnector.add_new_str_comand_deistv(visitka);
                    databaseConnector.close();
                    deistv.obnovit();
                    getDialog().cancel();
                }
            });

        }else {
            Button button = (Button) v.findViewById(R.id.btn_dialog_del);
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    DatabaseConnector databaseConnector = new DatabaseConnector(getActivity());
                    databaseConnector.open();
                    // Same delete key as FragmentDialogDeistvie, namely dop2 and
                    // activityName_or_ssilka.
                    databaseConnector.delete_po_id(visitka.dop2, visitka.activityName_or_ssilka);
                    databaseConnector.close();
                    deistv.obnovit();
                    getDialog().cancel();
                }
            });
            sohr = (Button) v.findViewById(R.id.btn_dialog_sohr);
            // Shown right away in edit mode. Later touches hide it again if the bar is released at
            // the starting value.
            sohr.setVisibility(View.VISIBLE);
            sohr.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    visitka.dop = sb.getProgress();
                    DatabaseConnector databaseConnector = new DatabaseConnector(getActivity());
                    databaseConnector.open();
                    // Edit mode rewrites the existing row with the new dop.
                    databaseConnector.update_str_comand_deistv(visitka);
                    databaseConnector.close();
                    deistv.obnovit();
                    getDialog().cancel();
                }
            });
        }
        Button button = (Button) v.findViewById(R.id.btn_dialog_otm);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });
        return v;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only edit mode has the save button. For example, with progr 5, releasing at 7 shows it
        // and releasing back at 5 hides it.
        if(!usl) {
            if (seekBar.getProgress() != progr) {
                sohr.setVisibility(View.VISIBLE);
            } else {
                sohr.setVisibility(View.INVISIBLE);
            }
        }
    }
}
