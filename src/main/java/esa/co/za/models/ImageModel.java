/*
 * Pairs an employee id with image data kept as a string; both are set through the constructor.
 */
package esa.co.za.models;

public class ImageModel {
    public long employeeID;
    public String imageData;

    public ImageModel(long employeeID, String imageData) {
        this.employeeID = employeeID;
        this.imageData = imageData;
    }
}
