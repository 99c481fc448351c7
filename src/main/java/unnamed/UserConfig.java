package unnamed;

/**
 * 用户ID范围: the lock holds 40 user slots, ids 1-40 (1-18 普通key, 21-40 从key).
 */
public class UserConfig {
    public static byte minId = 1;
    public static byte maxId = 40;
    // true: new users start as temporary users (privilege 5)
    public static boolean useFlag = false;
}
