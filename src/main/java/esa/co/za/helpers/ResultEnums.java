/*
 * Holds one static int that is never assigned here, so it starts at 0; it is not final and can be
 * changed from anywhere.
 */
package esa.co.za.helpers;

public class ResultEnums {
    public static int BACK_RESULT;
}
