package com.dranolor.framework.core.controller;

import com.dranolor.framework.common.JsonResultUtils;
import com.dranolor.support.common.ObjectException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;

/**
 * Replacement (stubs/) of the outside framework's controller base: request parameters as a map
 * (blank values left out),
 * and a handler's error answered as {"code":…,"message":…} (an ObjectException's own code, else 500).
 */
public abstract class BaseController {
    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected Map<String, Object> collectRequestParameters(HttpServletRequest request) {
        Map<String, Object> parameters = new HashMap<>();
        request.getParameterMap().forEach((name, values) -> {
            if (values.length > 1) {
                parameters.put(name, values);
            } else if (values.length == 1 && StringUtils.isNotBlank(values[0])) {
                parameters.put(name, values[0]);
            }
        });
        return parameters;
    }

    @ExceptionHandler
    public void handleException(Exception e, HttpServletResponse response) throws IOException {
        logger.error(e.getMessage(), e);
        JsonResultUtils.writeHttpErrorMessage(e instanceof ObjectException
            ? ((ObjectException) e).getExceptionCode() : 500, e.getMessage(), response);
    }
}
