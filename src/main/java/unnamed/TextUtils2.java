/*
 * Collects string and byte helpers: hex, digit and MAC parsing into byte arrays, date parsing,
 * charset encoding, regex splitting, digit checks, random strings, and a folded SHA-1 signature
 * built through Sha1Folder. parseDate, getBytes2, computeSignature and parseDoubleSafe fall back
 * to a default on failure, while the hex and digit parsers let exceptions through. Random output
 * comes from the shared SecureRandom.
 */
package unnamed;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文本工具
 *
 */
public final class TextUtils2 {
	// 随机数源
	private static final Random RANDOM = new SecureRandom();

	/**
	 * 解析mac地址
	 * @param mac
	 * @return
	 */
	public static byte[] parseMacAddress(String mac) {
		// The leading "0" makes an 11-digit string split into six pairs: "A1122334455" gives 0A 11
		// 22 33 44 55.
		mac = "0" + mac;
		byte[] data = new byte[6];
		
		// A string shorter than 12 characters after the prefix returns six zero bytes.
		if (mac.length() < 12) {
			return data;
		}
		
		for (int i = 0, j = 0; i < mac.length();) {
			String sub = mac.substring(i, i + 2);
			byte b = Integer.valueOf(sub, 16).byteValue();
			data[j] = b;
			
			i += 2;
			j++;
		}
		
		return data;
	}

	/**
	 * 把十六进制转换字节
	 * @param s
	 * @return
	 */
	public static byte[] hexToBytes(String s) {
		// Reads two hex digits per byte; values above 7F become negative bytes, so "0AFF" gives
		// {10, -1}, and an odd length throws at the last substring.
		byte b[] = new byte[s.length() / 2];
		int n = 0;
		for (int i = 0; i < s.length(); ) {
			String sub = s.substring(i, i + 2);
			byte k = Integer.valueOf(sub, 16).byteValue();
			b[n] = k;

			i += 2;
			n++;
		}
		return b;
	}

	/**
	 * 把十进制数字转换字节
	 * @param s
	 * @return
	 */
	public static byte[] digitsToBytes(String s) {
		byte b[] = new byte[s.length()];
		for (int i = 0; i < s.length(); ) {
			String sub = s.substring(i, i + 1);
			// Each character must be a decimal digit: "409" gives {4, 0, 9}, and any other
			// character throws NumberFormatException.
			byte k = Integer.valueOf(sub).byteValue();
			b[i] = k;

			i += 1;
		}
		return b;
	}
	
	/**
	 * 解析日期
	 * @param s
	 * @param format
	 * @return
	 */
	public static Date parseDate(String s, String format) {
		try {
			SimpleDateFormat df = new SimpleDateFormat(format);
			return df.parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
			// A parse failure returns the current time rather than null.
			return new Date();
		}
	}

	/**
	 * 获得utf-8字符集的字节序列
	 * @param s
	 * @return
	 */
	public static byte[] getUtf8Bytes(String s) {
		return getBytes2(s, "utf-8");
	}

