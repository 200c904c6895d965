/*
 * The annotation is retained at runtime, so a logger can read it by reflection while the app runs.
 */
package com.github.prirodor.cappuccino.logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the log tag of a class. An empty value means the class's simple name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LoggerTag {
    String value();
}
