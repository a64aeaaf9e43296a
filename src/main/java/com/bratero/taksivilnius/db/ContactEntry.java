/*
 * Holds a name and an address as two public strings.
 */
package com.bratero.taksivilnius.db;

public class ContactEntry 
{
	public String mName;
	public String mAddress;
}
