package com.dranolor.framework.core.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replacement (stubs/): the field's value is a key of the dictionary catalog {@link #value()};
 * its text is added to the JSON answer under {@link #fieldName()}.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DictionaryMap {
    String fieldName();

    String value();
}
