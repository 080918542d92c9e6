/*
 * Mutable row of a String key and value, an int rowId and a long hash.
 */
package com.syvonix.lib.applet.db.entity;

public class KVEntity {

    public int rowId;

    public String key;

    public String value;

    public long hash;
}
