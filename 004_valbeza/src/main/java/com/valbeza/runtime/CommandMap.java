package com.valbeza.runtime;

import com.valbeza.io.Log;

import java.util.HashMap;
import java.util.Map;

//Static methods to get, put, and retrieve command key, command value pairs
//e.g. "opencolor" ==> /usr/bin/gimp
public class CommandMap {
   private static Log log = new Log("commandmap");

   /**
    * One map shared by the whole process. A repeated put replaces the old value, and get returns
    * null for a key that was never put.
    */
   private static Map commandMap = new HashMap();

   public static String get(String cmdKey) {
      String cmdValue = null;

      cmdValue = (String)commandMap.get(cmdKey);

      log.write("get() key: " +cmdKey+ ", value: " +cmdValue);

      return cmdValue;
   }

   public static void put(String cmdKey, String cmdValue) {
      log.write("put() key: " +cmdKey+ ", value: " +cmdValue);

      commandMap.put(cmdKey,cmdValue);
   }
}
