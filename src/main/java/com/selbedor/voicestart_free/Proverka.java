/*
 * Holds four string fields, type, pacname, icon and name, all set by its one constructor.
 */
package com.selbedor.voicestart_free;

public class Proverka {

	String type;
	String pacname;
	String icon;
	String name;

	public Proverka(String type, String pacname, String icon, String name) {
		this.type = type;
		this.pacname = pacname;
		this.name = name;
		this.icon = icon;
	}

}
