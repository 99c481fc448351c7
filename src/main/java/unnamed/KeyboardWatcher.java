package unnamed;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 软键盘监听: after each layout of rootView's window, compares the visible part of the window with
 * the whole. A hidden part over a quarter of the window is the soft keyboard; smaller ones are
 * system bars. Each change between open and closed is reported once.
 */
public class KeyboardWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface OnKeyboardListener {
		void onKeyboardOpen(int keyboardHeight);

		void onKeyboardClose();
	}

	private View rootView;
	private OnKeyboardListener listener;
	private boolean open = false;

	public KeyboardWatcher(View rootView) {
		this.rootView = rootView;
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void setOnKeyboardListener(OnKeyboardListener listener) {
		this.listener = listener;
	}

	@Override
	public void onGlobalLayout() {
		Rect visible = new Rect();
		rootView.getWindowVisibleDisplayFrame(visible);
		int windowHeight = rootView.getRootView().getHeight();
		int hiddenHeight = windowHeight - visible.bottom;

		if (!open && hiddenHeight > windowHeight / 4) {
			open = true;
			if (listener != null) listener.onKeyboardOpen(hiddenHeight);
		} else if (open && hiddenHeight <= windowHeight / 4) {
			open = false;
			if (listener != null) listener.onKeyboardClose();
		}
	}
}
