/*
 * Builds a dialog shell from a base layout with a top bar that setTitle makes visible, a close
 * button, a loading view that swallows touches, and a content frame. Subclasses inflate their own
 * layout into that frame. However the dialog closes, it reports the stored result code and data
 * and then notifies a dismiss listener.
 */
package com.pelvavia.photoalarm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvavia.photoalarm.R;

public class BaseDialog extends Dialog {
	
    public interface ResultListener {
        public abstract void onResult(BaseDialog dialog, int resultCode, Object resultData);
    }
    
    public interface DismissListener {
        public abstract void onDismiss(BaseDialog dialog);    
    }

    
	protected FrameLayout contentFrame;

    protected FrameLayout topBar;
    protected TextView titleView;
	
    private ImageButton closeButton;
    private FrameLayout loadingView;

    
    protected int resultCode = -1;
    protected Object resultData = null;
    protected ResultListener resultListener = null;
    protected DismissListener dismissListener = null;
	
	/**
	 * super.setContentView is called directly because the overridden setContentView inflates into
	 * contentFrame, which has not been looked up yet.
	 */
	public BaseDialog(Context context) {
		super(context, R.style.myDialog);
		super.setContentView(R.layout.popup_base);
		contentFrame = (FrameLayout) findViewById(R.id.fl_main);
        topBar = (FrameLayout) findViewById(R.id.fl_topbar);
        
        titleView = (TextView) findViewById(R.id.tv_apptitle);
        closeButton = (ImageButton) findViewById(R.id.btn_top_right);
        loadingView = (FrameLayout) findViewById(R.id.pb_loading);
        
		closeButton.setOnClickListener(new DismissClickListener(this));
        // Neither the back key nor an outside touch closes the dialog, so dismiss runs only from
        // code or the close button.
        setCanceledOnTouchOutside(false);
        
        setCancelable(false);
        
        // 로딩 화면 아래로 터치가 전달되지 않도록 막는다.
        loadingView.setOnTouchListener(new TouchBlocker(this));
        
	}
	
	public void setTitle(String title) {
        
        topBar.setVisibility(View.VISIBLE);
	    titleView.setText(title);
	}

	@Override
	public void dismiss() {
	    // The window closes before the listeners run; resultCode is -1 and resultData is null
	    // unless a subclass has set them.
	    super.dismiss();
	    if (resultListener != null) {
	        resultListener.onResult(this, resultCode, resultData);            
        }
	    if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
	    return super.dispatchTouchEvent(event);
	}
	
	@Override
	public void setContentView(int layoutResId) {
		// Subclass layouts go inside contentFrame, so the base top bar and close button remain
		// around them.
		LayoutInflater.from(getContext()).inflate(layoutResId, contentFrame);
	}
	

}
