/*
 * Shows a full-width notice popup with an image and text, centred over the activity. It can be
 * hidden directly, after a delay posted to a Handler, or by an outside tap when dismissOnTouch is
 * set. Each of these hide paths dismisses the popup and then calls the optional HideListener.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.at.lock.R;

public class NoticePopup  {
	private Activity activity = null;
	private PopupWindow popup = null;
	public boolean dismissOnTouch = false;
	private ImageView imageView = null;
	private TextView textView = null;
	public HideListener listener = null;
	/**
	 * Created with the default constructor, so it is bound to the creating thread's Looper; it
	 * only schedules hideRunnable and handles no messages itself.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
		}
	};
	/**
	 * Dismisses without checking isShowing and then notifies, so the listener fires even if the
	 * popup was hidden before the delay ran out.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {			
			popup.dismiss();
			
			if (listener != null) {
				listener.onHidden();
			}
		}		
	};
	
	public NoticePopup(Activity activity) {
		super();
		
		this.activity = activity;
		
		initPopup();
	}
	
	private void initPopup() {
		LayoutInflater inflater = activity.getLayoutInflater();
		View contentView = inflater.inflate(R.layout.popup_window, null);
		imageView = (ImageView) contentView.findViewById(R.id.img);
		textView = (TextView) contentView.findViewById(R.id.txt);
		
		popup = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		popup.setTouchable(true);
		// Not focusable, so the activity keeps key input, while outside touches are still
		// delivered because setOutsideTouchable is true.
		popup.setFocusable(false);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		
		// Close the popup on a tap outside of it
		popup.setTouchInterceptor(new View.OnTouchListener() {
			@Override
		    public boolean onTouch(View view, MotionEvent event) {
		        // Outside touches are consumed even when dismissOnTouch is false; every other
		        // event passes through to the popup.
		        if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
		        	if (dismissOnTouch) {
		        		popup.dismiss();
		        		
		        		if (listener != null) {
		        			listener.onHidden();
		        		}
		        	}
		            return true;
		        }
		        else {
		        	return false;
		        }
		    }
		});
	}
	
	public void setImage(int resId) {
		imageView.setImageResource(resId);
	}
	
	public void setText(String message) {
		textView.setText(message);
	}
	
	public void show() {
		if (!popup.isShowing()) {
			ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
			View toplevel = container.getChildAt(0);
			popup.showAtLocation(toplevel, Gravity.CENTER, 0, 0);
		}
	}
	
	public void hide() {
		if (popup.isShowing()) {
			popup.dismiss();
			
			if (listener != null) {
				listener.onHidden();
			}
		}
	}
	
	/**
	 * Delays below 1 ms are raised to 1; e.g. both 0 and -500 become 1.
	 */
	public void hideDelayed(long delayMillis) {
		if (delayMillis < 1) {
			delayMillis = 1;
		}
		// Each call posts another run of hideRunnable.
		handler.postDelayed(hideRunnable, delayMillis);
	}
	
	public void hideAfterDelay() {
		// Fixed one-second delay, equivalent to hideDelayed(1000).
		handler.postDelayed(hideRunnable, 1000);
	}
	
	public boolean isShowing() {
		return popup.isShowing();
	}
}
