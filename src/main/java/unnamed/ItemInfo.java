/*
 * Plain holder for a list entry: a code and label plus either an int value or an Activity,
 * depending on the constructor; otherwise value stays 0, activity null and flag false.
 */
package unnamed;

import android.app.Activity;

public class ItemInfo {
    public ItemInfo() {}
    public ItemInfo(int code, String label, int value) {
        this.code = code;
        this.label = label;
        this.value = value;
    }
    public ItemInfo(int code, String label, Activity activity) {
        this.code = code;
        this.label = label;
        this.activity = activity;
    }
    public Activity activity = null;
    public String label;
    public int code;
    public boolean flag = false;
    public int value = 0;
}
