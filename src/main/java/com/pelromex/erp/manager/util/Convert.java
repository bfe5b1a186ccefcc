/*
 * Static helpers that turn loosely typed values into ints, strings and rounded doubles, plus a
 * timestamp text.
 */
package com.pelromex.erp.manager.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 类型转换工具 */
public class Convert {
	public static String getDateTimeString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** 数字取整数部分，文本按整数解析，无法转换时返回默认值 */
	public static int getInt(Object value, int defaultValue) {
		// A Number is truncated, so 3.9 gives 3. Anything else is parsed from its trimmed
		// toString, so " 42 " gives 42, while null throws inside the try and also yields the
		// default.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int getInt(long value) {
		// The narrowing cast keeps only the low 32 bits, so values beyond the int range wrap
		// around instead of failing.
		return (int) value;
	}

	public static String getString(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	/** 四舍五入保留scale位小数 */
	public static double round(double value, int scale) {
		// Going through Double.toString rounds the decimal text rather than the binary value, so
		// 2.675 with scale 2 becomes 2.68.
		return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}
}
