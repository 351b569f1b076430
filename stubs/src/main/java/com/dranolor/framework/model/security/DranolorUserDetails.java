package com.dranolor.framework.model.security;

import java.io.Serializable;

import lombok.Data;

/**
 * Replacement (stubs/) of the outside framework's signed-in user; the sign-in stand-in
 * {@link com.dranolor.framework.common.WebOptUtils} builds it from request headers.
 */
@Data
public class DranolorUserDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    private String userCode;
    private UserInfo userInfo = new UserInfo();

    public DranolorUserDetails() {
    }

    public DranolorUserDetails(String userCode, String userName) {
        this.userCode = userCode;
        this.userInfo.setUserName(userName);
    }

    @Data
    public static class UserInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private String userName;
    }
}
