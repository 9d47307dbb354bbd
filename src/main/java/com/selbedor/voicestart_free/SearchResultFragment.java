/*
 * Shows a one-column list of matched entries (Visitka items) and, when one is tapped, carries out
 * the action chosen by that entry's tipe. Possible actions are launching an app, opening a
 * contact, firing a preset intent, running a compound action through Deistvie, viewing a contact
 * data row, acting on a phone number, or running a stored action list. newInstance packs three
 * lists into the arguments Bundle, onCreate unpacks them, and onCreateView gives the adapter the
 * shared click listener, which finds the tapped entry through the view's tag. The contact paths
 * first call getPermissKont, and they do nothing on that tap unless READ_CONTACTS is already
 * granted. Outcomes either finish the host activity, show a toast, or report back through
 * onStartDeistv.
 */
package com.selbedor.voicestart_free;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends Fragment {

    /**
     * Request code passed both to the permission request and to the settings screen opened by
     * openAppSettings.
     */
    final static int PERMISSION_CODE_KONT_OBN=20;

    private RecyclerView mRecyclerView;

    /**
     * Keys of the arguments Bundle; newInstance writes them and onCreate reads them back.
     */
    private static final String KEY_TEXT = "data";
    private static final String KEY_SLOVA = "slova";
    private static final String KEY_NUM = "num";
    /**
     * Entries shown in the list, indexed by the Integer tag of the tapped view.
     */
    ArrayList<Visitka> visitka = new ArrayList<>();
    /**
     * Dictated words; for tipe 3 the words from index k3 on become the action's text.
     */
    ArrayList<String> PrezSlova = new ArrayList<>();
    /**
     * Search results, read only by tipe 3 to pick a table index.
     */
    ArrayList<SearchRezult> number = new ArrayList<>();
    /**
     * Preset intents for tipe 2, indexed by an entry's 1-based flag.
     */
    Intent[] flags= Loader.flags;
    /**
     * Holds the instance most recently built by newInstance.
     */
    static SearchResultFragment fragment;
    StartAdapter stAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Host activity callback, set in onAttach; tipe 3 calls it when Deistvie returns 1.
     */
    onStartDeistv startDeistv;

    /**
     * Preference key that getPermissKont sets to true each time it finds the contacts permission
     * missing.
     */
    public static final String NASTR_PROVERKA_POKUPKA = "nastr_proverka_pokupka";
    public static final String WIDGET_PREF = "widget_pref";
    SharedPreferences sp;

    /**
     * Builds the fragment with its three lists in the arguments, so they are restored along with
     * the fragment.
     */
    public static SearchResultFragment newInstance(ArrayList<Visitka> visitka, ArrayList<String> PrezSlova, ArrayList<SearchRezult> number) {

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(KEY_TEXT, visitka);
        bundle.putStringArrayList(KEY_SLOVA, PrezSlova);
        bundle.putParcelableArrayList(KEY_NUM, number);
        fragment = new SearchResultFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Lets the host react when a compound action returns 1; it receives the first list entry.
     */
    public interface onStartDeistv{
        void onAktRez(Visitka vs);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement onStartDeistv, otherwise attaching fails with a
            // ClassCastException.
            startDeistv = (SearchResultFragment.onStartDeistv) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSomeEventListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        // The arguments are read without a null check, so the fragment must be created through
        // newInstance.
        visitka = bundle.getParcelableArrayList(KEY_TEXT);
        PrezSlova = bundle.getStringArrayList(KEY_SLOVA);
        number  = bundle.getParcelableArrayList(KEY_NUM);
        // Preferences later written by getPermissKont.
        sp   = getActivity().getSharedPreferences(WIDGET_PREF, Context.MODE_PRIVATE);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_search_result, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_result);
        mRecyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        mRecyclerView.setLayoutManager(layoutManager);

        swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_refresh_layout_result);
        float density  = getActivity().getResources().getDisplayMetrics().density;
        // A list of exactly two entries gets a 214dp area and any other size gets 286dp; at
        // density 2.0 that is 428 or 572 pixels.
        if(visitka.size() == 2) {
            swipeRefreshLayout.getLayoutParams().height = (int)(214 * density);
        }
        else{
            swipeRefreshLayout.getLayoutParams().height = (int)(286 * density);
        }
        stAdapter = new StartAdapter(getActivity(), visitka, listener);
        mRecyclerView.setAdapter(stAdapter);

        return v;
    }


    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must be an Integer position into visitka; every branch below reads the
            // tapped entry through it.
            int k = (int)v.getTag();
            // 0: launch an application
            if(visitka.get(k).tipe == 0){
                PackageManager pm = getActivity().getPackageManager();
                PackageInfo package_info = null;
                try {
                    // An app that is not installed throws NameNotFoundException here, leaving
                    // package_info null and leading to the error toast.
                    package_info = pm.getPackageInfo(visitka.get(k).packageName_or_id, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (package_info == null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }else{
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // Starts the target in a fresh task that replaces any existing one, then
                    // closes the host activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setComponent(new ComponentName(
                            visitka.get(k).packageName_or_id,
                            visitka.get(k).activityName_or_ssilka));
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            // 1: open a contact card
            }else if(visitka.get(k).tipe == 1){
                // Without the permission, getPermissKont shows a dialog and returns false, so this
                // tap does nothing and the user must tap again after granting.
                if (getPermissKont(PERMISSION_CODE_KONT_OBN)) {

                ContentResolver contRes = getActivity().getContentResolver();
                String lookupKey = null;
                Uri kontUri = null;

                // Looks the contact up by its _ID to read the lookup key, then views it through
                // the lookup URI built from that key.
                String whereId = ContactsContract.Contacts._ID + " = ?";
                String[] whereArgsId = {visitka.get(k).packageName_or_id};
                Cursor kontCursor = contRes.query(ContactsContract.Contacts.CONTENT_URI, null, whereId, whereArgsId, null);
                if (kontCursor != null && kontCursor.getCount() > 0) {
                    kontCursor.moveToFirst();
                    int lookupKeyIdx = kontCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                    lookupKey = kontCursor.getString(lookupKeyIdx);
                    kontUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                    kontCursor.close();

                    Intent intent = new Intent(Intent.ACTION_VIEW, kontUri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }else {
                    // Covers both a null cursor and a contact with no rows.
                    if (kontCursor != null) kontCursor.close();
                    Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                }
            // 2: start one of the preset intents
            }else if(visitka.get(k).tipe == 2){
                // Flag is 1-based here, so flag 1 starts flags[0].
                getActivity().startActivity(flags[visitka.get(k).flag-1]);
                getActivity().finish();
            // 3: action that may take a following contact or application as its target
            }else if(visitka.get(k).tipe == 3){
                // The action may take its target from the next one or two entries, a contact (tipe
                // 1) or an app (tipe 0). k3 ends as dop+dop2 of the last target used, which marks
                // where the words after the target begin.
                String text = "";
                String kontakt = null;
                String packageNameRunInt = null;
                int resultDvig = -1;

                // maj is true only when the next entry is a contact or app; only then is the entry
                // after it examined.
                boolean maj = true;
                int n = k + 1;
                int k2 = k + 2;
                // Without any target, the text starts after the action's own words.
                int k3 = visitka.get(k).dop + visitka.get(k).dop2;
                int flag = -1;
                if(n<visitka.size()) {
                    if (visitka.get(n).tipe == 1) {
                        // Null when the contact has no phone number or the permission is missing.
                        kontakt = getNumberKont(visitka.get(n).packageName_or_id);
                        k3 = visitka.get(n).dop + visitka.get(n).dop2;
                        flag = visitka.get(n).tipe;
                    } else if(visitka.get(n).tipe == 0){
                        packageNameRunInt = visitka.get(n).packageName_or_id;
                        k3 = visitka.get(n).dop + visitka.get(n).dop2;
                        flag = visitka.get(n).tipe;
                    }else{
                        maj = false;
                    }
                }else{
                    maj = false;
                }

                if(maj) {
                    if(k2<visitka.size()) {
                        // A second target is taken only if it is of the other kind than the first.
                        // For example, [action, contact, app] sets both kontakt and
                        // packageNameRunInt, with k3 taken from the app, while [action, contact,
                        // contact] keeps only the first contact.
                        if (visitka.get(k2).tipe != flag) {
                            if (visitka.get(k2).tipe == 1) {
                                kontakt = getNumberKont(visitka.get(k2).packageName_or_id);
                                k3 = visitka.get(k2).dop + visitka.get(k2).dop2;
                            }else if(visitka.get(k2).tipe == 0){
                                packageNameRunInt = visitka.get(k2).packageName_or_id;
                                k3 = visitka.get(k2).dop + visitka.get(k2).dop2;
                            }
                        }
                    }
                }

                // Each word is prefixed with a space, so with PrezSlova [a, b, c, d] and k3 = 2
                // the text is " c d". When k3 is at or past the end, the text stays "".
                if(PrezSlova.size()>k3){
                    for (int i = k3; i < PrezSlova.size(); i++) {
                        // the loop is skipped when k3 reaches the end of PrezSlova.
                        text = text + ' ' + PrezSlova.get(i);
                    }
                }

                // Stays -1 when no result qualifies or its table string does not parse.
                int tblInd = -1;

                if(number.size()>0) {
                    for (SearchRezult rez : number) {
                        // Takes the table of the first search result whose word index lies at or
                        // after this action's own words; a number too long for an int leaves -1.
                        k3 = visitka.get(k).dop + visitka.get(k).dop2;
                        if (rez.indStrZapr >= k3) {
                            try {
                                tblInd = Integer.parseInt(rez.tbl);
                            } catch (NumberFormatException e) { }
                            break;
                        }
                    }
                }

                // The entry's flag minus one selects the action. Here -1 shows an error, 0 closes
                // the activity, 1 notifies the host, and other values do nothing.
                resultDvig = Deistvie.deistv(
                        kontakt,
                        text,
                        null, null,
                        packageNameRunInt,
                        getActivity(),
                        tblInd,
                        visitka.get(k).flag-1);

                if(resultDvig == -1) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }else if(resultDvig == 0){
                    getActivity().finish();
                }else if(resultDvig == 1){
                    // Passes the first entry of the list, not the tapped one.
                    startDeistv.onAktRez(visitka.get(0));
                }

            // 4: open a contact data row
            }else if(visitka.get(k).tipe == 4){
                // For this kind, flag holds the row id in ContactsContract.Data and
                // activityName_or_ssilka holds the MIME type.
                Uri contactUri = ContactsContract.Data.CONTENT_URI;
                contactUri = ContentUris.withAppendedId(contactUri, visitka.get(k).flag);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(contactUri, visitka.get(k).activityName_or_ssilka);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // Starts only when some activity can handle the intent; otherwise it shows the
                // error toast.
                if (isIntentAvailable(intent)){
                    startActivity(intent);
                    getActivity().finish();
                }else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }
            // 5: action on a contact's phone number
            }else if(visitka.get(k).tipe == 5) {
                if (getPermissKont(PERMISSION_CODE_KONT_OBN)) {
                    // Uses name_two as the text with action index 1; proverkaDeistv is checked
                    // first, and the result of deistv is not examined.
                    String kontakt = getNumberKont(visitka.get(k).packageName_or_id);
                    String text = visitka.get(k).name_two;

                    if (Deistvie.proverkaDeistv(kontakt, text, null, null, null, getActivity(), -1, 1)) {
                        Deistvie.deistv(kontakt, text, null, null, null, getActivity(), -1, 1);
                        getActivity().finish();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                    }
                }
            // 6: run a stored list of actions
            }else if(visitka.get(k).tipe == 6) {
                // Loads the stored list named by activityName_or_ssilka. Each item runs with its
                // dop as the table index and flag-1 as the action index.
                ArrayList<Visitka> vkDeistv = Loader.load_deistv(getActivity(), visitka.get(k).activityName_or_ssilka);
                int resultDvig = -1;
                // A -1 stops the loop at once; otherwise the result is the last nonzero value
                // unless a 0 occurred. Results 2,1 give 1 and 2,0,1 give 0, while an empty list
                // leaves -1 and shows the error toast.
                for (int i = 0; i < vkDeistv.size(); i++) {

                    int rez = Deistvie.deistv(null, null, null, null, null, getActivity(), vkDeistv.get(i).dop, vkDeistv.get(i).flag - 1);

                    if(rez==-1){
                        resultDvig = -1;
                        break;
                    }
                    // once any action returns 0 the overall result stays 0
                    if(resultDvig!=0 && rez!=0){
                        resultDvig = rez;
                    }else{
                        resultDvig = 0;
                    }
                }

                // Unlike tipe 3, a result of 1 does nothing here; 2 shows the command-done
                // message.
                if(resultDvig == -1) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                }else if(resultDvig == 0){
                    getActivity().finish();
                }else if(resultDvig == 2){
                    Toast.makeText(getActivity(), getResources().getString(R.string.vipoln_comm), Toast.LENGTH_LONG).show();
                }

            }
        }
    };

    /**
     * Returns the phone number of the first phone row for the contact id, or null if there is
     * none. Without READ_CONTACTS it shows a toast and returns null without querying.
     */
    public String getNumberKont(String id){
        String number = null;

        if (ContextCompat.checkSelfPermission( getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Cursor curTel = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{id},
                    null);

            // Only the first row is read, so for a contact with several numbers the choice depends
            // on the provider's row order.
            if (curTel.moveToFirst())
                number = curTel.getString(
                        curTel.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                );

            curTel.close();

        }
        else{
            Toast.makeText(getActivity(), R.string.message_22, Toast.LENGTH_LONG).show();
        }

        return number;
    }


    /**
     * Returns true only when READ_CONTACTS is already granted. Otherwise it shows a dialog and
     * returns false, because the user's answer arrives later.
     */
    public boolean getPermissKont(int kod) {

        int keyPermissKont = ContextCompat.checkSelfPermission( getActivity(),
                Manifest.permission.READ_CONTACTS);

        if(keyPermissKont == PackageManager.PERMISSION_GRANTED){
            return true;
        }else{

            // The flag is committed synchronously before either dialog is shown.
            SharedPreferences.Editor ed = sp.edit();
            ed.putBoolean(NASTR_PROVERKA_POKUPKA, true);
            ed.commit();

            // When a rationale should be shown, the dialog offers to ask again. Otherwise, for
            // example before the first request or after the user chose not to be asked again, it
            // sends the user to the app settings.
            if (ActivityCompat.shouldShowRequestPermissionRationale( getActivity(),
                    Manifest.permission.READ_CONTACTS)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String str_name_app = getResources().getString(R.string.app_name);
                builder.setTitle(str_name_app);
                String str_message_start= getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.message_18);
                builder.setMessage(str_message_start);

                builder.setPositiveButton(getResources().getString(R.string.message_11), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The request is made on the activity, so its result goes to the activity
                        // rather than to this fragment.
                        ActivityCompat.requestPermissions( getActivity(),
                                new String[]{Manifest.permission.READ_CONTACTS},
                                kod);
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.otmena), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getActivity(), R.string.message_22, Toast.LENGTH_LONG).show();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String str_name_app = getResources().getString(R.string.app_name);
                builder.setTitle(str_name_app);
                String str_message_start= getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.message_18);
                builder.setMessage(str_message_start);

                builder.setPositiveButton(getResources().getString(R.string.nastr), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings(kod);
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.otmena), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getActivity(), R.string.message_22, Toast.LENGTH_LONG).show();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }

        return false;
    }

    /**
     * Opens the system details page for this app so the permission can be granted by hand; kod is
     * used as the request code.
     */
    private void openAppSettings(int kod) {

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getActivity().getPackageName());
        intent.setData(uri);

        startActivityForResult(intent, kod);
    }

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY, i.e. one
     * reachable by an implicit startActivity.
     */
    public boolean isIntentAvailable(Intent intent) {
        final PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

}
