package com.dranolor.framework.core.controller;

import com.alibaba.fastjson2.support.spring.http.converter.FastJsonHttpMessageConverter;
import com.dranolor.framework.common.JsonResultUtils;
import com.dranolor.framework.core.dao.DictionaryMapUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.MethodParameter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 * Replacement (stubs/) of the outside framework's response wrapping: answers the handlers marked
 * {@link WrapUpResponseBody}, ahead of Spring's own handlers, and reads request bodies with
 * fastjson2 in place of Jackson.
 */
@Component
public class WrapUpResponseBodyHandler implements HandlerMethodReturnValueHandler, BeanPostProcessor, WebMvcConfigurer {

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        return returnType.hasMethodAnnotation(WrapUpResponseBody.class);
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType,
                                  ModelAndViewContainer mavContainer, NativeWebRequest webRequest) throws Exception {
        mavContainer.setRequestHandled(true);
        WrapUpResponseBody wrapUp = returnType.getMethodAnnotation(WrapUpResponseBody.class);
        JsonResultUtils.writeSingleDataJson(wrapUp.contentType() == WrapUpContentType.MAP_DICT
            ? DictionaryMapUtils.mapObject(returnValue) : returnValue,
            webRequest.getNativeResponse(HttpServletResponse.class));
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof RequestMappingHandlerAdapter) {
            RequestMappingHandlerAdapter adapter = (RequestMappingHandlerAdapter) bean;
            List<HandlerMethodReturnValueHandler> handlers = new ArrayList<>();
            handlers.add(this);
            handlers.addAll(adapter.getReturnValueHandlers());
            adapter.setReturnValueHandlers(handlers);
        }
        return bean;
    }

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        converters.replaceAll(converter -> converter instanceof MappingJackson2HttpMessageConverter
            ? new FastJsonHttpMessageConverter() : converter);
    }
}
