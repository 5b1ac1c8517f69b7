/*
 * Parses a naming-server reply into a retCode, a msg and a JSON data object, then binds data, or
 * one named member of it, to typed objects through one shared Gson instance. Callers check success
 * first and then call wrapData for the whole data object or wrap for a single member.
 */
package com.baidu.driver4j.bns;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * BNS服务端返回结果：{"retCode":0,"msg":"...","data":{...}}，retCode为-1时表示失败
 */
public class BNSResponse {

    private static final int RET_CODE_ERROR = -1;

    // Instance持有Gson字段，解析时跳过
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            return field.getDeclaredClass() == Gson.class;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    private int retCode;
    private String msg;
    private JsonObject data;

    public static BNSResponse fromJson(String json) {
        return GSON.fromJson(json, BNSResponse.class);
    }

    /**
     * A null element gives null without calling Gson, so a member missing from data comes back as
     * null.
     */
    public static <T> T wrapJson(JsonElement json, Type type) {
        if (json == null) {
            return null;
        }
        return GSON.fromJson(json, type);
    }

    public boolean success() {
        // Only -1 counts as failure; any other code is success, including 0, which a reply without
        // retCode leaves in place.
        return retCode != RET_CODE_ERROR;
    }

    public <T> T wrapData(Class<T> clazz) {
        return wrapJson(data, clazz);
    }

    /**
     * Gives null when data is absent or lacks the named member; for example, wrap(type,
     * "instances") binds data.instances.
     */
    public <T> T wrap(Type type, String memberOfData) {
        if (data == null) {
            return null;
        }
        return wrapJson(data.get(memberOfData), type);
    }

    public String getMsg() {
        return msg;
    }

    public JsonObject getData() {
        return data;
    }
}
