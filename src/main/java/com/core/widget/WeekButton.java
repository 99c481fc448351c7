/*
 * A Button carrying a public checked flag that setChecked writes and isChecked reads, restyling
 * the button on each write.
 */
package com.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class WeekButton extends Button{

	/**
	 * Starts false, but the colours only change once setChecked is first called.
	 */
	public boolean checked = false;
	
	public WeekButton(Context context) {
		super(context);
	}
	
	public WeekButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public WeekButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setChecked(boolean isChecked){
    	this.checked = isChecked;
		if(isChecked)
		{
			// Checked buttons get a fixed accent background with white text; unchecked ones get a
			// white background with black text.
			this.setBackgroundColor(Color.parseColor("#43d95d"));
			this.setTextColor(android.graphics.Color.WHITE);
		}
		else
		{
			this.setBackgroundColor(android.graphics.Color.WHITE);
			this.setTextColor(android.graphics.Color.BLACK);
		}
    }
    
    public boolean isChecked(){
    	return checked;
    }
}
