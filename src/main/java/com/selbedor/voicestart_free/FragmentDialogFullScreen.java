/*
 * Full-screen dialog that lists Visitka items in a one-column RecyclerView through StartAdapter.
 * Tapping an item hands that Visitka to the host activity through onRezDeistv and closes the
 * dialog. The close icon only closes the dialog. The list reaches the fragment through the
 * arguments set in newInstance, and the host must implement onRezDeistv.
 */
package com.selbedor.voicestart_free;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class FragmentDialogFullScreen extends DialogFragment {

    private static final String TAG = "myLogs";

    static FragmentDialogFullScreen fragment;
    private static final String KEY_TEXT = "data";
    onRezDeistv rezDeistv;
    /**
     * The empty list is replaced in onCreate by the list taken from the arguments.
     */
    ArrayList<Visitka> visitka = new ArrayList<>();
    StartAdapter stAdapter;
    private RecyclerView mRecyclerView;

    public interface onRezDeistv{
        /**
         * Receives exactly the item that was tapped, taken from the same list the adapter shows.
         */
        void onDeistvRez(Visitka vis);
    }

    public static FragmentDialogFullScreen newInstance(ArrayList<Visitka> visitka) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(KEY_TEXT, visitka);
        fragment = new FragmentDialogFullScreen();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            rezDeistv = (onRezDeistv) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Must be created through newInstance, since this reads the list from the arguments.
        visitka = bundle.getParcelableArrayList(KEY_TEXT);
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup containerViewGroup, Bundle bundle) {

        View v = inflater.inflate(R.layout.fragment_dialog_add_deistv, null);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.dialog_add_deistv_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        GridLayoutManager llm;
        // A span count of 1 lays the items out as a single column.
        llm = new GridLayoutManager(getActivity(), 1);
        mRecyclerView.setLayoutManager(llm);

        // The adapter gets the click listener below. That listener finds the item from the clicked
        // view's tag, so each clickable item view has to carry its Integer position as its tag.
        stAdapter = new StartAdapter(getActivity(), visitka, listener);
        mRecyclerView.setAdapter(stAdapter);

        ImageView imageView = (ImageView)v.findViewById(R.id.img_dialog_fullscreen_close);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });

        return v;
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The cast unboxes the tag, so a null or non-Integer tag throws here.
            int position = (int) v.getTag();

            rezDeistv.onDeistvRez(visitka.get(position));
            // The result is delivered before the dialog closes, so the host sees it even though
            // the dialog is dismissed right after.
            getDialog().cancel();
        }
    };
}
