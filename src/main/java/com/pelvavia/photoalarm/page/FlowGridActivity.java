/*
 * Shows up to eight of the page's photos in a FlowGrid, each cut to exactly the size of the grid
 * channel it fills. createBitmap subsamples the photo, scales it so it covers the channel, crops
 * the overflow evenly from both ends, then applies the photo's stored orientation. Selections go
 * to a FlowGridListener.
 */
package com.pelvavia.photoalarm.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.pelvavia.common.comp.flowgrid.FlowGrid;
import com.pelvavia.photoalarm.R;

import lib.util.common.tools.DebugLog;
import lib.util.common.tools.ImageUtil;

// ====================================
// 图片流显示
// ====================================
public class FlowGridActivity extends AbstractAlarmPage {
	//-----UI objects-----
	FlowGrid grid=null;
	
	//-----application objects-----
	private GridAdapter adapter=null;
	
	
	//--------------------
	@Override
	protected void initView() {
		this.setContentView(R.layout.activity_flowgrid);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		grid = (FlowGrid) this.findViewById(R.id.flow_grid);
		adapter = new GridAdapter();
		grid.setAdapter(adapter);
		grid.setOnSelectListener(new FlowGridListener(this));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	//---适配器---o

	public class GridAdapter implements FlowGrid.ImageAdapter{
		//根据图片路径生成位图
		@Override
		public Bitmap createBitmap(int position, int channelWidth, int channelHeight) {
			DebugLog.trace(">> getBitmap =>"+position+", width="+channelWidth+", height="+ channelHeight);
			final String filepath=photoPaths.get(position);
			final BitmapFactory.Options opt =new BitmapFactory.Options();
			opt.inJustDecodeBounds=true;
			BitmapFactory.decodeFile(filepath, opt);
			int imgWidth=opt.outWidth;
			if (imgWidth<0){
				return null;
			}
			int imgHeight=opt.outHeight;
			int imgMinSide,canvasMaxSide;
			// The side that fills the channel first is matched: width when the image is relatively
			// taller than the channel, else height.
			if (imgWidth*channelHeight<imgHeight*channelWidth){
				imgMinSide=imgWidth; 	    	// 原始尺寸
				canvasMaxSide = channelWidth;	// 显示尺寸
			}else{
				imgMinSide=imgHeight;
				canvasMaxSide=channelHeight;
			}
			// For example, a 200x300 channel and a 1000x2000 photo match widths, so the subsample
			// is chosen from 200 against 1000.
			int inSampleSize = ImageUtil.computeSampleSize(canvasMaxSide, imgMinSide);
			final BitmapFactory.Options decodeOpt =new BitmapFactory.Options();
			decodeOpt.inSampleSize= inSampleSize;
			Bitmap decodedImage=BitmapFactory.decodeFile(filepath,decodeOpt);
			if (decodedImage==null){
				return null;
			}
			int bw=decodedImage.getWidth();
			int bh=decodedImage.getHeight();
			DebugLog.log("++ bw="+bw+", bh="+bh);
			int nw=0,nh=0;
			// The same test on the decoded size picks the side scaled to exactly match the
			// channel. The other side then comes out at least as long as the channel's, so the
			// image covers it.
			if (bw*channelHeight<bh*channelWidth){
				nw=channelWidth;				// width保100%
				// Continuing the example, a 500x1000 decode becomes 200x400.
				nh=channelWidth*bh/bw;
			}else{
				nh=channelHeight;				// height保100%
				nw=channelHeight*bw/bh;
			}
			DebugLog.log("++ nw="+nw+", nh="+nh);
			Bitmap scaledImage= Bitmap.createScaledBitmap(decodedImage,nw,nh, true);
			// The unscaled decode is not used again after scaling, so it is freed here.
			decodedImage.recycle();
			
			//检查是否需要裁剪
			if (nw!=channelWidth || nh!=channelHeight){
				Bitmap clippedImage=null;
				if (nw>channelWidth){
					int startX=(nw-channelWidth)/2;
					if (startX<0){
						startX=0;
					}
					clippedImage=Bitmap.createBitmap(scaledImage, startX, 0,channelWidth,channelHeight);
				}else{
					int startY=(nh-channelHeight)/2;
					if (startY<0){
						startY=0;
					}					
					clippedImage=Bitmap.createBitmap(scaledImage,0,startY,channelWidth,channelHeight);
				}
				scaledImage.recycle();
				scaledImage=clippedImage;
			}		
			// 显示时按图片方向调整
			final int rotation = ImageUtil.getOrientation(filepath);
			if (rotation!=0){
				decodedImage=ImageUtil.rotateBitmap(scaledImage, rotation);
				scaledImage.recycle();
				scaledImage=decodedImage;
			}
			
			return scaledImage;

		}
		
		//位置item
		@Override
		public Object getItem(int position) {
			// Items are identified by their position alone.
			return position;
		}
	
		//--------
		@Override
		public int getCount() {
			if (photoPaths==null){
				return 0;
			}
			// FlowGrid lays out at most eight photos
			return Math.min(photoPaths.size(), 8);
		}

	}
}
