/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.pelvavia.photoalarm.page.imagepicker;

class ImagePickerPlaceholder {
}
