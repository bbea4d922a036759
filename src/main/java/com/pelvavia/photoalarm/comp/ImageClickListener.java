/*
 * Forwards a click to a Util.OnClickImage callback, passing the view given at construction, not
 * the clicked one, plus the holder's thumbnail and null.
 */
package com.pelvavia.photoalarm.comp;

import android.view.View;

import net.yazeed44.imagepicker.util.Util;

class ImageClickListener implements View.OnClickListener {

	final ImageAdapter.ImageViewHolder owner;
	final Util.OnClickImage listener;
	final View view;

	ImageClickListener(ImageAdapter.ImageViewHolder owner, Util.OnClickImage listener, View view) {
		this.owner = owner;
		this.listener = listener;
		this.view = view;
	}

	@Override
	public void onClick(View v) {
		this.listener.onClickImage(this.view, this.owner.thumbnail, null);
	}
}
