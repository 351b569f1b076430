package com.dranolor.framework.common;

import com.alibaba.fastjson2.JSON;
import com.dranolor.support.algorithm.CollectionsOpt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * Replacement (stubs/) of the outside framework's JSON answers: {"code":0,"message":"OK","data":…}
 * for data, {"code":…,"message":…} for errors.
 */
public abstract class JsonResultUtils {
    public static void writeSingleDataJson(Object data, HttpServletResponse response) throws IOException {
        writeOriginalJson(JSON.toJSONString(CollectionsOpt.createHashMap("code", 0, "message", "OK", "data", data)), response);
    }

    public static void writeHttpErrorMessage(int code, String message, HttpServletResponse response) throws IOException {
        writeOriginalJson(JSON.toJSONString(CollectionsOpt.createHashMap("code", code, "message", message)), response);
    }

    public static void writeOriginalJson(String json, HttpServletResponse response) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
    }
}
