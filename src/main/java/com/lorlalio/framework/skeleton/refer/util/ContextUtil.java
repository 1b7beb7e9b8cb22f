/*
 * Keeps the ApplicationContext that Spring hands this component in a static field, so static code
 * can look beans up by name and type. getBean works only once Spring has created this component;
 * before that, the context is still null.
 */
package com.lorlalio.framework.skeleton.refer.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Beans for code that Spring does not build.
 */
@Component
public class ContextUtil implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static <T> T getBean(String name, Class<T> type) {
        return context.getBean(name, type);
    }
}
