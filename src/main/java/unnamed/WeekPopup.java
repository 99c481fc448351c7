/*
 * Shows a full-screen, bottom-anchored popup of seven day toggles, Sunday through Saturday, with
 * Cancel and OK buttons. Each day's on/off state lives as a Boolean tag on its icon and is
 * mirrored into the selection WeekPlan; tapping the icon or its surrounding row flips both. OK
 * refuses to close while no day is on. Otherwise it hides the popup and passes the plan, read back
 * from the tags, to the OnWeekSelectListener.
 */
package unnamed;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.at.lock.R;

public class WeekPopup implements View.OnClickListener {
    private Activity activity;
    private View anchorView;
    private View popupView;
    private PopupWindow popupWindow;
    private OnWeekSelectListener listener;

    /**
     * Day icons in week order starting with Sunday; each tag holds that day's Boolean state.
     */
    private ImageView dayIcon1;
    private ImageView dayIcon2;
    private ImageView dayIcon3;
    private ImageView dayIcon4;
    private ImageView dayIcon5;
    private ImageView dayIcon6;
    private ImageView dayIcon7;

    /**
     * The plan being edited; after setSelection it is the caller's own object, and clicks and
     * getSelection write into it.
     */
    private WeekPlan selection = new WeekPlan();

    public WeekPopup(Activity activity, View anchorView) {
        this.activity = activity;
        this.anchorView = anchorView;
        initView();
    }

