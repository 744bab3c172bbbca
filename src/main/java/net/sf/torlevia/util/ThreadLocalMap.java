/*
 * Gives each thread its own string-keyed map of objects: put creates it on first use, get returns
 * null when the map or the key is absent, and clearAll leaves the thread with a fresh empty map.
 */
package net.sf.torlevia.util;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalMap {
    
    private static ThreadLocal<Map<String, Object>> tLocal = new ThreadLocal<Map<String, Object>>();
    
    public static void put(String key, Object value) {
        Map<String, Object> map = tLocal.get();
        if (map == null) {
            map = new HashMap<String, Object>();
        }
        map.put(key, value);
        tLocal.set(map);
    }
    
    public static void clearAll(){
    	Map<String, Object> map = tLocal.get();
    	if (map != null) {
    		map.clear();
    	}
    	tLocal.set(new HashMap<String, Object>());    	
    }
    
    public static Object get(String key) {
        Map<String, Object> map = tLocal.get();
        if (map == null) return null;
        return map.get(key);
    }
}
