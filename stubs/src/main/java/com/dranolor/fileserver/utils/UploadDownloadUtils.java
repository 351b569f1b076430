package com.dranolor.fileserver.utils;

import com.alibaba.fastjson2.JSONObject;
import com.dranolor.support.file.FileIOOpt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Replacement (stubs/) of the outside file server's upload and download helpers.
 */
public abstract class UploadDownloadUtils {
    /**
     * The name and content of the uploaded file: the first file part of a multipart request,
     * else the request body.
     */
    public static Pair<String, InputStream> fetchInputStreamFromMultipartResolver(HttpServletRequest request) throws IOException {
        if (request instanceof MultipartHttpServletRequest) {
            for (MultipartFile file : ((MultipartHttpServletRequest) request).getFileMap().values()) {
                return Pair.of(file.getOriginalFilename(), file.getInputStream());
            }
        }
        return Pair.of(null, request.getInputStream());
    }

    /**
     * How much of the file of this token has been uploaded.
     */
    public static JSONObject makeRangeUploadJson(long uploadedSize, String token, String fileName) {
        return JSONObject.of("token", token, "fileName", fileName, "rangeStart", 0, "rangeEnd", uploadedSize);
    }

    public static void downloadFile(InputStream in, String fileName, HttpServletRequest request,
                                    HttpServletResponse response) throws IOException {
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
            + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
        FileIOOpt.writeInputStreamToOutputStream(in, response.getOutputStream());
    }
}
