/*
 * Pairs a shop section id with its name.
 */
package esa.co.za.models;

public class IdeaShopSectionModel {
    public long shopSectionID;
    public String name;
}
