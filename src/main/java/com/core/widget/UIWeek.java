/*
 * Presents seven day toggles inflated from a layout and reports each tap to one listener. Every
 * WeekButton is tagged with its index 0 to 6 and routed to onClick, which flips its state and
 * passes on the button, the new state and the index. setTmpUserWeek loads a WeekPlan with Monday
 * at index 0 and Sunday at index 6, and does so without notifying the listener.
 */
package com.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.at.lock.R;

import unnamed.WeekPlan;

public class UIWeek extends FrameLayout implements View.OnClickListener{
    private Context context;
    private View contentView;

    /**
     * Replaced in init by the seven buttons found in the inflated layout, in id order.
     */
    private WeekButton[] buttons = new WeekButton[7];
        
    private OnWeekButtonCheckedListener listener = null;
    
    public interface OnWeekButtonCheckedListener{
        public void onButtonChecked(WeekButton clickButton, boolean checkStatus, int index);
    }
    
    public UIWeek(Context context){
        super(context);
        init(context, null, 0);
    }
    
    public UIWeek(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
    
    public UIWeek(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    
    private void init(Context context, AttributeSet attrs, int defStyle){
        this.context = context;
        contentView = inflate(this.context, R.layout.uiweek, null);
        
        WeekButton button0 = (WeekButton)contentView.findViewById(R.id.btn_week0);
        WeekButton button1 = (WeekButton)contentView.findViewById(R.id.btn_week1);
        WeekButton button2 = (WeekButton)contentView.findViewById(R.id.btn_week2);
        WeekButton button3 = (WeekButton)contentView.findViewById(R.id.btn_week3);
        WeekButton button4 = (WeekButton)contentView.findViewById(R.id.btn_week4);
        WeekButton button5 = (WeekButton)contentView.findViewById(R.id.btn_week5);
        WeekButton button6 = (WeekButton)contentView.findViewById(R.id.btn_week6);
        
        buttons = new WeekButton[] {button0, button1, button2, button3, button4, button5, button6};
                
        for(int i = 0; i < buttons.length; ++i){
            WeekButton btn = buttons[i];
            // The tag is boxed as an Integer, which onClick unboxes to recover the index.
            btn.setTag(i);
            btn.setOnClickListener(this);
        }
        
        
        // The inflated layout is attached here because it was inflated without a parent.
        addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    
    public void setOnToggleButtonCheckedChangeListener(OnWeekButtonCheckedListener listener){
        this.listener = listener;
    }
    
    
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    
    /**
     * 获取按钮的选择情况
     * **/
    private boolean[] getButtonCheck(){
        // One entry per button, in the same index order the listener reports.
        boolean[] checkStatus = new boolean[buttons.length];
        for(int i = 0; i < buttons.length; ++i){
            checkStatus[i] = buttons[i].isChecked();
        }
        return checkStatus;
    }
    
    
    
    /**
     * 用于设置所有的按钮的选择状态
     * **/
    @SuppressWarnings("unused")
    private void setAllCheckStatus(boolean isChecked){
        for(int i = 0; i < buttons.length; ++i){
            buttons[i].setChecked(isChecked);
        }
    }
    
    /**
     * 设置单个按钮的选择状态
     * 
     * @param isChecked
     * @param buttonIndex
     **/
    private void setButtonChecked(boolean isChecked, int buttonIndex){
        // buttonIndex must lie from 0 to 6, the range of the array.
        buttons[buttonIndex].setChecked(isChecked);
    }
    
    /**
     * 根据临时用户周计划数据设置每一个按钮的状态
     */
	public void setTmpUserWeek(WeekPlan weekPlan){
		// Sunday goes to index 6, the btn_week6 button, while the other days fill 0 to 5 from
		// Monday.
		setButtonChecked(weekPlan.sunday, 6);
		setButtonChecked(weekPlan.monday, 0);
		setButtonChecked(weekPlan.tuesday, 1);
		setButtonChecked(weekPlan.wednesday, 2);
		setButtonChecked(weekPlan.thursday, 3);
		setButtonChecked(weekPlan.friday, 4);
		setButtonChecked(weekPlan.saturday, 5);
	}

    @Override
    public void onClick(View v) {
        if(v instanceof WeekButton){
            // Without a listener a tap leaves the button unchanged, so toggling only works once
            // setOnToggleButtonCheckedChangeListener has been called.
            if(null != listener){
                WeekButton button = (WeekButton)v;
                int tag = (Integer)(button.getTag());
                button.setChecked(!button.isChecked());
                // Reports the state after the flip, read from the public field.
                listener.onButtonChecked(button, button.checked, tag);
            }
        }
    }
}
