/*
 * Holds a subtype's name, instructions and descriptions text.
 */
package esa.co.za.models;

public class IdeaSubTypeModel {
    public String name, instructions,descriptions;
}
