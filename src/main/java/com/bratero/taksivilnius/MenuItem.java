/*
 * Plain holder for one menu entry: a drawable resource id, a label, and one of the TYPE_ codes
 * below.
 */
package com.bratero.taksivilnius;

public class MenuItem {

	static final int TYPE_SETTINGS = 1;
	static final int TYPE_ABOUT = 2;
	static final int TYPE_HISTORY = 3;
	static final int TYPE_CALCULATOR = 4;
	static final int TYPE_HELP = 5;
	static final int TYPE_CALL = 6;

	String Name;
	Integer Image;
	Integer Type;

	public MenuItem(Integer image, String name, Integer type)
	{
		Image = image;
		Name = name;
		Type = type;
	}
}
