/*
 * Holds one list entry: names, ikon, three golos strings, identifiers, a flag, the tipe code and
 * three dop integers that start at -1. Entries sort through compareTo and move between Android
 * components as a Parcelable, with writeToParcel and the Parcel constructor handling every field
 * in one fixed order.
 */
package com.selbedor.voicestart_free;

import android.os.Parcel;
import android.os.Parcelable;

public class Visitka implements Comparable<Object>, Parcelable{
String name_one;//Наименование
String name_two;
String ikon;
String golos_one;
String golos_two;
String golos_three;
String packageName_or_id;
int flag;
int tipe;
    String activityName_or_ssilka;
    /**
     * -1 means unset; compareTo sorts by name only when both entries have dop -1.
     */
    int dop=-1,dop2=-1,dop3=-1;

    //0-приложение 1-конктакт 2-Спецязык 3-Ускоритель 4-Ист спецязык 5-OES Screen off

    public String packageNameDop;

    /**
     * This constructor leaves packageNameDop null and all three dop fields at -1.
     */
    public Visitka(String name_one, String name_two,String ikon,
                    String golos_one,String golos_two,
                   String golos_three,String packageName_or_id, String activityName_or_ssilka,int flag, int tipe){
        this.name_one=name_one;
        this.name_two=name_two;
        this.ikon=ikon;
        this.golos_one=golos_one;
        this.golos_two=golos_two;
        this.golos_three=golos_three;
        this.packageName_or_id =packageName_or_id;
        this.activityName_or_ssilka =activityName_or_ssilka;
        this.flag=flag;
        this.tipe=tipe;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with packageNameDop between
     * packageName_or_id and activityName_or_ssilka; changing one order without the other shifts
     * every later field.
     */
    public Visitka(Parcel in){
        name_one=in.readString();
        name_two=in.readString();
        ikon=in.readString();
        golos_one=in.readString();
        golos_two=in.readString();
        golos_three=in.readString();
        packageName_or_id =in.readString();
        packageNameDop=in.readString();
        activityName_or_ssilka =in.readString();
        flag=in.readInt();
        tipe=in.readInt();
        dop=in.readInt();
        dop2=in.readInt();
        dop3=in.readInt();
    }

    @Override
    public int compareTo(Object obj) {
        // Order by dop; if both dop are -1, by the first letter of name_one. Entries without a name come first.
        Visitka ver = (Visitka)obj;
        int int1=-1,int2=-1;
        char ch1=0,ch2=0;
        int b1=0;
        // b1 becomes 1 only for a non-null, non-empty name_one; a null or empty name throws in
        // charAt and leaves b1 at 0.
        try{
            int1=dop;
            ch1=name_one.charAt(0);
            b1=1;}catch (Exception ex){}
        int b2=0;
        try{
            int2=ver.dop;
            ch2=ver.name_one.charAt(0);
            b2=1;}catch (Exception ex){}

        if ((b1&b2)!=0){
        // If only one dop is -1, the numeric branch puts it first: dop 3 against -1 returns 1.
        // Equal first letters or equal dop values return 0.
        if ((int1==-1)&(int2==-1)){
            if (ch1<ch2)  return -1;
            if (ch1>ch2)  return 1;
        }else
        {
            if (int1<int2)  return -1;
            if (int1>int2)  return 1;
        }
        }else if ((b1^b2)!=0)
            if (b1==0) return -1;
        else
        if (b2==0) return 1;

        return 0;
    }

    public static final Parcelable.Creator<Visitka> CREATOR = new Parcelable.Creator<Visitka>() {
        public Visitka createFromParcel(Parcel in) {
            return new Visitka(in);
        }

        public Visitka[] newArray(int size) {
            return new Visitka[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name_one);
        dest.writeString(name_two);
        dest.writeString(ikon);
        dest.writeString(golos_one);
        dest.writeString(golos_two);
        dest.writeString(golos_three);
        dest.writeString(packageName_or_id);
        dest.writeString(packageNameDop);
        dest.writeString(activityName_or_ssilka);
        dest.writeInt(flag);
        dest.writeInt(tipe);
        dest.writeInt(dop);
        dest.writeInt(dop2);
        dest.writeInt(dop3);
    }
}
