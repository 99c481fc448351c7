package unnamed;

import android.content.Context;

/**
 * Keeps the application context, set once at app start.
 */
public class AppContextHolder {
    private static final AppContextHolder instance = new AppContextHolder();
    private Context context;

    public static AppContextHolder getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
