package com.ralrolor.mobihelp.util.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the class of a request or response as it travels serialized.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SerializableClass {
    /**
     * For requests, this must equal the simple class name, as ServiceDispatcher checks.
     */
    String name();
}
