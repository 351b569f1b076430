package com.dranolor.framework.common;

import com.dranolor.framework.model.security.DranolorUserDetails;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Replacement (stubs/) of the outside framework's sign-in access. A stand-in for the sign-in
 * service: the user is taken from the request headers X-User-Code and X-User-Name (the code
 * where the name is missing); without X-User-Code there is no user.
 */
public abstract class WebOptUtils {
    public static final String USER_CODE_HEADER = "X-User-Code";
    public static final String USER_NAME_HEADER = "X-User-Name";

    public static String getCurrentUserCode(HttpServletRequest request) {
        return StringUtils.trimToNull(request.getHeader(USER_CODE_HEADER));
    }

    public static DranolorUserDetails getCurrentUserDetails(HttpServletRequest request) {
        String userCode = getCurrentUserCode(request);
        return userCode == null ? null : new DranolorUserDetails(userCode,
            StringUtils.defaultIfBlank(request.getHeader(USER_NAME_HEADER), userCode));
    }
}
