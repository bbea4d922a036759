/*
 * Stand-in for the image picker library net.yazeed44.imagepicker (not served by any registry),
 * written for PhotoAlarm: the events posted on the default EventBus.
 */
package net.yazeed44.imagepicker.util;

import net.yazeed44.imagepicker.model.ImageEntry;

public class Events {

    /**
     * Posted sticky before the picker screen starts; the screen reads its options from it.
     */
    public static class OnPublishPickOptionsEvent {
        public final Picker options;

        public OnPublishPickOptionsEvent(Picker options) {
            this.options = options;
        }
    }

    public static class OnPickImageEvent {
        public final ImageEntry imageEntry;

        public OnPickImageEvent(ImageEntry imageEntry) {
            this.imageEntry = imageEntry;
        }
    }

    public static class OnUnpickImageEvent {
        public final ImageEntry imageEntry;

        public OnUnpickImageEvent(ImageEntry imageEntry) {
            this.imageEntry = imageEntry;
        }
    }
}
