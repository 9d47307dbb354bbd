/*
 * Builds and maintains the item lists kept in the app's database as Visitka objects: launcher apps
 * (tipe 0), contacts (1), settings screens (2), built-in deistv items (3), user commands (6) and
 * favourites, which mix all of these. Each load_ method first reads its table. When the table is
 * empty, it scans the device instead, through PackageManager, the contacts provider, the flags
 * intents or resource arrays, and can save that scan back. getGolos turns a display name into up
 * to three lowercase words that the device scans store in golos_one to golos_three. Methods that
 * touch the database open their own DatabaseConnector and close it before returning; sverkaStr
 * instead uses the connector its caller passes. The delete and refresh paths locate rows with
 * sverka_ lookups whose key depends on tipe.
 */
package com.selbedor.voicestart_free;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class Loader {

    /**
     * Log tag for the debug lines load_kont_device writes while scanning contacts that have a
     * photo.
     */
    private final static String TAG="myLogs";

    /**
     * Settings actions scanned by load_nastr_device, 29 entries. A settings item's flag is its
     * intent's index here plus one, so WIFI_SETTINGS at index 27 is saved as flag 28; inserting,
     * removing or reordering entries changes which intent an already saved flag value corresponds
     * to.
     */
    public static Intent[] flags={new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
            new Intent(Settings.ACTION_ADD_ACCOUNT),
            new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS),
            new Intent(Settings.ACTION_APN_SETTINGS),
            new Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
            new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS),
            new Intent(Settings.ACTION_DATE_SETTINGS),
            new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS),
            new Intent(Settings.ACTION_DISPLAY_SETTINGS),
            new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS),
            new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS),
            new Intent(Settings.ACTION_LOCALE_SETTINGS),
            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS),
            new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS),
            new Intent(Settings.ACTION_NETWORK_OPERATOR_SETTINGS),
            new Intent(Settings.ACTION_NFCSHARING_SETTINGS),
            new Intent(Settings.ACTION_NFC_SETTINGS),
            new Intent(Settings.ACTION_PRIVACY_SETTINGS),
            new Intent(Settings.ACTION_QUICK_LAUNCH_SETTINGS),
            new Intent(Settings.ACTION_SEARCH_SETTINGS),
            new Intent(Settings.ACTION_SECURITY_SETTINGS),
            new Intent(Settings.ACTION_SETTINGS),
            new Intent(Settings.ACTION_SOUND_SETTINGS),
            new Intent(Settings.ACTION_SYNC_SETTINGS),
            new Intent(Settings.ACTION_USER_DICTIONARY_SETTINGS),
            new Intent(Settings.ACTION_WIFI_IP_SETTINGS),
            new Intent(Settings.ACTION_WIFI_SETTINGS),
            new Intent(Settings.ACTION_WIRELESS_SETTINGS)};


    /**
     * Splits a display name into at most three lowercase words, returned in a three-slot array
     * with null in unused slots. Names of up to three words are taken whole. For longer names, the
     * first two words longer than two characters are kept, so "Play Games on My PC" gives [play,
     * games, null]. If no word is that long, the first three words are used, so "a b c d" gives
     * [a, b, c].
     */
    public static String[] getGolos(String str){

        String g1;
        String g2;
        String g3;
        String[] golos={};
        String[] name_massiv;

        // \p{Alpha} without the UNICODE_CHARACTER_CLASS flag matches ASCII letters only, so
        // digits, punctuation and non-Latin letters all become spaces here; a label with no ASCII
        // letter ends up as ["", null, null].
        str=str.replaceAll("[^\\p{Alpha}]"," ");
        // Collapsing runs of spaces before trim and split keeps empty words out of name_massiv
        // whenever the result is non-empty.
        str=str.replaceAll("\\s+"," ");
        str=str.toLowerCase().trim();

        // split on an empty string yields one empty element, never zero, so the length switch
        // below always finds a case.
        name_massiv=str.split("\\s");

        if(name_massiv.length==1){
            g1=name_massiv[0];
            g2=null;
            g3=null;
            golos=new String[]{g1, g2, g3};
        }else if(name_massiv.length==2){
            g1=name_massiv[0];
            g2=name_massiv[1];
            g3=null;
            golos=new String[]{g1, g2, g3};
        }else if(name_massiv.length==3){
            g1=name_massiv[0];
            g2=name_massiv[1];
            g3=name_massiv[2];
            golos=new String[]{g1, g2, g3};
        }else{
            // Collects, in order, the first two words longer than two characters; shorter words
            // are passed over.
            String[] dlina2slov=new String[3];
            int schetchick=0;
            for(int i=0;i<name_massiv.length & schetchick<2;i++){
                if(name_massiv[i].length()>2){
                    dlina2slov[schetchick]=name_massiv[i];
                    schetchick++;
                }
            }
            // No word longer than two characters: fall back to the first three words, which exist
            // because this branch is reached only with at least four words.
            if(schetchick==0){
                g1=name_massiv[0];
                g2=name_massiv[1];
                g3=name_massiv[2];
                golos=new String[]{g1, g2, g3};
            }else if(schetchick==1){
                g1=dlina2slov[0];
                g2=null;
                g3=null;
                golos=new String[]{g1, g2, g3};
            }else if(schetchick==2){
                g1=dlina2slov[0];
                g2=dlina2slov[1];
                g3=null;
                golos=new String[]{g1, g2, g3};
            }else if(schetchick==3){
                g1=dlina2slov[0];
                g2=dlina2slov[1];
                g3=dlina2slov[2];
                golos=new String[]{g1, g2, g3};
            }
        }

        return golos;
    }


    /**
     * Returns the stored apps as tipe 0 items, sorted. Only when the prilogen table has no rows
     * and automat_zapolnen is set does it scan the device instead. That scan also saves its
     * result, because the same flag is passed on as soxranen.
     */
    public static ArrayList<Visitka> load_prilogen(Context ctx, boolean automat_zapolnen){
        ArrayList<Visitka> prilogens=new ArrayList<Visitka>();
        final PackageManager pm=ctx.getPackageManager();
        DatabaseConnector dbCon=new DatabaseConnector(ctx);
        dbCon.open();
        Cursor cursor=dbCon.getAll("prilogen");
        // An empty table fails the getCount check, leaving prilogens empty so the fallback below
        // can run.
        if(((cursor!=null))&(cursor.getCount()>0)){
            if(cursor.moveToFirst()){
                int nameColIndex=cursor.getColumnIndex("name");
                int ikonColIndex=cursor.getColumnIndex("ikon");
                int golos_oneColIndex=cursor.getColumnIndex("golos_one");
                int golos_twoColIndex=cursor.getColumnIndex("golos_two");
                int golos_threeColIndex=cursor.getColumnIndex("golos_three");
                int package_idColIndex=cursor.getColumnIndex("packageName_id");
                int activity_ssilkaColIndex=cursor.getColumnIndex("activityName_ssilka");
                do{
                    // Rows become Visitka with no second line, flag -1 and tipe 0; the package and
                    // activity class columns are what getVisObn later rebuilds a launcher intent
                    // from.
                    Visitka visitka=new Visitka(cursor.getString(nameColIndex),null,cursor.getString(ikonColIndex),
                            cursor.getString(golos_oneColIndex),cursor.getString(golos_twoColIndex),cursor.getString(golos_threeColIndex),
                            cursor.getString(package_idColIndex),cursor.getString(activity_ssilkaColIndex),-1,0);
                    prilogens.add(visitka);
                }while (cursor.moveToNext());
             }
        }
        // This connection is closed before any device scan, which opens a DatabaseConnector of its
        // own to save.
        cursor.close();
        dbCon.close();
        if(prilogens.size()>0) {
            // Collections.sort uses Visitka's natural ordering, so Visitka must implement
            // Comparable.
            Collections.sort(prilogens);
        }else if(automat_zapolnen){
            prilogens=load_pril_device(ctx, automat_zapolnen);
        }
        return prilogens;
    }


    /**
     * Lists every activity that answers ACTION_MAIN with CATEGORY_LAUNCHER as one Visitka per
     * activity, so an app with two launcher entries appears twice. Icons are stored as Base64
     * strings through ConvertImage. With soxranen, the sorted list is written to prilogen in one
     * add_new_str call.
     */
    public static ArrayList<Visitka> load_pril_device(Context ctx, boolean soxranen){
        ArrayList<Visitka> prilogens=new ArrayList<Visitka>();
        final PackageManager pm=ctx.getPackageManager();
        Intent mainIntent=new Intent(Intent.ACTION_MAIN,null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> allApps=pm.queryIntentActivities(mainIntent,0);
        for(ResolveInfo ri:allApps){
            ActivityInfo activity=ri.activityInfo;
            Visitka visitka;
            String nameApplik=ri.loadLabel(pm).toString();
            // getGolos always returns three slots, so the length-3 branch below copies all of
            // them, nulls included.
            String[] golos_slova=getGolos(nameApplik);
            String logotip;
            try {
                Drawable icon=ri.loadIcon(pm);
                // The cast fails with ClassCastException for any icon that is not a
                // BitmapDrawable, such as an adaptive icon; the catch then stores this app's
                // R.mipmap.android bitmap instead.
                BitmapDrawable iconka=(BitmapDrawable) icon;
                Bitmap ikon=iconka.getBitmap();
                logotip=ConvertImage.toBase64(ikon);
            }catch (Exception e){
                BitmapDrawable finalIcon=(BitmapDrawable) ctx.getResources().getDrawable(R.mipmap.android);
                Bitmap img=finalIcon.getBitmap();
                logotip=ConvertImage.toBase64(img);
            }
            visitka=new Visitka(nameApplik,null,logotip,null,null,null,
                    activity.applicationInfo.packageName,activity.name,-1,0);
            if(golos_slova.length==1){
                visitka.golos_one=golos_slova[0];
            }else if(golos_slova.length==2){
                visitka.golos_one=golos_slova[0];
                visitka.golos_two=golos_slova[1];
            }else if(golos_slova.length==3){
                visitka.golos_one=golos_slova[0];
                visitka.golos_two=golos_slova[1];
                visitka.golos_three=golos_slova[2];
            }
            prilogens.add(visitka);
        }
        Collections.sort(prilogens);
        if(soxranen){
            DatabaseConnector dbCon=new DatabaseConnector(ctx);
            dbCon.open();
            dbCon.add_new_str(prilogens,"prilogen");
            dbCon.close();
        }
        return prilogens;
    }


    /**
     * Same pattern as load_prilogen, for the kontaktov table. Rows become tipe 1 items with
     * name_two as the second line, the contact id in packageName_id and the contact URI or
     * "person" in activityName_ssilka. An empty table triggers load_kont_device only when
     * automat_zapolnen is set.
     */
    public static ArrayList<Visitka> load_kontaktov(Context ctx, boolean automat_zapolnen){
        ArrayList<Visitka> kontaktov=new ArrayList<Visitka>();
        DatabaseConnector dbCon=new DatabaseConnector(ctx);
        dbCon.open();
        Cursor cursor=dbCon.getAll("kontaktov");
        if(((cursor!=null))&(cursor.getCount()>0)){
            if(cursor.moveToFirst()){
                int nameColIndex=cursor.getColumnIndex("name");
                int name_twoColIndex=cursor.getColumnIndex("name_two");
                int ikonColIndex=cursor.getColumnIndex("ikon");
                int golos_oneColIndex=cursor.getColumnIndex("golos_one");
                int golos_twoColIndex=cursor.getColumnIndex("golos_two");
                int golos_threeColIndex=cursor.getColumnIndex("golos_three");
                int package_idColIndex=cursor.getColumnIndex("packageName_id");
                int activity_ssilkaColIndex=cursor.getColumnIndex("activityName_ssilka");
                do{
                    Visitka visitka=new Visitka(cursor.getString(nameColIndex),cursor.getString(name_twoColIndex),cursor.getString(ikonColIndex),
                            cursor.getString(golos_oneColIndex),cursor.getString(golos_twoColIndex),cursor.getString(golos_threeColIndex),
                            cursor.getString(package_idColIndex),cursor.getString(activity_ssilkaColIndex),-1,1);
                    kontaktov.add(visitka);
                }while (cursor.moveToNext());
            }
        }
        cursor.close();
        dbCon.close();
        if(kontaktov.size()>0) {
            Collections.sort(kontaktov);
        }else if(automat_zapolnen) {
            kontaktov = load_kont_device(ctx,automat_zapolnen);
        }
        return kontaktov;
    }


    /**
     * Builds one row per account authenticator on the device: [0] account type, [1] Base64 icon,
     * [2] package name, [3] label in this app's current locale. Contact scans match a raw
     * contact's account type against column 0 to pick the icon shown for that contact.
     */
    public static String[][] getIcon(ContentResolver cr, Context ctx){
        AuthenticatorDescription[] authenticatorTypes=AccountManager.get(ctx).getAuthenticatorTypes();
        // One row per authenticator type; a device with none gives an empty array, so no contact
        // gets an account icon.
        String[][] tipe_icon_package_name_label=new String[authenticatorTypes.length][4];
        for(int i=0;i<authenticatorTypes.length;i++){
            AuthenticatorDescription desc=authenticatorTypes[i];
            PackageManager pkgMgr=ctx.getPackageManager();
            Bitmap b=null;
            tipe_icon_package_name_label[i][0]=desc.type;
            boolean eror=false;
            try {
                // getDrawable returns null when the package or icon id can't be found. That null
                // then fails in getIntrinsicWidth with a NullPointerException, which only sets
                // eror so the application icon is tried below.
                Drawable iconka2=pkgMgr.getDrawable(desc.packageName,desc.iconId,null);
                if (iconka2 instanceof BitmapDrawable) {
                    b = ((BitmapDrawable) iconka2).getBitmap();
                } else {
                    // Non-bitmap drawables, such as vectors or adaptive icons, are drawn onto an
                    // ARGB_8888 bitmap of their intrinsic size, so ConvertImage gets a Bitmap in
                    // every case.
                    b = Bitmap.createBitmap(iconka2.getIntrinsicWidth(), iconka2.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(b);
                    iconka2.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    iconka2.draw(canvas);
                }
                tipe_icon_package_name_label[i][1]=ConvertImage.toBase64(b);
            }catch (NullPointerException eror2){ eror=true; }
            try {
                // getApplicationInfo throws NameNotFoundException when the package is not
                // installed, which skips both the icon fallback and the label and lands in the
                // catch below.
                ApplicationInfo appInfo = pkgMgr.getApplicationInfo(desc.packageName, PackageManager.GET_META_DATA);
                if (eror) {
                    Drawable iconka2 = pkgMgr.getApplicationIcon(desc.packageName);
                    if (iconka2 instanceof BitmapDrawable) {
                        b = ((BitmapDrawable) iconka2).getBitmap();
                    } else {
                        b = Bitmap.createBitmap(iconka2.getIntrinsicWidth(), iconka2.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(b);
                        iconka2.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        iconka2.draw(canvas);
                    }
                    tipe_icon_package_name_label[i][1] = ConvertImage.toBase64(b);
                }
                // A fresh Configuration carrying only this app's locale is applied to the other
                // package's Resources, so res.getString returns the label in the language this app
                // is showing.
                Configuration configu=new Configuration();
                configu.locale=ctx.getResources().getConfiguration().locale;
                Resources res = pkgMgr.getResourcesForApplication(desc.packageName);
                res.updateConfiguration(configu, ctx.getResources().getDisplayMetrics());
                int stringId = appInfo.labelRes;
                // labelRes 0 means the manifest label is a plain string rather than a resource, so
                // nonLocalizedLabel is used instead.
                if(stringId==0){
                    tipe_icon_package_name_label[i][3]=appInfo.nonLocalizedLabel.toString();
                }else{
                    tipe_icon_package_name_label[i][3]=res.getString(stringId);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // With the package missing, [1] becomes this app's R.mipmap.android icon and [3]
                // stays null.
                e.printStackTrace();
                Bitmap finalIcon=((BitmapDrawable)ctx.getResources().getDrawable(R.mipmap.android)).getBitmap();
                tipe_icon_package_name_label[i][1]=ConvertImage.toBase64(finalIcon);
            }
            // Column 2 is filled on every path, including the failures above.
            tipe_icon_package_name_label[i][2]=desc.packageName;
        }
        return tipe_icon_package_name_label;
    }


    /**
     * Picks one line of detail to show under a contact's name and returns "" when none is found.
     * Sources are tried in a fixed order, each only while takogo_net is still true: organization
     * company then title, phone number, postal address, email, IM handle, note. Only the first row
     * of each query is looked at, so a contact with several phones shows the first number the
     * provider returns.
     */
    public static String getName2(String id_kontakta, ContentResolver cr){
        String kontakt="";
        // colvo_dannix is the single-argument selection used by the phone and email queries, whose
        // tables expose CONTACT_ID directly.
        String[] colvo_dannix=new String[1];
        boolean takogo_net=true;
        colvo_dannix[0]=id_kontakta;
        //получение имени организации
        String orgWhere=ContactsContract.Data.CONTACT_ID+" = ? AND "+ContactsContract.Data.MIMETYPE+" = ?";
        // Data rows of every kind share one table, so the organization row is selected by
        // CONTACT_ID together with its MIMETYPE.
        String[] orgWhereParams=new String[]{id_kontakta,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        Cursor cursoro=cr.query(ContactsContract.Data.CONTENT_URI,null,orgWhere,orgWhereParams,null);
        if(cursoro.moveToFirst()){
            String organis=null;
            String dolznost=null;
            int organ=cursoro.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY);
            if(organ!=-1){
                organis=cursoro.getString(organ);
            }
            int doljn=cursoro.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE);
            if(doljn!=-1){
                dolznost=cursoro.getString(doljn);
            }
            // An empty company counts as missing, so the title is shown only when there is no
            // company name.
            if(organis!=null&&organis.length()>0){
                kontakt=organis;
                takogo_net=false;
            }else if(dolznost!=null&&dolznost.length()>0){
                kontakt=dolznost;
                takogo_net=false;
            }
        }
        cursoro.close();
        if(takogo_net){
            Cursor pcursor=cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?",colvo_dannix,null);
            if(pcursor.moveToFirst()){
                String phone=null;
                int phoneNumColInd=pcursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                if(phoneNumColInd!=-1){
                    phone=pcursor.getString(phoneNumColInd);
                }
                // Once the NUMBER column exists on the first phone row, the search ends here
                // whatever the stored value is, so kontakt can come back null.
                kontakt=phone;
                if(phoneNumColInd==-1){
                    takogo_net=true;
                }else{
                    takogo_net=false;
                }
            }
            pcursor.close();
        }
        if(takogo_net){
            //получение адреса
            String addrWhere=ContactsContract.Data.CONTACT_ID+" = ? AND "+
                    ContactsContract.Data.MIMETYPE+" = ?";
            String[] addrWhereParams=new String[]{id_kontakta,
                    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
            // The address fields are ranked street, city, region, country, postcode, PO box; the
            // first non-empty one becomes the line, so a row with only a city and a postcode shows
            // the city.
            Cursor cursor=cr.query(ContactsContract.Data.CONTENT_URI,null,addrWhere,addrWhereParams,null);
            if(cursor.moveToFirst()){
                String ulica=null;
                String pobox=null;
                String gorod=null;
                String region=null;
                String strana=null;
                String index=null;
                int streitColInd=cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
                if(streitColInd!=-1){
                    ulica=cursor.getString(streitColInd);
                }
                int poboxColInd=cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX);
                if(poboxColInd!=-1){
                    pobox=cursor.getString(poboxColInd);
                }
                int urbanisColInd=cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
                if(urbanisColInd!=-1){
                    gorod=cursor.getString(urbanisColInd);
                }
                int regioneColInd=cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
                if(regioneColInd!=-1){
                    region=cursor.getString(regioneColInd);
                }
                int countryColInd=cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
                if(countryColInd!=-1){
                    strana=cursor.getString(countryColInd);
                }
                int postcodeColInd=cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
                if(postcodeColInd!=-1){
                    index=cursor.getString(postcodeColInd);
                }
                if(ulica!=null&&ulica.length()>0){
                    kontakt=ulica;
                    takogo_net=false;
                }else if(gorod!=null&&gorod.length()>0){
                    kontakt=gorod;
                    takogo_net=false;
                }else if(region!=null&&region.length()>0){
                    kontakt=region;
                    takogo_net=false;
                }else if(strana!=null&&strana.length()>0){
                    kontakt=strana;
                    takogo_net=false;
                }else if(index!=null&&index.length()>0){
                    kontakt=index;
                    takogo_net=false;
                }else if(pobox!=null&&pobox.length()>0){
                    kontakt=pobox;
                    takogo_net=false;
                }
            }
            cursor.close();
        }
        if(takogo_net){
            //получение email
            String emailWhere=ContactsContract.CommonDataKinds.Email.CONTACT_ID+" = ?";
            Cursor emacursor=cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,null,emailWhere,colvo_dannix,null);
            if(emacursor.moveToFirst()){
                String email=null;
                int emailColInd=emacursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                if(emailColInd!=-1){
                    email=emacursor.getString(emailColInd);
                }
                // Like the phone step, the email step ends the search as soon as the DATA column
                // exists, even when its value is null.
                kontakt=email;
                if(emailColInd==-1){
                    takogo_net=true;
                }else{
                    takogo_net=false;
                }
            }
            emacursor.close();
        }
        // A non-empty IM handle clears takogo_net, so the note is read only when there is none.
        if(takogo_net){
            //получение имени IM
            String imsWhere=ContactsContract.Data.CONTACT_ID+" = ? AND "+
                    ContactsContract.Data.MIMETYPE+" = ?";
            String[] imsWhereParams=new String[]{id_kontakta,ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE};
            Cursor cursori=cr.query(ContactsContract.Data.CONTENT_URI,null,imsWhere,imsWhereParams,null);
            if(cursori.moveToFirst()){
                String nikname=null;
                int nicknameColInd=cursori.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA);
                if(nicknameColInd!=-1){
                    nikname=cursori.getString(nicknameColInd);
                }
                if(nicknameColInd!=-1){
                    if(nikname!=null&&nikname.length()>0){
                        kontakt=nikname;
                        takogo_net=false;
                    }
                }
            }
            cursori.close();
        }
        if(takogo_net){
            //получение заметка
            String notasWhere=ContactsContract.Data.CONTACT_ID+" = ? AND "+
                    ContactsContract.Data.MIMETYPE+" = ?";
            String[] notasWhereParams=new String[]{id_kontakta,
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
            Cursor cursorn=cr.query(ContactsContract.Data.CONTENT_URI,null,notasWhere,notasWhereParams,null);
            if(cursorn.moveToFirst()){
                int notaColIndex=cursorn.getColumnIndex(ContactsContract.CommonDataKinds.Note.NOTE);
                String nota=null;
                if(notaColIndex!=-1){
                    nota=cursorn.getString(notaColIndex);
                }
                // The note is the last source, so it only replaces kontakt and has no need to
                // clear takogo_net.
                if(nota!=null&&nota.length()>0){
                    kontakt=nota;
                }
            }
            cursorn.close();
        }
        return kontakt;
    }


    /**
     * Scans every contact in the provider into tipe 1 items, keeping only contacts with both a
     * display name and an id. getIcon runs once before the loop, so the authenticator icons are
     * built once per scan rather than once per contact. For each contact, a raw-contact query
     * finds the account type that picks the icon, and getName2 supplies the second line. The list
     * is sorted and, with soxranen, saved to kontaktov.
     */
    public static ArrayList<Visitka> load_kont_device(Context ctx, boolean soxranen){
        ArrayList<Visitka> kontaktov=new ArrayList<Visitka>();
        String[][] tipe_icon_package_name_label;
        ContentResolver cr=ctx.getContentResolver();
        Cursor cursor=cr.query(ContactsContract.Contacts.CONTENT_URI,null,null,null,null);
        tipe_icon_package_name_label=getIcon(cr, ctx);
        boolean v_massive;
        String kontakt;
        if(cursor!=null){
            if(cursor.moveToFirst()){
                int nameColIndex=cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int idColIndex=cursor.getColumnIndex(ContactsContract.Contacts._ID);
                do{
                    Visitka visitka=null;
                    v_massive=false;
                    // "person" is the stored link for contacts without a photo; when PHOTO_ID is
                    // non-zero it is replaced by CONTENT_URI with the contact's _id appended.
                    String uri="person";
                    int uriindex=cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
                    if(uriindex!=-1){
                        long photoid=cursor.getLong(uriindex);
                        if(photoid!=0){
                            Log.d(TAG,"cursor_tel.getString(nameColIndex) = "+cursor.getString(nameColIndex));
                            Log.d(TAG,"cursor_tel.getLong(idColIndex) = "+cursor.getLong(idColIndex));
                            Uri person_uri= ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,cursor.getLong(idColIndex));
                            uri=person_uri.toString();
                        }
                    }
                    String id=cursor.getString(idColIndex);
                    //получение аккаунта
                    String idColis= ContactsContract.RawContacts.CONTACT_ID+" = ?";
                    String[] arrat_who=new String[]{id};
                    // Only the first raw contact is read, so a contact merged from several
                    // accounts takes the icon of whichever raw contact the provider returns first;
                    // with no account match, ava stays "".
                    Cursor raw_cursor=cr.query(ContactsContract.RawContacts.CONTENT_URI,null,idColis,arrat_who,null);
                    String ava="";
                    if(raw_cursor.moveToFirst()){
                        int account_type_and_data_set=raw_cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET);
                        if(account_type_and_data_set!=-1){
                            String aval=raw_cursor.getString(account_type_and_data_set);
                            for(int i=0; i<tipe_icon_package_name_label.length;i++){
                                if(tipe_icon_package_name_label[i][0].equals(aval)){
                                    ava=tipe_icon_package_name_label[i][1];
                                    // Setting i to the length ends the loop at the first matching
                                    // account type.
                                    i=tipe_icon_package_name_label.length;
                                }
                            }
                        }
                    }
                    raw_cursor.close();
                    String name=cursor.getString(nameColIndex);
                    // Contacts without a display name are skipped; v_massive records whether
                    // visitka was built, so null entries never reach the list.
                    if((name!=null)&(id!=null)){
                        v_massive=true;

                        kontakt=getName2(id,cr);

                        // Stored as name, getName2 detail, account icon, contact id in
                        // packageName_or_id, and the photo URI or "person" in
                        // activityName_or_ssilka, with flag -1 and tipe 1.
                        visitka=new Visitka(cursor.getString(nameColIndex),kontakt,ava,null,null,null,id,uri,-1,1);
                        String[] golos_slova=getGolos(name);
                        if(golos_slova.length==1){
                            visitka.golos_one=golos_slova[0];
                        }else if(golos_slova.length==2){
                            visitka.golos_one=golos_slova[0];
                            visitka.golos_two=golos_slova[1];
                        }else if(golos_slova.length==3){
                            visitka.golos_one=golos_slova[0];
                            visitka.golos_two=golos_slova[1];
                            visitka.golos_three=golos_slova[2];
                        }
                    }
                    if(v_massive){
                        kontaktov.add(visitka);
                    }
                }while(cursor.moveToNext());
            }
            Collections.sort(kontaktov);
            if(soxranen){
                DatabaseConnector dbCon=new DatabaseConnector(ctx);
                dbCon.open();
                dbCon.add_new_str(kontaktov,"kontaktov");
                dbCon.close();
            }
        }
        cursor.close();
        return kontaktov;
    }

    /**
     * Dispatches a kontaktov upgrade by versia_improve: 1 and 2 each call their own
     * DatabaseConnector upgrade, and any other value rescans the device contacts, saving them only
     * when soxranen is set.
     */
    public static void upgr_kont_device(Context ctx, boolean soxranen, int versia_improve){
        if(versia_improve==1){
            DatabaseConnector dbCon=new DatabaseConnector(ctx);
            dbCon.open();
            dbCon.upgreidKont14();
            dbCon.close();
        }else if(versia_improve==2){
            DatabaseConnector dbCon=new DatabaseConnector(ctx);
            dbCon.open();
            dbCon.upgreidKont24();
            dbCon.close();
        } else{
            load_kont_device(ctx,soxranen);
        }
    }


    /**
     * Returns the stored settings items (tipe 2) with their flag column, sorted; an empty nastroek
     * table triggers load_nastr_device only when automat_zapolnen is set. Package and activity are
     * set to "" because a settings item is identified by its flag.
     */
    public static ArrayList<Visitka> load_nastroek(Context ctx, boolean automat_zapolnen){
        ArrayList<Visitka> nastroek=new ArrayList<Visitka>();
        DatabaseConnector dbCon=new DatabaseConnector(ctx);
        dbCon.open();
        Cursor cursor=dbCon.getAll("nastroek");
        if(((cursor!=null))&(cursor.getCount()>0)){
            if(cursor.moveToFirst()){
                int nameColIndex=cursor.getColumnIndex("name");
                int ikonColIndex=cursor.getColumnIndex("ikon");
                int golos_oneColIndex=cursor.getColumnIndex("golos_one");
                int golos_twoColIndex=cursor.getColumnIndex("golos_two");
                int golos_threeColIndex=cursor.getColumnIndex("golos_three");
                int flagColIndex=cursor.getColumnIndex("flag");
                do{
                    Visitka visitka=new Visitka(cursor.getString(nameColIndex),null,cursor.getString(ikonColIndex),
                            cursor.getString(golos_oneColIndex),cursor.getString(golos_twoColIndex),cursor.getString(golos_threeColIndex),
                            "","",cursor.getInt(flagColIndex),2);
                    nastroek.add(visitka);
                }while (cursor.moveToNext());
            }
        }
        // The fallback scan runs while this connection is still open; it saves through a
        // DatabaseConnector of its own, and this one is closed afterwards.
        if(nastroek.size()>0) {
            Collections.sort(nastroek);
        }else if(automat_zapolnen){
            nastroek=load_nastr_device(ctx,automat_zapolnen);
        }
        cursor.close();
        dbCon.close();
        return nastroek;
    }


    /**
     * Resolves each intent in flags to the activities that handle it and makes one tipe 2 item per
     * activity, flagged with the intent's index plus one. ikonkaplysy holds activity class names
     * across all intents, so a screen that answers several actions is listed once, under the first
     * intent in flags that reached it. An intent that resolves to nothing adds no item.
     */
    public static ArrayList<Visitka> load_nastr_device(Context ctx, boolean soxranen){
        ArrayList<Visitka> nastroek=new ArrayList<Visitka>();
        HashSet<String> ikonkaplysy=new HashSet<>();
        for(int i=0;i<flags.length;i++){
            final PackageManager pm=ctx.getPackageManager();
            List<ResolveInfo> infos=pm.queryIntentActivities(flags[i],0);
            boolean dobavl=true;
            Visitka visitka;
            for(ResolveInfo ri:infos){
                String nameApplik=ri.loadLabel(pm).toString();
                String activitiNA=ri.activityInfo.name;
                // Deduplication is by activity class name only, without the package.
                if(ikonkaplysy.contains(activitiNA)){
                    dobavl=false;
                }else{
                    ikonkaplysy.add(activitiNA);
                    dobavl=true;
                }
                if (dobavl){
                    String[] golos_slova=getGolos(nameApplik);
                    String logotip;
                    try {
                        Drawable icon=ri.loadIcon(pm);
                        BitmapDrawable iconka=(BitmapDrawable) icon;
                        Bitmap ico=iconka.getBitmap();
                        logotip=ConvertImage.toBase64(ico);
                    }catch (Exception e){
                        BitmapDrawable finalIcon=(BitmapDrawable) ctx.getResources().getDrawable(R.mipmap.android);
                        Bitmap imeg=finalIcon.getBitmap();
                        logotip=ConvertImage.toBase64(imeg);
                    }
                    // For example, a screen found only through flags[4] (Bluetooth) is stored with
                    // flag 5.
                    visitka=new Visitka(nameApplik,null,logotip,null,null,null,"","",i+1,2);
                    if(golos_slova.length==1){
                        visitka.golos_one=golos_slova[0];
                    }else if(golos_slova.length==2){
                        visitka.golos_one=golos_slova[0];
                        visitka.golos_two=golos_slova[1];
                    }else if(golos_slova.length==3){
                        visitka.golos_one=golos_slova[0];
                        visitka.golos_two=golos_slova[1];
                        visitka.golos_three=golos_slova[2];
                    }
                    nastroek.add(visitka);
                }
            }
        }
        Collections.sort(nastroek);
        if(soxranen){
            DatabaseConnector dbCon=new DatabaseConnector(ctx);
            dbCon.open();
            dbCon.add_new_str(nastroek,"nastroek");
            dbCon.close();
        }
        return nastroek;
    }


    /**
     * Reads the deistv table into tipe 3 items. Unlike the other loaders, an empty table always
     * falls back to load_deistv_device, and soxranen decides only whether that scan is saved. The
     * list is not sorted here.
     */
    public static ArrayList<Visitka> load_deistv(Context ctx, boolean soxranen){
        ArrayList<Visitka> deistvii=new ArrayList<Visitka>();
        DatabaseConnector dbCon=new DatabaseConnector(ctx);
        dbCon.open();
        Cursor cursor=dbCon.getAll("deistv");
        if(((cursor!=null))&(cursor.getCount()>0)){
            if(cursor.moveToFirst()){
                int nameColIndex=cursor.getColumnIndex("name");
                int ikonColIndex=cursor.getColumnIndex("ikon");
                int golos_oneColIndex=cursor.getColumnIndex("golos_one");
                int golos_twoColIndex=cursor.getColumnIndex("golos_two");
                int golos_threeColIndex=cursor.getColumnIndex("golos_three");
                int flagColIndex=cursor.getColumnIndex("flag");
                do{
                    Visitka visitka=new Visitka(cursor.getString(nameColIndex),null,cursor.getString(ikonColIndex),
                            cursor.getString(golos_oneColIndex),cursor.getString(golos_twoColIndex),cursor.getString(golos_threeColIndex),
                            "","",cursor.getInt(flagColIndex),3);
                    deistvii.add(visitka);
                }while (cursor.moveToNext());
            }
        }
        if(deistvii.size()==0){
            deistvii=load_deistv_device(ctx,soxranen);
        }
        cursor.close();
        dbCon.close();
        return deistvii;
    }


    /**
     * Builds the built-in deistv list from three parallel sources indexed together: Deistvie.resId
     * for icons, R.array.deistv_name for labels and R.array.deistv_golos for the words. Both other
     * sources therefore need at least as many entries as deistv_name. Each item gets flag i+1 and
     * tipe 3, and the list keeps resource order without sorting. Some indexes are left out
     * depending on the Android version, which leaves gaps in the flags.
     */
    public static ArrayList<Visitka> load_deistv_device(Context ctx, boolean soxranen){
        int[] ikonki=Deistvie.resId;
        String[] nazvanija=ctx.getResources().getStringArray(R.array.deistv_name);
        String[] ximwords=ctx.getResources().getStringArray(R.array.deistv_golos);
        Visitka visitka;
        ArrayList<Visitka> deistvii=new ArrayList<Visitka>();
        boolean uslovie=true;
        boolean uslovie1=true;
        //проверка версии Android
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
           uslovie=true;
        }else{
            uslovie=false;
        }
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.R){
            uslovie1=true;
        }else{
            uslovie1=false;
        }
        for(int i=0;i<nazvanija.length;i++){
            if(uslovie){
                if(i==17|i==18){ }else
                if(uslovie1){
                    if(i==15|i==16){ }else{
                        String[] golos_slova = null;
                        String nameApplik=nazvanija[i];
                        // A blank deistv_golos entry leaves golos_slova null, so the item gets no
                        // golos words.
                        if(ximwords[i]!=null&&ximwords[i].length()>0){
                            golos_slova=getGolos(ximwords[i]);
                        }
                        // AppCompatResources also inflates vector drawables. The drawable is drawn
                        // onto a bitmap of its intrinsic size, which must be positive for
                        // createBitmap.
                        Drawable finalIcon = AppCompatResources.getDrawable(ctx,ikonki[i]);
                        Bitmap logotip = Bitmap.createBitmap(finalIcon.getIntrinsicWidth(), finalIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(logotip);
                        finalIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        finalIcon.draw(canvas);
                        String ikona = ConvertImage.toBase64(logotip);
                        visitka = new Visitka(nameApplik, null, ikona, null, null, null, "", "", i + 1, 3);
                        if (golos_slova != null) {
                            if (golos_slova.length == 1) {
                                visitka.golos_one = golos_slova[0];
                            } else if (golos_slova.length == 2) {
                                visitka.golos_one = golos_slova[0];
                                visitka.golos_two = golos_slova[1];
                            } else if (golos_slova.length == 3) {
                                visitka.golos_one = golos_slova[0];
                                visitka.golos_two = golos_slova[1];
                                visitka.golos_three = golos_slova[2];
                            }
                        }
                        deistvii.add(visitka);
                    }
                }else{
                    // Same construction as above, reached on API 29 and 30 for every index other
                    // than 17 and 18.
                    String[] golos_slova = null;
                    String nameApplik=nazvanija[i];
                    if(ximwords[i]!=null&&ximwords[i].length()>0){
                        golos_slova=getGolos(ximwords[i]);
                    }
                    Drawable finalIcon = AppCompatResources.getDrawable(ctx,ikonki[i]);
                    Bitmap logotip = Bitmap.createBitmap(finalIcon.getIntrinsicWidth(), finalIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(logotip);
                    finalIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    finalIcon.draw(canvas);
                    String ikona = ConvertImage.toBase64(logotip);
                    visitka = new Visitka(nameApplik, null, ikona, null, null, null, "", "", i + 1, 3);
                    if (golos_slova != null) {
                        if (golos_slova.length == 1) {
                            visitka.golos_one = golos_slova[0];
                        } else if (golos_slova.length == 2) {
                            visitka.golos_one = golos_slova[0];
                            visitka.golos_two = golos_slova[1];
                        } else if (golos_slova.length == 3) {
                            visitka.golos_one = golos_slova[0];
                            visitka.golos_two = golos_slova[1];
                            visitka.golos_three = golos_slova[2];
                        }
                    }
                    deistvii.add(visitka);
                }
            }else {
                // Below API 29, every index builds an item the same way.
                String[] golos_slova = null;
                String nameApplik = nazvanija[i];
                if (ximwords[i] != null && ximwords[i].length() > 0) {
                    golos_slova = getGolos(ximwords[i]);
                }
                Drawable finalIcon = AppCompatResources.getDrawable(ctx,ikonki[i]);
                Bitmap logotip = Bitmap.createBitmap(finalIcon.getIntrinsicWidth(), finalIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(logotip);
                finalIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                finalIcon.draw(canvas);
                String ikona = ConvertImage.toBase64(logotip);
                visitka = new Visitka(nameApplik, null, ikona, null, null, null, "", "", i + 1, 3);
                if (golos_slova != null) {
                    if (golos_slova.length == 1) {
                        visitka.golos_one = golos_slova[0];
                    } else if (golos_slova.length == 2) {
                        visitka.golos_one = golos_slova[0];
                        visitka.golos_two = golos_slova[1];
                    } else if (golos_slova.length == 3) {
                        visitka.golos_one = golos_slova[0];
                        visitka.golos_two = golos_slova[1];
                        visitka.golos_three = golos_slova[2];
                    }
                }
                deistvii.add(visitka);
            }
        }
        // Saved rows keep resource order and their i+1 flags.
        if(soxranen){
            DatabaseConnector dbCon=new DatabaseConnector(ctx);
            dbCon.open();
            dbCon.add_new_str(deistvii,"deistv");
            dbCon.close();
        }
        return deistvii;
    }


    /**
     * Loads the rows of the table named tableIzbr, whose flag column points back into the deistv
     * resources, and rebuilds each row as a tipe 3 item. Name and icon come from deistv_name and
     * Deistvie.resId, not from stored values. The table name is kept in activityName_or_ssilka,
     * dop carries znachen unless uslznachen is -1, and dop2 carries the row's _id.
     */
    public static ArrayList<Visitka> load_deistv(Context ctx, String tableIzbr){
        ArrayList<Visitka> deistvii=new ArrayList<Visitka>();
        String[] nazvanija=ctx.getResources().getStringArray(R.array.deistv_name);
        int[] ikonki = Deistvie.resId;
        DatabaseConnector dbCon=new DatabaseConnector(ctx);
        dbCon.open();
        Cursor cursor=dbCon.getAll(tableIzbr);
        if(cursor!=null&&cursor.moveToFirst()){
            int flag_id_ColIndex=cursor.getColumnIndex("flag");
            int uslovie_ColIndex=cursor.getColumnIndex("uslznachen");
            int znachen_ColIndex=cursor.getColumnIndex("znachen");
            int id_ColIndex=cursor.getColumnIndex("_id");
            do{
                int dop2;
                int uslovie;
                // Stored flags are one-based, so flag 5 selects index 4 in nazvanija and ikonki; a
                // flag of 0 or one past the arrays would index out of range.
                int flagID=(cursor.getInt(flag_id_ColIndex))-1;
                uslovie=cursor.getInt(uslovie_ColIndex);
                int dop;
                // uslznachen -1 marks a row without a value; dop is then -1 and znachen is not
                // read.
                if(uslovie==-1){
                    dop=-1;
                }else{
                    dop=cursor.getInt(znachen_ColIndex);
                }
                dop2=cursor.getInt(id_ColIndex);
                //начало Visitka
                Drawable finalIcon=ctx.getResources().getDrawable(ikonki[flagID]);
                Bitmap logotip=Bitmap.createBitmap(finalIcon.getIntrinsicWidth(),finalIcon.getIntrinsicHeight(),Bitmap.Config.ARGB_8888);
                Canvas canvas=new Canvas(logotip);
                finalIcon.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
                finalIcon.draw(canvas);
                String ikona=ConvertImage.toBase64(logotip);
                Visitka visitka=new Visitka(nazvanija[flagID],null,ikona,null,null,null,"",tableIzbr,flagID+1,3);
                //конец Visitka
                visitka.dop=dop;
                visitka.dop2=dop2;
                deistvii.add(visitka);
            }while (cursor.moveToNext());
        }
        cursor.close();
        dbCon.close();
        return deistvii;
    }


    /**
     * Reads the comands table into tipe 6 items with no icon. The row _id, as a string, goes into
     * packageName_or_id, which addIzbrDb and deletEl pass to sverka_id to find the same command
     * again.
     */
    public static ArrayList<Visitka> load_comands(Context ctx){
        ArrayList<Visitka> comands=new ArrayList<Visitka>();
        DatabaseConnector dbCon=new DatabaseConnector(ctx);
        dbCon.open();
        Cursor cursor=dbCon.getAll("comands");
        if(cursor!=null&&cursor.moveToFirst()){
            int _id_colIndex=cursor.getColumnIndex("_id");
            int name_colIndex=cursor.getColumnIndex("name");
            int golos_one_colIndex=cursor.getColumnIndex("golos_one");
            int golos_two_colIndex=cursor.getColumnIndex("golos_two");
            int golos_three_colIndex=cursor.getColumnIndex("golos_three");
            int activity_ssilka_colIndex=cursor.getColumnIndex("activityName_ssilka");
            do{
                Visitka visitka=new Visitka(cursor.getString(name_colIndex),null,null,
                        cursor.getString(golos_one_colIndex),cursor.getString(golos_two_colIndex),cursor.getString(golos_three_colIndex),
                        String.valueOf(cursor.getInt(_id_colIndex)),cursor.getString(activity_ssilka_colIndex),-1,6);
                comands.add(visitka);
            }while(cursor.moveToNext());
        }
        cursor.close();
        dbCon.close();
        return comands;
    }


    /**
     * Reads favourites, which mix every tipe, and restores each row according to its tipe column.
     */
    public static ArrayList<Visitka> load_izbrannoe(Context ctx){
        ArrayList<Visitka> izbrannoe=new ArrayList<Visitka>();
        DatabaseConnector dbCon=new DatabaseConnector(ctx);
        dbCon.open();
        Cursor cursor=dbCon.getAll("izbrannoe");
        if(cursor!=null&&cursor.moveToFirst()){
            int name_colIndex=cursor.getColumnIndex("name");
            int ikon_colIndex=cursor.getColumnIndex("ikon");
            int golos_one_colIndex=cursor.getColumnIndex("golos_one");
            int golos_two_colIndex=cursor.getColumnIndex("golos_two");
            int golos_three_colIndex=cursor.getColumnIndex("golos_three");
            int packege_activ_colIndex=cursor.getColumnIndex("packageName_id");
            int activ_ssilka_colIndex=cursor.getColumnIndex("activityName_ssilka");
            int flag_colIndex=cursor.getColumnIndex("flag");
            int tipe_colIndex=cursor.getColumnIndex("tipe");
            do{
                Visitka visitka;
                int tipe=cursor.getInt(tipe_colIndex);
                String ikonki=null;
                int flags_int;
                String packege_activ;
                int id_colIndex;
                // tipe 0 and 1 keep icon and package with flag -1; 2 and 3 also read the flag,
                // which is their key; 6 takes packageName_or_id from this row's own _id and leaves
                // the icon null; any other tipe keeps only the package.
                switch(tipe){
                    case 0:
                        //tipe=0
                        ikonki=cursor.getString(ikon_colIndex);
                        packege_activ=cursor.getString(packege_activ_colIndex);
                        flags_int=-1;
                        break;
                    case 1:
                        //tipe=1
                        ikonki=cursor.getString(ikon_colIndex);
                        packege_activ=cursor.getString(packege_activ_colIndex);
                        flags_int=-1;
                        break;
                    case 2:
                        //tipe=2
                        ikonki=cursor.getString(ikon_colIndex);
                        packege_activ=cursor.getString(packege_activ_colIndex);
                        flags_int=cursor.getInt(flag_colIndex);
                        break;
                    case 3:
                        //tipe=3
                        ikonki=cursor.getString(ikon_colIndex);
                        packege_activ=cursor.getString(packege_activ_colIndex);
                        flags_int=cursor.getInt(flag_colIndex);
                        break;
                    case 6:
                        //tipe=6
                        id_colIndex=cursor.getColumnIndex("_id");
                        packege_activ=cursor.getString(id_colIndex);
                        flags_int=-1;
                        break;
                    default:
                        packege_activ=cursor.getString(packege_activ_colIndex);
                        flags_int=-1;
                }
                visitka=new Visitka(cursor.getString(name_colIndex),null,ikonki,
                        cursor.getString(golos_one_colIndex),cursor.getString(golos_two_colIndex),cursor.getString(golos_three_colIndex),
                        packege_activ,cursor.getString(activ_ssilka_colIndex),flags_int,tipe);
                izbrannoe.add(visitka);
            }while(cursor.moveToNext());
        }
        cursor.close();
        dbCon.close();
        return izbrannoe;
    }


    /**
     * Adds visitka to favourites unless a row with the same key is already there, and returns
     * whether it was added. The key depends on tipe: the id for commands (6), the flag for
     * settings and deistv (2, 3), and packageName_or_id for the rest.
     */
    public static boolean addIzbrDb(Visitka visitka, Context ctx){
        boolean rezultat;
        DatabaseConnector dbCon=new DatabaseConnector(ctx);
        dbCon.open();
        Cursor cursor;
        if(visitka.tipe==6){
            cursor=dbCon.sverka_id(visitka.packageName_or_id,"izbrannoe");
        }else if(visitka.tipe==2|visitka.tipe==3){
            cursor=dbCon.sverka_flag(visitka.flag,"izbrannoe");
        }else{
            cursor=dbCon.sverka_packageName_id(visitka.packageName_or_id,"izbrannoe");
        }
        // Any match counts as a duplicate, so adding the same app twice returns false the second
        // time and leaves the table unchanged.
        if(cursor.getCount()>0){
            rezultat=false;
        }else{
            dbCon.add_new_str(visitka,"izbrannoe");
            rezultat=true;
        }
        cursor.close();
        dbCon.close();
        return rezultat;
    }


    /**
     * The tables of the lists, by view: 0 apps, 1 contacts, 2 settings, 3 actions, 4 commands,
     * 5 favourites.
     */
    static final String[] TABLI={"prilogen","kontaktov","nastroek","deistv","comands","izbrannoe"};

    /**
     * Finds visitka's row in the table of list view (TABLI), by the field that table keys it by.
     * Any other view gives null.
     */
    static Cursor sverkaStr(int view, Visitka visitka, DatabaseConnector dbCon){
        Cursor cursor=null;
        // Each view is looked up by the key its rows are told apart by; flag values are only
        // distinct within one table, so the table name is always passed along.
        switch (view){
            case 0:
                //Priloжenia
                cursor=dbCon.sverka_packageName_id(visitka.packageName_or_id, "prilogen");
                break;
            case 1:
                //Kontaktov
                cursor=dbCon.sverka_packageName_id(visitka.packageName_or_id, "kontaktov");
                break;
            case 2:
                //Nastroek
                cursor=dbCon.sverka_flag(visitka.flag,"nastroek");
                break;
            case 3:
                //Deistvii
                cursor=dbCon.sverka_flag(visitka.flag,"deistv");
                break;
            case 4:
                //lichnix
                cursor=dbCon.sverka_id(visitka.packageName_or_id,"comands");
                break;
            // Favourites use the same tipe rule as addIzbrDb, so the row found here is the one
            // that blocked a duplicate there.
            case 5:
                //Izbrannoe
                if(visitka.tipe==6){
                    //tipe=6
                    cursor=dbCon.sverka_id(visitka.packageName_or_id,"izbrannoe");
                }else if(visitka.tipe==2|visitka.tipe==3){
                    //tipe=2|tipe=3
                    cursor=dbCon.sverka_flag(visitka.flag,"izbrannoe");
                }else{
                    cursor=dbCon.sverka_packageName_id(visitka.packageName_or_id,"izbrannoe");
                }
                break;
        }
        return cursor;
    }

    /**
     * Deletes visitka's row from the table of the given view and returns true only when that row
     * was found. Before each delete, sverkaSlov is called with the item's three golos words and
     * row id. Deleting a command from the commands view also passes its activityName_or_ssilka to
     * deleteTbl and removes its favourites entry. Other views delete only from their own table.
     */
    public static boolean deletEl(int view, Visitka visitka, Context ctx){
        boolean dan=false;
        DatabaseConnector dbCon=new DatabaseConnector(ctx);
        dbCon.open();
        Cursor cursor=sverkaStr(view,visitka,dbCon);
        // A view outside 0 to 5 gives a null cursor, so TABLI is indexed only for valid views and
        // the method returns false.
        if(cursor!=null&&cursor.moveToFirst()){
            String tabl=TABLI[view];
            int id_colIndex=cursor.getColumnIndex("_id");
            int id=cursor.getInt(id_colIndex);
            String[] golosa={visitka.golos_one,visitka.golos_two,visitka.golos_three};
            dbCon.sverkaSlov(golosa,tabl,id);
            // Both conditions are needed: a command deleted from the favourites view (view 5)
            // removes only its favourites row.
            if(visitka.tipe==6&view==4){
                //tipe=6
                dbCon.deleteTbl(visitka.activityName_or_ssilka);
                Cursor cursorIzbrannoe=dbCon.sverka_id(visitka.packageName_or_id,"izbrannoe");
                if(cursorIzbrannoe.moveToFirst()){
                    int id_izbrannoe_ColIndex=cursorIzbrannoe.getColumnIndex("_id");
                    int id_izbrannoe=cursorIzbrannoe.getInt(id_izbrannoe_ColIndex);
                    String[] golosa_izbrannoe={visitka.golos_one,visitka.golos_two,visitka.golos_three};
                    dbCon.sverkaSlov(golosa_izbrannoe,"izbrannoe",id_izbrannoe);
                    dbCon.delete_po_id(id_izbrannoe,"izbrannoe");
                }
                cursorIzbrannoe.close();
            }
            // The row in the view's own table is deleted last, after any favourites cleanup.
            dbCon.delete_po_id(id,tabl);
            dan=true;
        }
        if(cursor!=null){
            cursor.close();
        }
        dbCon.close();
        return dan;
    }


    /**
     * Rebuilds visitka from the device, keeping its golos words, keys, flag and tipe. It returns
     * null when the item can no longer be found or its tipe is neither 0 nor 1. For an app, the
     * stored package and activity are resolved as an explicit launcher intent to refresh label and
     * icon. For a contact, the provider row with the stored id refreshes name, photo URI, account
     * icon and getName2 detail.
     */
    public static Visitka getVisObn(Visitka visitka,Context ctx){
        Visitka visObn=null;
        switch (visitka.tipe) {
            case 0:
                //Приложения
                Intent mainIntent=new Intent(Intent.ACTION_MAIN,null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setComponent(new ComponentName(visitka.packageName_or_id, visitka.activityName_or_ssilka));
                final PackageManager packman=ctx.getPackageManager();
                List<ResolveInfo> spisok=packman.queryIntentActivities(mainIntent,0);
                // An empty result means the stored component no longer resolves, and visObn stays
                // null.
                if(spisok.size()!=0){
                    ResolveInfo res=spisok.get(0);
                    String nameApplik=res.loadLabel(packman).toString();
                    String logotip;
                    try {
                        Drawable icon=res.loadIcon(packman);
                        BitmapDrawable iconka=(BitmapDrawable) icon;
                        Bitmap ico=iconka.getBitmap();
                        logotip=ConvertImage.toBase64(ico);
                    }catch (Exception e){
                        BitmapDrawable finalIcon=(BitmapDrawable) ctx.getResources().getDrawable(R.mipmap.android);
                        Bitmap imeg=finalIcon.getBitmap();
                        logotip=ConvertImage.toBase64(imeg);
                    }
                    visObn=new Visitka(nameApplik,null,logotip,visitka.golos_one,visitka.golos_two,visitka.golos_three,
                            visitka.packageName_or_id,visitka.activityName_or_ssilka,visitka.flag,visitka.tipe);
                }
                break;
            case 1:
                //Контакты
                ContentResolver cr=ctx.getContentResolver();
                Cursor rezultat=null;
                String id=visitka.packageName_or_id;
                String name="";
                String ikona="";
                String kontakt="";
                String uri="person";
                String cond="_id = ?";
                String[] colvo_dannix=new String[]{id};
                rezultat=cr.query(ContactsContract.Contacts.CONTENT_URI,null,cond,colvo_dannix,null);
                if((rezultat!=null)|(rezultat.getCount()>0)){
                    if(rezultat.moveToFirst()){
                        int nameColIndex=rezultat.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        int uriindex=rezultat.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
                        int idColIndex=rezultat.getColumnIndex(ContactsContract.Contacts._ID);
                        boolean vIkona=false;
                        if(uriindex!=-1){
                            long photoid=rezultat.getLong(uriindex);
                            if(photoid==0){
                                vIkona=false;
                            }else{
                                vIkona=true;
                            }
                        }
                        if(vIkona){
                            if(idColIndex==-1){
                                vIkona=false;
                            }
                        }
                        // Without a photo or without an _id column the link stays "person",
                        // matching what load_kont_device stores.
                        if(vIkona){
                            Uri person_uri=ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,rezultat.getLong(idColIndex));
                            uri=person_uri.toString();
                        }
                        //аккаунт
                        String[][] tipe_icon_package_name_label=getIcon(cr, ctx);
                        String idColis=ContactsContract.RawContacts.CONTACT_ID+" = ?";
                        String[] arrat_who=new String[]{id};
                        Cursor raw_cursor=cr.query(ContactsContract.RawContacts.CONTENT_URI,null,idColis,arrat_who,null);
                        raw_cursor.moveToFirst();
                        int account_type_and_data_set=raw_cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE_AND_DATA_SET);
                        if(account_type_and_data_set!=-1){
                            String aval=raw_cursor.getString(account_type_and_data_set);
                            for(int i=0; i<tipe_icon_package_name_label.length;i++){
                                if(tipe_icon_package_name_label[i][0].equals(aval)){
                                    ikona=tipe_icon_package_name_label[i][1];
                                    i=tipe_icon_package_name_label.length;
                                }
                            }
                        }
                        raw_cursor.close();
                        name=rezultat.getString(nameColIndex);
                        // Name and detail are read fresh, so a contact whose company changed shows
                        // the new one.
                        kontakt=getName2(id,cr);
                        visObn=new Visitka(name,kontakt,ikona,visitka.golos_one,visitka.golos_two,visitka.golos_three,id,uri,visitka.flag,visitka.tipe);
                    }
                    rezultat.close();
                }
                break;
        }
        return visObn;
    }


    /**
     * Refreshes a stored app or contact. If it no longer exists on the device, it is removed from
     * its table and from favourites. Otherwise both rows are updated. Settings, actions and
     * commands (a favourites list refreshes them too) have nothing on the device to be refreshed
     * from and stay as they are.
     */
    public static Visitka obnovitEl(Visitka visitka,Context ctx){
        if(visitka.tipe!=0&visitka.tipe!=1){
            return visitka;
        }
        // The device lookup runs before the database is opened; a null result selects the delete
        // path below.
        Visitka visObn=getVisObn(visitka,ctx);
        DatabaseConnector dbCon=new DatabaseConnector(ctx);
        dbCon.open();
        Cursor cursor;
        // Apps and contacts are both found by packageName_or_id, which holds a package name for
        // tipe 0 and a contact id for tipe 1.
        if(visitka.tipe==0){
            cursor=dbCon.sverka_packageName_id(visitka.packageName_or_id,"prilogen");
        }else{
            cursor=dbCon.sverka_packageName_id(visitka.packageName_or_id,"kontaktov");
        }

        if(visObn==null){
            //удаление из БД
            if(cursor.moveToFirst()){
                int id_ColIndex=cursor.getColumnIndex("_id");
                int id=cursor.getInt(id_ColIndex);
                String tabl="kontaktov";
                if(visitka.tipe==0){
                    tabl="prilogen";
                }
                String[] golosa={visitka.golos_one,visitka.golos_two,visitka.golos_three};
                // sverkaSlov gets the golos words and row id before the row is deleted, the same
                // order deletEl uses.
                dbCon.sverkaSlov(golosa,tabl,id);
                dbCon.delete_po_id(id,tabl);
            }
            cursor.close();
            dbCon.close();
            //поиск в избранном
            dbCon.open();
            Cursor cursorIzbr=dbCon.sverka_packageName_id(visitka.packageName_or_id,"izbrannoe");
            if(cursorIzbr.moveToFirst()){
                int id_colIndex=cursorIzbr.getColumnIndex("_id");
                int id=cursorIzbr.getInt(id_colIndex);
                String tabl="izbrannoe";
                String[] golosa={visitka.golos_one,visitka.golos_two,visitka.golos_three};
                dbCon.sverkaSlov(golosa,tabl,id);
                dbCon.delete_po_id(id,tabl);
            }
            cursorIzbr.close();
            dbCon.close();
        }else{
            //обновление в БД
            if(cursor.moveToFirst()){
                int id_ColIndex=cursor.getColumnIndex("_id");
                int id=cursor.getInt(id_ColIndex);
                if(visitka.tipe==0){
                    // update_str gets the found row id together with visObn, which carries the old
                    // golos words, keys and flag along with the refreshed name and icon.
                    dbCon.update_str(id,visObn,"prilogen");
                }else{
                    dbCon.update_str(id,visObn,"kontaktov");
                }
            }
            cursor.close();
            dbCon.close();
            //поиск в избранном
            dbCon.open();
            Cursor cursorIzbr=dbCon.sverka_packageName_id(visitka.packageName_or_id,"izbrannoe");
            if(cursorIzbr.moveToFirst()){
                int id_colIndex=cursorIzbr.getColumnIndex("_id");
                int id=cursorIzbr.getInt(id_colIndex);
                dbCon.update_str(id,visObn,"izbrannoe");
            }
            cursorIzbr.close();
            dbCon.close();
        }
        // Callers get null when the item was removed, otherwise the refreshed copy.
        return visObn;
    }


    /**
     * Appends a whole list to the table for vid 0 to 3 in one add_new_str call; any other vid
     * opens and closes the connection without writing.
     */
    public static void addEl(int vid,ArrayList<Visitka> masiiv,Context ctx){
        DatabaseConnector dbCon=new DatabaseConnector(ctx);
        dbCon.open();
        switch (vid){
            case 0:
                dbCon.add_new_str(masiiv,"prilogen");
                break;
            case 1:
                dbCon.add_new_str(masiiv,"kontaktov");
                break;
            case 2:
                dbCon.add_new_str(masiiv,"nastroek");
                break;
            case 3:
                dbCon.add_new_str(masiiv,"deistv");
                break;
        }
        dbCon.close();
    }

    //проверка на наличие доступов
    public static boolean hasPermissions(Context context,String permiss) {
        // checkCallingOrSelfPermission passes when either this app or the process of a binder call
        // being handled holds the permission; the single permission is wrapped in an array, and
        // true means it is granted.
        String[] permissions={permiss};
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
