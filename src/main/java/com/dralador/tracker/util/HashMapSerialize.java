/*
 * Turns a map with string keys into one string and back again. Entries are separated by "#@#", and
 * each key is separated from its value by "#%#".
 */
package com.dralador.tracker.util;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 哈希表字符串序列化工具
 */
public class HashMapSerialize {
	
	public static String serialize(final HashMap map) {
        // A null or empty map gives null, not an empty string.
        if(null == map || map.isEmpty()) return null;

		String str = "";
		final Iterator iter = map.keySet().iterator();
		while(iter.hasNext()) {
			final String key = (String) iter.next();
			if(key == null) continue;

			str += key.replaceAll("#", "&a1t2");
			str = str + "#%#";
			str = str + map.get(key);
			str = str + "#@#";
		}
		// Removes the trailing "#@#" left after the last entry.
		return str.length() < 3 ? str : str.substring(0, str.length() - 3);
	}
	
	// 格式: key#%#value#@#key#%#value，key中的"#"转义为"&a1t2"
	public static HashMap deserialize(final String text) {
		final HashMap map = new HashMap();
        if(null == text || text.length()== 0 ) return map;

		final String[] entries = text.split("#@#");
		for (String entry : entries) {
			final String[] split = entry.split("#%#");
			// Values are parsed as integers, so only maps with integer values come back whole, and
			// a value that is not an integer throws NumberFormatException. An entry that does not
			// split into exactly two parts is skipped.
			if(split.length == 2) map.put(split[0].replaceAll("&a1t2", "#"), Integer.parseInt(split[1]));
		}
		return map;
	}

	

}
