/*
 * Holds one item's name, URL, date and content type, all kept as plain strings.
 */
package esa.co.za.models;

public class ESSItemModel {
    public String name,URL,date,contentType;
}
