/*
 * Holds one scored match from a search: the table string, entry id and type, word count, weight
 * and the index of the dictated string it came from. compareTo sorts higher weights first.
 * Parcelable support lets lists of results travel in Bundles, with the fields written and read in
 * one fixed order.
 */
package com.selbedor.voicestart_free;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchRezult implements Comparable<Object>, Parcelable {

    String tbl;
    int id;
    int tipe;
    int count_slov;
    /**
     * Match weight used for ordering; compareTo compares this field only.
     */
    float ves = 0.0f;
    float popr; //Коэфициент попровки
    /**
     * One flag per word of the entry, sized by count_slov.
     */
    boolean[] sovp;
    int countSovp = 0;
    int indStrZapr; //индекс функции в списке надиктованных

    public  SearchRezult(String tbl, int id, int tipe, int count_slov, int indStr){
        this.tbl = tbl;
        this.id = id;
        this.tipe = tipe;
        this.count_slov = count_slov;
        indStrZapr =indStr;

        sovp  = new boolean[count_slov];
        // Starts at 3/count_slov, so four words give 0.75; a count of 0 gives Infinity and an
        // empty sovp.
        ves   = 3.0f/count_slov;
        popr  = ves;
        countSovp = 1;
    }

    /**
     * Returns 1 when this weight is lower, so a sorted list has the best match first. Equal
     * weights return 0, and an argument that is not a SearchRezult throws ClassCastException.
     */
    public int compareTo(Object a1) {
        int ret=0;
        float a1v = ((SearchRezult) a1).ves;
        if(ves<a1v)
            ret=1;
        else if(ves>a1v)
            ret=-1;

        return ret;
    }

    public static final Parcelable.Creator<SearchRezult> CREATOR = new Parcelable.Creator<SearchRezult>() {

        public SearchRezult createFromParcel(Parcel parcel) {
            return new SearchRezult(parcel);
        }

        public SearchRezult[] newArray(int size) {
            return new SearchRezult[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to one method
     * needs the same change in the other.
     */
    public SearchRezult(Parcel parcel){
        tbl = parcel.readString();
        id = parcel.readInt();
        tipe = parcel.readInt();
        count_slov = parcel.readInt();
        ves = parcel.readFloat();
        popr = parcel.readFloat();
        sovp = parcel.createBooleanArray();
        countSovp = parcel.readInt();
        indStrZapr = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(tbl);
        out.writeInt(id);
        out.writeInt(tipe);
        out.writeInt(count_slov);
        out.writeFloat(ves);
        out.writeFloat(popr);
        out.writeBooleanArray(sovp);
        out.writeInt(countSovp);
        out.writeInt(indStrZapr);
    }
}
