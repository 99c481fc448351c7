/*
 * Static helpers that format messages and pass them to BleUtils.logMessage; the tag given to print
 * is dropped.
 */
package unnamed;

public class Logger {

    private static void print(String tag, String msg) {
        BleUtils.logMessage(msg);
    }

    public static void log(String msg) {
        print("SmartLocK", msg);
    }

    public static void logFormat(String template, Object... args){
        log(String.format(template, args));
    }
}
