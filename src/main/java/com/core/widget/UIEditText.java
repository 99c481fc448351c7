package com.core.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that reports when the user is done typing: on the keyboard's action key or when it
 * loses focus, once per change of its text.
 */
public class UIEditText extends EditText {

	public interface OnFinishComposingListener {
		void onFinishComposing();
	}

	private OnFinishComposingListener finishListener;
	// Set by every text change, so a focus change without new text reports nothing.
	private boolean changed;

	public UIEditText(Context context) {
		super(context);
	}

	public UIEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UIEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnFinishComposingListener(OnFinishComposingListener listener) {
		this.finishListener = listener;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		changed = true;
	}

	@Override
	public void onEditorAction(int actionCode) {
		super.onEditorAction(actionCode);
		finishComposing();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused) {
			finishComposing();
		}
	}

	private void finishComposing() {
		if (changed && finishListener != null) {
			changed = false;
			finishListener.onFinishComposing();
		}
	}
}
