/*
 * Holds one entry's name, icon, type, package name and numeric id, all set once in the
 * constructor.
 */
package com.selbedor.voicestart_free;

public class Funkcii {
    String name;
    String ikon;
    String type;
    long idRaw;
    String pacName;

    public Funkcii (String ikon, String type, String pacName,String name, long idRaw){
        this.ikon =ikon;
        this.type =type;
        this.idRaw =idRaw;
        this.pacName =pacName;
        this.name =name;
    }

}
