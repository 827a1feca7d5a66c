/*
 * Holds one static string whose value is the same text as its field name; the field is not final,
 * so it can be reassigned.
 */
package esa.co.za.helpers;

public class BroadcastEnums {
    public static String FOLLOWER_ACCEPT = "FOLLOWER_ACCEPT";
}
