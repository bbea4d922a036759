/*
 * Starts the custom ImagePickerActivity in place of the library's own picker screen. The
 * constructor is private, so a launcher can only come from ImagePickerBuilder.build. launch posts
 * the pick options as a sticky EventBus event before starting the activity. The picker can still
 * receive them when it subscribes after it starts.
 */
package com.pelvavia.photoalarm.page.imagepicker;

import android.content.Context;
import android.content.Intent;

import lib.util.common.tools.DebugLog;

import net.yazeed44.imagepicker.util.Events;
import net.yazeed44.imagepicker.util.Picker;

import org.greenrobot.eventbus.EventBus;

public class ImagePickerLauncher extends Picker
{

    private ImagePickerLauncher(Picker.Builder builder)
    {
        super(builder);
    }

    public void launch()
    {
        DebugLog.log(">> startImagePickerActivity");
        EventBus.getDefault().postSticky(new Events.OnPublishPickOptionsEvent(this));
        final Intent intent = new Intent(context, ImagePickerActivity.class);
        context.startActivity(intent);
    }

    public static class ImagePickerBuilder extends Picker.Builder
    {
        public ImagePickerBuilder(Context context, PickListener mPickListener, int numPickLimit)
        {
            super(context, mPickListener, numPickLimit);
        }

        @Override
        public ImagePickerLauncher build()
        {
            return new ImagePickerLauncher(this);
        }

    }
}
