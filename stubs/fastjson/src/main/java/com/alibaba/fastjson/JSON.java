// Stand-in for the JSON library that the patch tool imports (not the library itself): only the
// members the tool calls, handing the work on to Gson.
package com.alibaba.fastjson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson uses fields directly; fastjson uses getters and setters.
 */
public class JSON {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static <T> T parseObject(String text, Class<T> clazz) {
        return GSON.fromJson(text, clazz);
    }

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }
}
