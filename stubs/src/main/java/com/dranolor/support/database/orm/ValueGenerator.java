package com.dranolor.support.database.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Replacement (stubs/): marks an entity field that BaseDaoImpl fills itself.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ValueGenerator {
    GeneratorType strategy();

    GeneratorCondition condition() default GeneratorCondition.IFNULL;

    String value() default "";
}
