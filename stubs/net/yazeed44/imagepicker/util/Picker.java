/*
 * Stand-in for the image picker library net.yazeed44.imagepicker (not served by any registry),
 * written for PhotoAlarm: the pick options and their builder.
 */
package net.yazeed44.imagepicker.util;

import android.content.Context;

import java.util.ArrayList;

import net.yazeed44.imagepicker.model.ImageEntry;

/**
 * Options of one pick. A subclass posts them in an Events.OnPublishPickOptionsEvent and starts the
 * picker screen.
 */
public class Picker {
    public final Context context;
    public final PickListener pickListener;
    /**
     * Most images that can be picked at once.
     */
    public final int limit;

    protected Picker(Builder builder) {
        this.context = builder.context;
        this.pickListener = builder.pickListener;
        this.limit = builder.limit;
    }

    public interface PickListener {
        void onPickedSuccessfully(ArrayList<ImageEntry> images);

        void onCancel();
    }

    public enum PickMode {
        MULTIPLE_IMAGES
    }

    public static class Builder {
        private final Context context;
        private final PickListener pickListener;
        private int limit;

        /**
         * The picker screen's theme comes from its manifest entry, so themeResId is not kept.
         */
        public Builder(Context context, PickListener pickListener, int themeResId) {
            this.context = context;
            this.pickListener = pickListener;
        }

        /**
         * The picker screen always picks multiple images, so the mode is not kept.
         */
        public Builder setPickMode(PickMode pickMode) {
            return this;
        }

        public Builder setLimit(int limit) {
            this.limit = limit;
            return this;
        }

        /**
         * The picker screen has no camera capture, so there is nothing to disable.
         */
        public Builder disableCaptureImageFromCamera() {
            return this;
        }

        public Picker build() {
            return new Picker(this);
        }
    }
}
