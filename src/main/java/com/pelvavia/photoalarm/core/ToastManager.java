package com.pelvavia.photoalarm.core;

import android.widget.Toast;

/**
 * A helper class to manage the toast using a static field
 */

public class ToastManager {
    /**
     * The last toast given to setToast, or null. cancelToast both hides it and forgets it.
     */
    private static Toast toast;

    public static void cancelToast() {
        if (toast != null) toast.cancel();
        toast = null;
    }

    public static void setToast(Toast newToast) {
        if (toast != null) toast.cancel(); // only one toast is kept at a time
        toast = newToast;
    }
}
