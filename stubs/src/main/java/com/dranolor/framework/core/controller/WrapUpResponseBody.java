package com.dranolor.framework.core.controller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replacement (stubs/): the handler's return value (void too) is answered as
 * {"code":0,"message":"OK","data":…} by {@link WrapUpResponseBodyHandler}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WrapUpResponseBody {
    WrapUpContentType contentType() default WrapUpContentType.DATA;
}
