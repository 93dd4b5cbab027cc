package com.lorvavo.mobile.gm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <code>DateFormat</code>注解, 对象转JSON时, Date类型的属性按文本格式输出
 * (ConvertUtils.convertDateToStr, "yyyy-MM-dd HH:mm:ss"); 未标注的Date属性原样放入JSON
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DateFormat {
}
