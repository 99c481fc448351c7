/*
 * Converts between Date and OLE automation day counts, shifts dates by calendar fields, and packs
 * date and time fields into byte arrays. fromOleDate and toOleDate both go through getEpochOffset.
 * The Calendar-based methods work in the default time zone and locale of Calendar.getInstance.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class OleDateUtils {
	// ---------------------------- 日期 -----------------------------------

	/**
	 * 获得纪元偏移
	 * @return
	 */
	private static long getEpochOffset() {
		// 纪元偏移
		long offset = 0;
		// The offset is the milliseconds between the two parsed instants, recomputed on each call;
		// a ParseException leaves it 0.
		try {
			// 解析工具
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
			
			// OLE日期起点 1899-12-30
			Date utc0 = df.parse("1899-12-30 00:00:00 GMT+08:00");
			Date utc1 = df.parse("1970-01-01 00:00:00 GMT+00:00");
			
			// 时间戳
			long n2000 = utc1.getTime();
			long n1900 = utc0.getTime();
			
			// 毫秒差
			offset = n2000 - n1900;
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return offset;
	}

	/**
	 * Ole日期格式转日期
	 * @param value
	 * @return
	 */
	public static Date fromOleDate(double value) {
		// Fractional days become milliseconds: 0.25 is 21,600,000 ms, from which the offset is
		// subtracted.
		long millis = (long)(86400 * 1000 * value);
		Date dt = new Date(millis - getEpochOffset());
		return dt;
	}

	/**
	 * 日期转换为ole日期格式
	 * @param d
	 * @return
	 */
	public static double toOleDate(Date d) {
		// Integer division drops milliseconds before the day division: a shifted time of
		// 90,061,500 ms becomes 90,061 s and then about 1.0423727 days.
		double value = 0;
		// 先取整秒, 再换算为天
		value = (d.getTime() + getEpochOffset()) / 1000L / 86400.0;
		return value;
	}

	/**
	 * 为日期加上时分秒
	 * @param d
	 * @param h
	 * @param m
	 * @param s
	 * @return
	 */
	public static Date withTime(Date d, int h, int m, int s) {
		// Keeps the calendar day of d and replaces the time of day, zeroing milliseconds.
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, s);
		c.set(Calendar.MILLISECOND, 0);
		
		// 返回日期
		return c.getTime();
	}

	/**
	 * 日期增减年
	 * @param d
	 * @param year
	 * @return
	 */
	public static Date addYears(Date d, int year) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.YEAR, year);
		return c.getTime();
	}

	/**
	 * 日期增减月
	 * @param d
	 * @param month
	 * @return
	 */
	public static Date addMonths(Date d, int month) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		// Calendar.add clamps the day when the target month is shorter, so January 31 plus one
		// month lands on the last day of February.
		c.add(Calendar.MONTH, month);
		return c.getTime();
	}

	/**
	 * 日期增减天
	 * @param d
	 * @param day
	 * @return
	 */
	public static Date addDays(Date d, int day) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DAY_OF_MONTH, day);
		return c.getTime();
	}

	/**
	 * 日期加减分钟
	 * @param d
	 * @param minute
	 * @return
	 */
	public static Date addMinutes(Date d, int minute) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.MINUTE, minute);
		return c.getTime();
	}

	/**
	 * 把日期转换为7个字节　(年,月,日,时,分,秒,星期)
	 * @return
	 */
	public static byte[] toDateBytes(Date d) {
		// Bytes are year minus 2000, month, day, hour, minute, second and weekday code, each cut
		// to its low eight bits; 2024 stores 24.
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
		// 获得
		int year = cal.get(Calendar.YEAR) - 2000;
		// Calendar.MONTH counts from 0, so January becomes 1.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int week = getWeekdayCode(d);
		
		// 7
		byte array[] = new byte[] { 
				(byte)(year & 0xFF), 
				(byte)(month & 0xFF), 
				(byte)(day & 0xFF), 
				(byte)(hour & 0xFF),
				(byte)(minute & 0xFF), 
				(byte)(second & 0xFF),
				(byte)(week & 0xFF)
			};
		return array;
	}

	/**
	 * 获得星期
	 * @param d
	 * @return
	 */
	public static byte getWeekdayCode(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		int week = cal.get(Calendar.DAY_OF_WEEK);

		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; the table maps them to 0..6, and
		// its slot 0 is never used.
		return new byte[] { 0, 0, 1, 2, 3, 4, 5, 6 }[week];
	}

	/**
	 * 把日期转换为3个字节　(时,分,秒)
	 * @return
	 */
	public static byte[] toTimeBytes(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
		// 获得
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		
		// 3
		byte array[] = new byte[] {  
				(byte)(hour & 0xFF),
				(byte)(minute & 0xFF), 
				(byte)(second & 0xFF) 
			};
		return array;
	}
	
	/**
	 * 格式化日期
	 * @param d
	 * @param pattern
	 * @return
	 */
	public static String formatDate(Date d, String pattern) {
		// A new SimpleDateFormat is built per call; an invalid pattern throws
		// IllegalArgumentException.
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		return df.format(d);
	}
}
