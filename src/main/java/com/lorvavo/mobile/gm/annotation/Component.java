/*
 * Marks a view field for Injector.bindComponent, which fills it with the view that has this id.
 */
package com.lorvavo.mobile.gm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <code>Component</code>界面控件标识注解
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Component {
	int value();
}