	/**
	 * 获得指定字符集的字节序列
	 * @param s
	 * @return
	 */
	public static byte[] getBytes2(String s, String encoding) {
		try {
			return s.getBytes(encoding);
		} catch (Exception e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * 获得数字签名 SHA1结果
	 * @param timestamp 时间戳
	 * @param randomString 随机字符串
	 * @return SHA1值数组
	 */
	public static byte[] computeSignature(String timestamp, String randomString) {
		// Hashes the UTF-8 bytes of pin, AppConfig.appName, "@", timestamp, "@" and randomString
		// joined in that order. A null from Sha1Folder is returned as it is.
		try {

			String pin = "SIGNATURE_PIN_PLACEHOLDER";

			// 原始内容
			String raw = pin + AppConfig.appName + "@" + timestamp + "@" + randomString;

			// SHA-1数值
			byte[] sha1Array = Sha1Folder.digestSha1Folded(raw.getBytes("utf-8"));

			// 数据
			return sha1Array;
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new byte[0];
	}

	/**
	 * 判断字符串是否为数字
	 * @param s
	 * @return
	 */
	public static boolean isDigits(String s) {
		boolean flag = false;
		
		try {
			// The pattern allows zero digits, so "" counts as digits; null makes matcher throw,
			// which is caught and gives false.
			Pattern pattern = Pattern.compile("[0-9]*");
			Matcher matcher = pattern.matcher(s);

			flag = matcher.matches();

		} catch (Exception e) {

		}

		return flag;
	}
	
	/**
	 * 是否弱数字
	 * @param s
	 * @return
	 */
	public static boolean isWeakDigits(String s) {
		// An empty string passes isDigits and then throws at substring(0, 1).
		if (!isDigits(s)) {
			return false;
		}
		
		// 长度
		int length = s.length();
		
		// 是否自增数
		int autoIncr = 0;
		// 初始值
		int init = Integer.parseInt(s.substring(0, 1));

		// 相同的数字
		int sameNumber = 0;
		
		for (int i = 0; i < length; i++) {
			String si = s.substring(i, i + 1);
			
			int ii = Integer.parseInt(si);
			int diff = ii - init;
			// A step up, down or to the same digit counts, so a run of equal digits also fills
			// autoIncr.
			if (Math.abs(diff) == 1 || Math.abs(diff) == 0) {
				autoIncr++;
			}
			
			if (init == ii) {
				sameNumber++;
			}
			
			init = ii;
		}
		
		// Weak means every position counted: "1232" steps 0, 1, 1, 1 and gives 4 > 3, while "1243"
		// fails at 2 to 4 and gives 3.
		boolean yes = autoIncr > length - 1 || sameNumber > length - 1;
		return yes;
	}
	
	/**
	 * 字符串拆分
	 * @param sourceString 源字符串
	 * @param pattern 正则表达式
	 * @param contain2 分隔符号是否包含在结果中
	 * @return 源字符串 : "ac33,223,44"
	 *              分隔符号 : ","
	 *              contain2: false -> ["ac33", "223", "44"]
	 *              contain2: true  -> ["ac33", ",223", ",44"]
	 */
	public static String[] splitRegexKeep(String sourceString, String pattern, boolean contain2) {
		return splitRegex(sourceString, pattern, contain2, false);
	}
	
	/**
	 * 字符串拆分
	 * @param sourceString 源字符串
	 * @param pattern 正则表达式
	 * @param contain2 分隔符号是否包含在结果中
	 * @param reserve1 是否保留第一个元素
	 * @return
	 */
	public static String[] splitRegex(String sourceString, String pattern, boolean contain2, boolean reserve1) {
		// Returns an empty array for null or "". With contain2 and not reserve1, each delimiter
		// starts the next piece. With contain2 and reserve1, it ends the previous piece, so
		// "ac33,223,44" gives ["ac33,", "223,", "44"].
		List<String> list = new ArrayList<String>();
		String[] ss = new String[0];

		if (sourceString == null || "".equals(sourceString)) {
			return list.toArray(ss);
		}

		// 文本起始位置
		int start = 0;

		int length = sourceString.length();
		Matcher m = Pattern.compile(pattern).matcher(sourceString);
		
		while (m.find()) {
			
			// 分隔符号起始位置
			int s = m.start();
			int e = m.end();

			String sub = "";

			if (contain2) {

				if (reserve1) {
					// 保留第一个元素，短头的
					sub = sourceString.substring(start, e);

				} else {
					// 掐头去尾，长头的
					sub = sourceString.substring(start, s);
				}

			} else {
				sub = sourceString.substring(start, s);
			}

			// A match at position 0 produces an empty or delimiter-only leading piece, kept only
			// when reserve1 is set; consecutive delimiters elsewhere add empty strings.
			if (s == 0) {

				if (reserve1) {
					// 保留第一个元素. 短头的
					list.add(sub);
				} else {
					// 为了去掉第一个元素的空白字符串
				}

			} else {
				list.add(sub);
			}

			// 下一次循环起始位置
			if (contain2) {

				if (reserve1) {
					start = e;

				} else {
					start = s;
				}

			} else {
				start = e;
			}
		}

		// Text after the last match is added only if non-empty, so split(",a,,b,", ",") yields
		// ["a", "", "b"].
		if (start < length) {
			// 剩余部分
			if (length > 0) {
				list.add(sourceString.substring(start));
			}
		}

		return list.toArray(ss);
	}
	
	/**
	 * 字符串分隔
	 * @param s
	 * @param separator
	 * @return
	 */
	public static String[] split(String s, String separator) {
		return splitRegexKeep(s, separator, false);
	}
	
	
	/**
	 * 排除非数字字符
	 * @param s
	 * @return
	 */
	public static String stripNonDigits(String s) {
		String old = s.replaceAll("[^0-9]", "");
		return old;
	}
	
	/**
	 * 数字转换
	 * @param s
	 * @return
	 */
	public static double parseDoubleSafe(String s) {
		double v = 0;
		try {
			// A malformed number returns 0; null makes parseDouble throw NullPointerException,
			// which is not caught.
			v = Double.parseDouble(s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		
		return v;
	}
	
	/**
	 * 生成随机整数
	 * @param num 限制最大的值(不包含此值)
	 * @return
	 */
	public static int randomInt(int num) {
		// num must be positive; the result lies in 0..num-1.
		int n = RANDOM.nextInt(num);
		return n;
	}

	/**
	 * 随机数字字符串
	 * @param randNumberLength
	 * @param range
	 * @return
	 */
	public static String randomDigits(int randNumberLength, int range) {
		// 随机数字字符串
		StringBuffer random = new StringBuffer(randNumberLength); 

		for (int k = 0; k < randNumberLength; k++) {
			// Each step appends a number below range; with range above 10 one step can append two
			// characters, so the string may be longer than randNumberLength.
			int n = TextUtils2.randomInt(range);
			random.append(n);
		}

		return random.toString();
	}
	
	/**
	 * 生成随机的字母数字字符串
	 * @param length
	 * @return
	 */
	public static String randomAlphanumeric(int length) {
		Random random = RANDOM;

		StringBuffer sb = new StringBuffer(length);

		String raw = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

		// 随机
		for (int i = 0; i < length; i++) {

			// Picks uniformly from the 62 letters and digits.
			int n = random.nextInt(raw.length());

			String cur = raw.substring(n, n + 1);
			sb.append(cur);
		}

		return sb.toString();
	}
	
	/**
	 * 把十六进制字符串填充为6个字节, 不足部分补0xFF
	 * @param s
	 * @return
	 */
	public static byte[] parseHexPadded(String s) {
		// 条码
		byte[] barcode = new byte[6];
		for (int i = 0; i < barcode.length; i++) {
			barcode[i] = (byte) 0xFF;
		}

		// 最大长度12
		int max = 12;
		int len = s.length() > max ? max : s.length();
		
		// 逼成双数
		if (len % 2 != 0) {
			// Only whole pairs are read here; for a string of at most 12 characters, an odd last
			// digit is left for the step below.
			len -= 1;
		}

		for (int i = 0; i < len; i += 2) {
			String child = s.substring(i, i + 2);
			byte x = (byte) (Integer.parseInt(child, 16));
			
			barcode[i / 2] = x;
		}

		// 最后一个字节
		if (s.length() % 2 != 0) {
			// The final digit becomes the high nibble with F below it: "12345" gives 12 34 5F FF
			// FF FF.
			String raw = s.substring(s.length() - 1, s.length());
			
			byte last = (byte) Integer.parseInt(raw, 16);
			last = (byte)(last << 4);
			last = (byte)(last | 0x0F);

			barcode[len / 2] = last;
		}
		
		return barcode;
	}
	
	/**
	 * 把字符串填充将字节(最多取12个字符)
	 * @param s
	 * @return
	 */
	public static byte[] parseHexPaddedTruncated(String s) {
		// 最大长度12
		int max = 12;
		String raw = s;
		// Keeps at most the first 12 characters before padding.
		if (raw.length() > max) {
			raw = raw.substring(0, 12);
		}
		
		// 密码
		return parseHexPadded(raw);
	}
}
