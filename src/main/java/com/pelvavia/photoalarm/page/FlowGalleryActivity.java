/*
 * Shows the page's photos in a FlowGallery, decoding each one on demand from the inherited
 * photoPaths list. Each bitmap is subsampled, scaled so its longest side fits within two thirds of
 * the screen width, then turned to the photo's stored orientation. Selections go to a
 * FlowGalleryListener.
 */
package com.pelvavia.photoalarm.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.pelvavia.common.comp.flowgallery.FlowGallery;
import com.pelvavia.photoalarm.R;

import lib.util.common.tools.DebugLog;
import lib.util.common.tools.ImageUtil;

// ====================================
// 图片流显示
// ====================================
public class FlowGalleryActivity extends AbstractAlarmPage {
	//-----UI objects-----
	FlowGallery gallery=null;
	
	//-----application objects-----
	private GalleryAdapter adapter=null;
	
	
	//--------------------
	@Override
	protected void initView() {
		this.setContentView(R.layout.activity_flowgallery);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gallery = (FlowGallery) this.findViewById(R.id.flow_gallery);
		gallery.setEnabled(true);
		adapter = new GalleryAdapter();
		gallery.setAdapter(adapter);
		gallery.setOnSelectListener(new FlowGalleryListener(this));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}

	//---图片适配器---o
	public class GalleryAdapter implements FlowGallery.Adapter{
		
		//位置item
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		//根据图片路径生成位图
		@Override
		public Bitmap getBitmap(int position) {
			final String filepath=photoPaths.get(position);
			final BitmapFactory.Options opt =new BitmapFactory.Options();
			// A bounds-only pass reads the image size without allocating pixels; outWidth stays
			// negative when the file cannot be decoded.
			opt.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(filepath, opt);
			int imgWidth=opt.outWidth;
			if (imgWidth<0){
				return null;
			}
			int imgHeight=opt.outHeight;
			int imgMaxSide = (imgWidth>imgHeight) ? imgWidth : imgHeight;
			// With a 720-pixel screen width the cap is 480. computeSampleSize picks the decode
			// subsample from that cap and the image's longest side.
			int canvasMaxSide = screenWidth*2/3;			 // 采样尺寸
			int inSampleSize = ImageUtil.computeSampleSize(canvasMaxSide, imgMaxSide);
			DebugLog.log("++ inSampleSize = "+inSampleSize);
			final BitmapFactory.Options decodeOpt =new BitmapFactory.Options();
			decodeOpt.inSampleSize= inSampleSize;
			Bitmap decodedImage=BitmapFactory.decodeFile(filepath,decodeOpt);
			if (decodedImage==null){
				return null;
			}
			int bw=decodedImage.getWidth();
			int bh=decodedImage.getHeight();
			// Subsampling only shrinks in whole steps, so a result still over the cap is scaled
			// exactly: 1200x900 becomes 480x360, keeping the aspect ratio.
			if (bw > canvasMaxSide || bh > canvasMaxSide){
				DebugLog.log("++ bw="+bw+", bh="+bh);
				int nw=0,nh=0;
				if (bw>bh){
					nw=canvasMaxSide;
					nh=canvasMaxSide*bh/bw;
				}else{
					nh=canvasMaxSide;
					nw=canvasMaxSide*bw/bh;
				}
				DebugLog.log("++ nw="+nw+", nh="+nh);
				Bitmap scaledImage= Bitmap.createScaledBitmap(decodedImage,nw,nh, true);
				// The unscaled decode is freed once the scaled copy exists, since it is not used
				// again.
				decodedImage.recycle();
				
				// 显示时按图片方向调整
				final int rotation = ImageUtil.getOrientation(filepath);
				if (rotation!=0){
					decodedImage=ImageUtil.rotateBitmap(scaledImage, rotation);
					scaledImage.recycle();
					scaledImage=decodedImage;
				}
				
				return scaledImage;
				
			}else{
				// 显示时按图片方向调整
				final int rotation = ImageUtil.getOrientation(filepath);
				return rotation!=0 ? ImageUtil.rotateBitmap(decodedImage, rotation) : decodedImage;
			}
			
		}

		@Override
		public int getCount() {
			// With no photo paths, the gallery shows nothing.
			if (photoPaths==null){
				return 0;
			}
			return photoPaths.size();
		}
		
	}
	

}
