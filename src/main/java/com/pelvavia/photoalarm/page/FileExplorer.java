/*
 * Lets the user browse directories and pick one, returning its path in the DIR_PATH extra. The
 * current directory is kept as a list of path parts; buildPath joins them, shows the result and
 * passes it to loadDirectory. A background looper thread lists the directory, keeps readable
 * subdirectories and .jpg/.png files, sorts them and posts the list to the page's handler, and
 * showFileList builds a new adapter from such a message. Entering a directory row, the up button
 * and the Back key all edit the path parts and reload.
 */
package com.pelvavia.photoalarm.page;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvavia.photoalarm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import lib.util.common.tools.DebugLog;

// ====================================
// 目录浏览器. 选择一个目录
// ====================================
public class FileExplorer extends Activity implements View.OnClickListener{
	// -----application objects-----
	private FileLoaderThread loader = null; //文件筛选线程
	private ListView listView = null; //文件列表
	private TextView pathText = null;//目录（文字)
	private ProgressDialog progressDialog = null;

	//-----common data-----
	/**
	 * Filled by splitPath with the path parts split from the caller's directory.
	 */
	private ArrayList<String> pathUnits = new ArrayList<String>();	//表示路径的各个组成部分
	/**
	 * scanDirectory posts its results to this handler with what set to 200.
	 */
	private Handler handler =new FileExplorerHandler(this);
	
	
	// 把各个路径组成部分合成为当前路径
	private String buildPath(){
		// Joins the parts after a leading slash, so [mnt, sdcard] gives /mnt/sdcard and an empty
		// list gives /. It also writes the result to pathText, which the confirm button reads back
		// as the chosen directory.
		int n =pathUnits.size();
		StringBuilder sb = new StringBuilder();
		sb.append("/");
		for (int i=0; i<n; i++){
			if (i !=0){
				sb.append("/");
			}
			DebugLog.log("++ "+i+", "+pathUnits.get(i));
			sb.append(pathUnits.get(i));
		}
		pathText.setText(sb.toString());
		return sb.toString();
	}
	
	//显示列表
	void showFileList(Message msg){
		DebugLog.log(">> setListView");
		// Closes the dialog opened by the latest loadDirectory call. msg.obj is null when the
		// directory could not be listed, and the adapter then reports zero rows.
		progressDialog.dismiss();
		ArrayList<FileItem> fileList=(ArrayList<FileItem>)msg.obj;
		FileAdapter adapter =new FileAdapter(this,fileList);
		listView.setAdapter(adapter);	
	}
	
