/*
 * One static check that a string is exactly a date in a SimpleDateFormat pattern.
 */
package com.velderia.time;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

/**
 * 判断文字是否为某格式的日期
 */
public class JudgeDate {

	/** true when the whole of date is a real date in pattern, e.g. "2015-02-28" for "yyyy-MM-dd" */
	public static boolean isDate(String date, String pattern) {
		if (date == null || pattern == null) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Strict mode rejects an impossible date such as "2015-02-30" instead of rolling it into
		// March.
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		// parse stops at the first character it cannot use, so the index check rejects trailing
		// text such as "2015-02-28x".
		return format.parse(date, pos) != null && pos.getIndex() == date.length();
	}
}
