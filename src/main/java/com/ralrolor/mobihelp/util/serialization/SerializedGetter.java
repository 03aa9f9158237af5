package com.ralrolor.mobihelp.util.serialization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter whose value travels under name().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SerializedGetter {
    /**
     * Read at run time by ServiceDispatcher, which sees only public methods.
     */
    String name();
}
