/*
 * Holds a points category's name and its integer system identifier.
 */
package esa.co.za.models;

public class MyPointsCategoryModel {
    public String name;
    public int systemID;
}
