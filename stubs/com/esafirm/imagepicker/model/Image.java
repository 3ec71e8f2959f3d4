/*
 * Stand-in for the image picker's model.Image (com.esafirm.imagepicker, not served): one picked
 * image, as a readable file.
 */
package com.esafirm.imagepicker.model;

public class Image {
    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
