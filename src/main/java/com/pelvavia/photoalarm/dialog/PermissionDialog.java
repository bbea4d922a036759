/*
 * Shows the permission notice layout inside the base dialog under a fixed title; its OK button
 * closes the dialog through PermissionClickListener.
 */
package com.pelvavia.photoalarm.dialog;

import android.content.Context;
import android.view.View;

import com.pelvavia.photoalarm.R;

public class PermissionDialog extends BaseDialog {

    public PermissionDialog(Context context) {
        super(context);
        setContentView(R.layout.popup_permission);
        setTitle("앱 접근권한 안내");
        
        View v = findViewById(R.id.btn_ok);
        v.setOnClickListener(new PermissionClickListener(this));
        
    }

}
