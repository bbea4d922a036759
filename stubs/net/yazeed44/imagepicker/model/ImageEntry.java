/*
 * Stand-in for the image picker library net.yazeed44.imagepicker (not served by any registry),
 * written for PhotoAlarm: one image of the picker, by file path.
 */
package net.yazeed44.imagepicker.model;

import android.net.Uri;

public class ImageEntry {
    public String path;
    public boolean isPicked;

    private ImageEntry(String path) {
        this.path = path;
    }

    /**
     * An unpicked entry for a file Uri, whose path is the Uri's path.
     */
    public static ImageEntry from(Uri uri) {
        return new ImageEntry(uri.getPath());
    }
}