    private void initView(){
        popupView = LayoutInflater.from(activity).inflate(R.layout.layout_popup_window_week_selector,null);
        // The popup covers the whole window and does not take focus.
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT,false);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);


        Button btnCancel = (Button) popupView.findViewById(R.id.btn_cancel);
        Button btnOK = (Button) popupView.findViewById(R.id.btn_ok);
        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);

        dayIcon1 = (ImageView) popupView.findViewById(R.id.img_check_week_day1);
        dayIcon2 = (ImageView) popupView.findViewById(R.id.img_check_week_day2);
        dayIcon3 = (ImageView) popupView.findViewById(R.id.img_check_week_day3);
        dayIcon4 = (ImageView) popupView.findViewById(R.id.img_check_week_day4);
        dayIcon5 = (ImageView) popupView.findViewById(R.id.img_check_week_day5);
        dayIcon6 = (ImageView) popupView.findViewById(R.id.img_check_week_day6);
        dayIcon7 = (ImageView) popupView.findViewById(R.id.img_check_week_day7);

        // Both the icon and its row are sent to onClick, so either tap toggles that day.
        dayIcon1.setOnClickListener(this);
        dayIcon2.setOnClickListener(this);
        dayIcon3.setOnClickListener(this);
        dayIcon4.setOnClickListener(this);
        dayIcon5.setOnClickListener(this);
        dayIcon6.setOnClickListener(this);
        dayIcon7.setOnClickListener(this);

        popupView.findViewById(R.id.layout_week_day1).setOnClickListener(this);
        popupView.findViewById(R.id.layout_week_day2).setOnClickListener(this);
        popupView.findViewById(R.id.layout_week_day3).setOnClickListener(this);
        popupView.findViewById(R.id.layout_week_day4).setOnClickListener(this);
        popupView.findViewById(R.id.layout_week_day5).setOnClickListener(this);
        popupView.findViewById(R.id.layout_week_day6).setOnClickListener(this);
        popupView.findViewById(R.id.layout_week_day7).setOnClickListener(this);

        // Runs last, so each icon has its tag set from the plan before onClick or getSelection
        // casts the tag to Boolean.
        setSelection(selection);
    }

    //显示列表
    public void show2(){
        // A call while the popup is already showing does nothing.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        }
    }

    //关闭列表
    public void hide(){
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 设置各天的选中状态
     * @param w 选中状态
     */
    public void setSelection(WeekPlan w){
        // Keeps the passed object rather than a copy, then sets each icon's tag and image from the
        // matching day, icon 1 for Sunday through icon 7 for Saturday.
        selection = w;
        dayIcon1.setTag(w.sunday);
        if(w.sunday) {
            dayIcon1.setImageResource(R.drawable.week_on);
        } else {
            dayIcon1.setImageResource(R.drawable.week_off);
        }
        dayIcon2.setTag(w.monday);
        if(w.monday){
            dayIcon2.setImageResource(R.drawable.week_on);
        }else{
            dayIcon2.setImageResource(R.drawable.week_off);
        }
        dayIcon3.setTag(w.tuesday);
        if(w.tuesday){
            dayIcon3.setImageResource(R.drawable.week_on);
        }else{
            dayIcon3.setImageResource(R.drawable.week_off);
        }
        dayIcon4.setTag(w.wednesday);
        if(w.wednesday){
            dayIcon4.setImageResource(R.drawable.week_on);
        }else{
            dayIcon4.setImageResource(R.drawable.week_off);
        }
        dayIcon5.setTag(w.thursday);
        if(w.thursday){
            dayIcon5.setImageResource(R.drawable.week_on);
        }else{
            dayIcon5.setImageResource(R.drawable.week_off);
        }
        dayIcon6.setTag(w.friday);
        if(w.friday){
            dayIcon6.setImageResource(R.drawable.week_on);
        }else{
            dayIcon6.setImageResource(R.drawable.week_off);
        }
        dayIcon7.setTag(w.saturday);
        if(w.saturday){
            dayIcon7.setImageResource(R.drawable.week_on);
        }else{
            dayIcon7.setImageResource(R.drawable.week_off);
        }
    }

    public WeekPlan getSelection(){
        // Writes the tag values back into the same selection object and returns it, not a new one.
        selection.sunday = (Boolean)dayIcon1.getTag();
        selection.monday = (Boolean)dayIcon2.getTag();
        selection.tuesday = (Boolean)dayIcon3.getTag();
        selection.wednesday = (Boolean)dayIcon4.getTag();
        selection.thursday = (Boolean)dayIcon5.getTag();
        selection.friday = (Boolean)dayIcon6.getTag();
        selection.saturday = (Boolean)dayIcon7.getTag();
        return selection;
    }

    private boolean isNoneSelected(){
        WeekPlan s = getSelection();
        // True only when all seven tags are false.
        return !(s.sunday || s.monday || s.tuesday || s.wednesday || s.thursday || s.friday || s.saturday);
    }

    @Override
    public void onClick(View view) {
        // Each day case reads the tag, shows the opposite image, stores the flipped tag and
        // updates the plan; e.g. a Monday tag of false becomes true, the icon switches to the on
        // image and selection.monday becomes true.
        boolean checked;

        int id = view.getId();
        switch (id){
            case R.id.img_check_week_day1:
            case R.id.layout_week_day1:
                checked = (Boolean) dayIcon1.getTag();
                if(!checked){
                    dayIcon1.setImageResource(R.drawable.week_on);
                } else {
                    dayIcon1.setImageResource(R.drawable.week_off);
                }
                dayIcon1.setTag(!checked);
                selection.sunday = !checked;
                break;
            case R.id.img_check_week_day2:
            case R.id.layout_week_day2:
                checked = (Boolean) dayIcon2.getTag();
                if(!checked){
                    dayIcon2.setImageResource(R.drawable.week_on);
                }else{
                    dayIcon2.setImageResource(R.drawable.week_off);
                }
                dayIcon2.setTag(!checked);
                selection.monday = !checked;
                break;
            case R.id.img_check_week_day3:
            case R.id.layout_week_day3:
                checked = (Boolean) dayIcon3.getTag();
                if(!checked){
                    dayIcon3.setImageResource(R.drawable.week_on);
                }else{
                    dayIcon3.setImageResource(R.drawable.week_off);
                }
                dayIcon3.setTag(!checked);
                selection.tuesday = !checked;
                break;
            case R.id.img_check_week_day4:
            case R.id.layout_week_day4:
                checked = (Boolean) dayIcon4.getTag();
                if(!checked){
                    dayIcon4.setImageResource(R.drawable.week_on);
                }else{
                    dayIcon4.setImageResource(R.drawable.week_off);
                }
                dayIcon4.setTag(!checked);
                selection.wednesday = !checked;
                break;
            case R.id.img_check_week_day5:
            case R.id.layout_week_day5:
                checked = (Boolean) dayIcon5.getTag();
                if(!checked){
                    dayIcon5.setImageResource(R.drawable.week_on);
                }else{
                    dayIcon5.setImageResource(R.drawable.week_off);
                }
                dayIcon5.setTag(!checked);
                selection.thursday = !checked;
                break;
            case R.id.img_check_week_day6:
            case R.id.layout_week_day6:
                checked = (Boolean) dayIcon6.getTag();
                if(!checked){
                    dayIcon6.setImageResource(R.drawable.week_on);
                }else{
                    dayIcon6.setImageResource(R.drawable.week_off);
                }
                dayIcon6.setTag(!checked);
                selection.friday = !checked;
                break;
            case R.id.img_check_week_day7:
            case R.id.layout_week_day7:
                checked = (Boolean) dayIcon7.getTag();
                if(!checked){
                    dayIcon7.setImageResource(R.drawable.week_on);
                }else{
                    dayIcon7.setImageResource(R.drawable.week_off);
                }
                dayIcon7.setTag(!checked);
                selection.saturday = !checked;
                break;

            case R.id.btn_cancel:
                // Cancel only hides: toggles made while the popup was open stay in the tags and in
                // the plan object, because onClick already wrote them.
                hide();
                break;

            case R.id.btn_ok:
                // With no day chosen, a toast is shown and the popup stays open.
                if(isNoneSelected()){
                    Toast.makeText(activity,"至少选择一天",Toast.LENGTH_LONG).show();
                    break;
                }
                // The popup is dismissed before the listener runs.
                hide();

                // The listener receives the shared selection object, so later toggles in this
                // popup also change the plan it was given.
                WeekPlan plan = getSelection();
                // Without a listener, OK only closes the popup once at least one day is chosen.
                if (listener != null)
                    listener.onSelected(plan);
                break;
        }
    }

    /**
     * 完成按钮单击事件监听器接口
     */
    public interface OnWeekSelectListener{
        //参数：选中的列表项
        void onSelected(WeekPlan w);
    }

    /**
     * Only one listener is kept; a later call replaces it, and null turns the callback off.
     */
    public void setOnWeekSelectListener(OnWeekSelectListener listener){
        this.listener = listener;
    }
}
