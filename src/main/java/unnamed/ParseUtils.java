/*
 * Turns strings into a flag, byte or int, giving false or 0 for null or blank input, and formats
 * dates with a fallback.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 解析工具
 *
 */
public class ParseUtils {

	/**
	 * 转换为标志
	 * @param s
	 * @return
	 */
	public static boolean parseFlag(String s) {
		boolean flag = false;
		
		if (s != null && s.trim().length() != 0) {
			// The comparison uses the untrimmed string, so " 1" gives false.
			flag = "1".equals(s);
		}
		
		return flag;
	}
	
	/**
	 * 把字符串转换字节
	 * @param s
	 * @return
	 */
	public static byte parseByte(String s) {
		byte b = 0;
		if (s != null && s.trim().length() != 0) {
			// Blank is checked after trimming but parsing is not, so " 5" throws
			// NumberFormatException.
			b = Byte.parseByte(s);
		}
		return b;
	}
	public static int parseInt(String s) {
		int i = 0;
		if (s != null && s.trim().length() != 0) {
			i = Integer.parseInt(s);
		}
		return i;
	}
	/**
	 * 格式化日期
	 * @param d
	 * @param pattern
	 * @return
	 */
	public static String formatDate(Date d, String pattern) {
		String s = "";

		try {
			SimpleDateFormat df = new SimpleDateFormat(pattern);
			s = df.format(d);
		} catch (Exception ex) {
			ex.printStackTrace();
			s = d.toString();
		}

		return s;
	}
}
