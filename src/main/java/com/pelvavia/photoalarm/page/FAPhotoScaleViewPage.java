/*
 * Displays one image full screen in a zoomable, subsampling view. onCreate reads the file path
 * from the intent extra "EXTRA_PARAM_STR" and loads it with ImageSource.uri. It sets the starting
 * rotation from ImageUtil.getOrientation on the same path, and the close button is wired to a
 * ScaleViewCloseListener.
 */
package com.pelvavia.photoalarm.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.pelvavia.photoalarm.R;

import lib.common.core.base.BaseActivity;
import lib.util.common.tools.ImageUtil;

public class FAPhotoScaleViewPage extends BaseActivity {
	private SubsamplingScaleImageView imageView;
	private String imagePath = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.page_photoscaleview);
		
		Intent intent = this.getIntent();
		imagePath = intent.getStringExtra("EXTRA_PARAM_STR");

		imageView = (SubsamplingScaleImageView) findViewById(R.id.imageView);

		imageView.setImage(ImageSource.uri(imagePath));
		imageView.setDrawingCacheEnabled(true);

		//첫 화면 회전 값 지정
		int orientation = ImageUtil.getOrientation(imagePath);
		imageView.setOrientation(orientation);

		findViewById(R.id.btn_close).setOnClickListener(new ScaleViewCloseListener(this));
	}
	
	
	
}
