package unnamed;

import android.app.Activity;

public class ActivityRoute {
	public int code;//操作代码
	public Activity fromActivity;//from Activity
	public Activity toActivity;//to Activity
	public String fromName;
	public String toName;
	public String label = "";
	
	public ActivityRoute() {
		super();
	}
	
	public ActivityRoute(int code, String label,
			Activity fromActivity, Activity toActivity) {
		super();
		this.code = code;
		this.label = label;
		this.fromActivity = fromActivity;
		this.toActivity = toActivity;
	}
	
	public ActivityRoute(int code, String label,
			String fromName, String toName) {
		super();
		this.code = code;
		this.label = label;
		this.fromName = fromName;
		this.toName = toName;
	}
	
}