	//分析路径,获得组成路径的各个单位
	private void splitPath(String path){
		File f = new File(path);
		// A path that is missing or is not a directory falls back to the external storage root.
		if (!f.exists() || !f.isDirectory()){
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		// An absolute path such as /mnt/sdcard splits into an empty first piece, then mnt and
		// sdcard; the empty piece is dropped below.
		final String[] pathUnit= path.split("/");
		DebugLog.log("++ pathUnit.len="+pathUnit.length);
		for (String s : pathUnit){
			pathUnits.add(s);
		}
		// Parts are only appended here, so this is called once, while pathUnits is still empty.
		// The root "/" splits into no pieces at all.
		if (pathUnits.size()>0 && this.pathUnits.get(0).length()==0){
			pathUnits.remove(0);
		}
	}
	
	//读取目录
	private void loadDirectory(String dir){
		// A new dialog is made for each load, and showFileList dismisses the one stored here.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.show();
		loader.requestScan(dir);
	}
	
	
	// --------------------------------------------------------------
	//@override
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.layout_fileexplorer);
		Intent intent = this.getIntent();
		String dirFromCaller = intent.getStringExtra("dir");
		loader=new FileLoaderThread();
		try{
			loader.join();
		}catch(InterruptedException ex){
			ex.printStackTrace();
		}
		// Starting the thread lets run() create its handler; a request sent before that waits in
		// sendToLoader.
		loader.start();	//启动后台子线程
		// 初始化元素
		Button btnUp = (Button)this.findViewById(R.id.btn_up);
		listView = (ListView)this.findViewById(R.id.lv_explorer); //文件列表
		pathText = (TextView)this.findViewById(R.id.tv_dirname);
		// 元素事件
		btnUp.setOnClickListener(this);
		View sureBtn=this.findViewById(R.id.btnConfirm);
		sureBtn.setOnClickListener(this);
		View cancelBtn=this.findViewById(R.id.btn_back);
		cancelBtn.setOnClickListener(this);
		// The starting directory comes from the dir extra. splitPath must run before buildPath
		// because it is what fills pathUnits.
		this.splitPath(dirFromCaller); 
		this.loadDirectory(this.buildPath());	//从该目录开始浏览
	}
	
	//---Back键事件处理---o
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (event.getAction() == KeyEvent.ACTION_DOWN){
				// Back climbs one level while any path part remains; at the root it falls through
				// to the default handling.
				int n=pathUnits.size();
				if (n==0){
					return super.onKeyDown(keyCode, event);
				}
				pathUnits.remove(n-1);
				loadDirectory(this.buildPath());	//刷新目录
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		loader.quitLooper();
		super.onDestroy();
	}



	@Override
	public void onClick(View v) {
		int vid=v.getId();
		switch (vid){
		case R.id.btn_back:
			this.setResult(RESULT_CANCELED, getIntent());
			finish();
			break;
		case R.id.btnConfirm:
			// This is the path built most recently, so it matches the listing that was last
			// requested.
			String dir= this.pathText.getText().toString();
			Intent intent =getIntent();
			intent.putExtra("DIR_PATH",dir);
			this.setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.btn_up:
			if (pathUnits.size()==0){
				return;
			}
			this.pathUnits.remove(pathUnits.size()-1);
			this.loadDirectory(this.buildPath());	//刷新目录
			break;
		case R.id.ll_exploreritem:{
				final int position=(Integer)v.getTag();
				DebugLog.log(" positon="+position);
			    final FileAdapter adapter=(FileAdapter)this.listView.getAdapter();
				final FileItem item =(FileItem)adapter.getItem(position);
				DebugLog.log(">> onItemClick-- ");
				// Only directories can be entered; a file row leaves the path unchanged.
				if (item.file.isFile()){
					return;
				}
				//替换路径
				String filename =item.file.getName();
				pathUnits.add(filename);
				loadDirectory(buildPath());	//刷新目录
			}
			break;
		default:
			break;
		}
	}
	
	
	
	//===========子线程:加载文件列表======================================
	// 加载子线程.在子线程中读取文件列表
	class FileLoaderThread extends Thread{
		/**
		 * Set by run() on the loader thread and read from the UI thread, hence volatile.
		 */
		private volatile Handler handler=null;
		
		//向UI线程发送消息
		private void postToUi(int msgid, Object obj){
			Message msg = FileExplorer.this.handler.obtainMessage();
			msg.what=msgid;
			msg.obj=obj;
			FileExplorer.this.handler.sendMessage(msg);
		}
		
		//向子线程发送消息
		private void sendToLoader(final int msgid, final Object param){
			// The first request can come before run() has made the handler.
			while (this.handler == null) Thread.yield();
			Message msg = this.handler.obtainMessage();
			msg.what=msgid;
			msg.obj=param;
			this.handler.sendMessage(msg);
		}
		
		/*清理handler的Looper对象*/
		public void quitLooper(){
			// Ends Looper.loop(), so run() returns and the thread can finish.
			this.handler.getLooper().quit();
		}
		
		//scan目录
		public void scanDirectory(Message msg){
			String dir=(String)msg.obj;
			final File dirObject =new File(dir);
			// list returns null when dir cannot be listed as a directory; items then stays null
			// and the page shows an empty list.
			final String[] fileList = dirObject.list(null);
			ArrayList<FileItem> items =null;
			if (fileList!=null){
				items=new ArrayList<FileItem>();
				for (int i=0;i<fileList.length; i++){
					FileItem item = new FileItem();
					item.file = new File(dir+"/"+fileList[i]);
					if (!item.file.canRead()){
						continue;
					}
					if (item.file.isFile()){
						//过滤掉非图片类型
						String filename=item.file.getName();
						int len=filename.length();
						// A name of three characters or fewer cannot hold a name plus an
						// extension, so it is skipped.
						if (len<=3){
							continue;
						}
						// Only the last three characters are checked: photo.PNG is kept, while
						// photo.jpeg ends in peg and is dropped. Directories skip this test and
						// are listed whenever readable.
						String ext = filename.substring(len-3);
						if (!ext.equalsIgnoreCase("jpg") 
						    && !ext.equalsIgnoreCase("png")){
							continue;
						}
					}
					items.add(item);
				}
				//排序
				Collections.sort(items, new FileSortComparator(this));
			}
			// Posted even when items is null, so every scan request gets a reply.
			postToUi(200,items);
		}
		

		//发送请求. 请求读取目录
		public void requestScan(String dir){
			sendToLoader(100,dir);
		}
		
		//--------------------------------------------
		@Override
		public void run() {
			// The looper must be prepared before the handler is made, so that the handler binds to
			// this thread.
			Looper.prepare();
			this.handler =new FileLoaderHandler(this);
			Looper.loop();
		}
	}
	
	// =====Explorer item=========================================================
	class FileItem{
		public File file=null;
	}
	
	// -----Explorer列表适配器-----
	class FileAdapter extends BaseAdapter{
		private Context context = null;
		private ArrayList<FileItem> items = null;
		
		FileAdapter(Context context, ArrayList<FileItem> fileItems){
			this.context = context;
			this.items = fileItems;
		}
		
		@Override
		public int getCount() {
			if (items==null){
				return 0;
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Rows are recycled through convertView, so every field below, including the click
			// listener, is set again on each call.
			if (view==null){
				LayoutInflater inflater=
					  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view =inflater.inflate(R.layout.listitem_explorer, null);
			}
			final File file = items.get(position).file;
			TextView tvName = (TextView)view.findViewById(R.id.tv_filename);
			ImageView ivIcon = (ImageView)view.findViewById(R.id.iv_fileicon);
			TextView tvSize = (TextView)view.findViewById(R.id.tv_filesize);
			tvName.setText(file.getName());
			View.OnClickListener clickListener=null;
			
			if (file.isDirectory()){
				tvSize.setText("");
				ivIcon.setVisibility(View.VISIBLE);
				// Only directory rows get a listener. File rows are given null, so a recycled
				// directory row does not stay clickable.
				clickListener=FileExplorer.this;
			}else{
				long fileLen = file.length();
				String strSize = "";
				// Sizes step at multiples of 1024000: 2500000 bytes gives 2500000/1024000 = 2,
				// shown as 2Mb, and 1024 bytes or fewer are shown in bytes.
				if (fileLen > 1024000000L){
					strSize=(int)(fileLen/1024000000L)+"Gb";
				}else if (fileLen>1024000L){
					strSize=(int)(fileLen/1024000L)+"Mb";
				}else if (fileLen > 1024L){
					strSize=(int)(fileLen/1024L) +"Kb";
				}else{
					strSize=fileLen+"b";
				}
				tvSize.setText(strSize);
				ivIcon.setVisibility(View.GONE);
			}
			view.setOnClickListener(clickListener);
			// onClick reads this position tag to find the item.
			view.setTag(position);
			return view;
		}
	}
	
	
}
