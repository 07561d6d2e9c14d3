/*
 * Finds and substitutes delimited placeholders, by default ${name}, in strings. parsePlaceHolders
 * walks the text left to right, handing each placeholder name to one callback and the literal text
 * between placeholders to an optional second one. getPlaceHolders collects the names into a set,
 * and replace substitutes map values key by key through replaceAll.
 */
package com.calvatro.db;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class Strings {

	public static final String PLACE_HOLDER_PREFIX = "${";
	public static final String PLACE_HOLDER_SUFFIX = "}";

	/**
	 * 使用默认placeHolders函数解析出字符串中的${xxx}的xxx属性
	 * @param s
	 * @return
	 */
	public static Set<String> getPlaceHolders(String s) {
		return getPlaceHolders(s, PLACE_HOLDER_PREFIX, PLACE_HOLDER_SUFFIX);
	}

	public static Set<String> getPlaceHolders(String s, String placeHolderPrefix, String placeHolderSuffix) {
		Set<String> phs = new HashSet<>();
		// Passing null as the text collector skips literal segments, and the HashSet drops
		// repeats, so "${a}${a}" yields one name.
		parsePlaceHolders(s, placeHolderPrefix, placeHolderSuffix, placeHolder -> phs.add(placeHolder), null);
		return phs;
	}

	/**
	 * 解析分隔符抽取,分隔符前面,分隔符,分隔符后面
	 * @param targetCollector
	 * @param otherStringCollector
	 * @param s
	 * @param placeHolderPrefix
	 * @param placeHolderSuffix
	 *
	 */
	public static void parsePlaceHolders(String s, String placeHolderPrefix, String placeHolderSuffix, Consumer<String> targetCollector, Consumer<String> otherStringCollector) {
		int beginIndex = 0;
		String placeHolder = null;
		// Each pass searches only from beginIndex, so every placeholder is reported once: for
		// "a${x}b${y}" the text collector gets "a" then "b", the names are "x" then "y", and
		// beginIndex ends at 10, the string length.
		while ((placeHolder = doGetPlaceHolder(s, beginIndex, placeHolderPrefix, placeHolderSuffix)) != null) {
			String sc = placeHolderPrefix + placeHolder + placeHolderSuffix;
			// The rebuilt placeholder is located in the full string because doGetPlaceHolder works
			// on a substring; text that starts with a placeholder sends an empty segment first.
			int index = s.indexOf(sc, beginIndex);
			if (otherStringCollector != null) {
				otherStringCollector.accept(s.substring(beginIndex, index));
			}

			targetCollector.accept(placeHolder);
			beginIndex = index + sc.length();
		}

		// 收集其他片段
		if ((beginIndex == 0) && (otherStringCollector != null)) {
			otherStringCollector.accept(s);
		} else {
			if ((beginIndex > 0) && (beginIndex != s.length()) && (otherStringCollector != null)) {
				otherStringCollector.accept(s.substring(beginIndex));
			}
		}
	}

	private static String doGetPlaceHolder(String s, int beginIndex, String placeHolderPrefix, String placeHolderSuffix) {
		String str = s.substring(beginIndex);
		int start = str.indexOf(placeHolderPrefix);
		if (start != -1) {
			// The suffix is searched for from one character past the prefix start; a prefix with
			// no suffix after it yields null, which ends the parse.
			int end = str.indexOf(placeHolderSuffix, start + 1);
			if (end != -1) {
				return str.substring(start + placeHolderPrefix.length(), end);
			}
		}
		return null;
	}

	public static String replace(String s, Map<String, ? extends Object> map) {
		return replace(s, map, PLACE_HOLDER_PREFIX, PLACE_HOLDER_SUFFIX);
	}

	/**
	 * Replace place holders with values
	 *
	 * @param s
	 * @param map
	 * @param placeHolderPrefix
	 * @param placeHolderSuffix
	 * @return
	 */
	public static String replace(String s, Map<String, ? extends Object> map, String placeHolderPrefix, String placeHolderSuffix) {
		String rslt = s;
		Object value;
		// Keys are applied one at a time, in map iteration order, to the running result; a null
		// value becomes an empty string, so its placeholder is removed.
		for (String key : map.keySet()) {
			value = map.get(key);
			if (value == null) {
				value = "";
			}
			rslt = replaceAll(rslt, placeHolderPrefix + key + placeHolderSuffix, value.toString());
		}
		return rslt;
	}

	/**
	 * Replaces every match in one pass, so a replacement that contains the target stays as it is.
	 */
	public static String replaceAll(String s, String target, String replacement) {
		if (s.contains(target)) {
			return s.replace(target, replacement);
		} else {
			return s;
		}
	}

}
