/*
 * Copies a map into an org.json JSONObject, turning every key into a string with String.valueOf,
 * so a null key becomes "null". Keys whose string forms are equal overwrite each other, and the
 * last one in iteration order wins. An entry that put rejects is logged and skipped, and a null
 * map gives an empty object.
 */
package com.qx.wz.json.util;

import com.qx.wz.utils.log.WZULog;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
   public JsonUtil() {
   }

   public static JSONObject toJsonObject(Map<?, ?> param) {
      JSONObject jsonObject = new JSONObject();

      try {
         if(param != null) {
            Iterator<? extends Map.Entry<?, ?>> iterator = param.entrySet().iterator();

            while(iterator.hasNext()) {
               Map.Entry<?, ?> e = iterator.next();
               String key = String.valueOf(e.getKey());
               Object value = e.getValue();

               try {
                  jsonObject.put(key, value);
               } catch (JSONException jsonException) {
                  WZULog.e(jsonException);
               }
            }
         }
      } catch (Exception ignored) {
      }

      return jsonObject;
   }
}
