package com.elvitor.easylife.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 需要公钥验证的方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UnionPublicKey {

    /**
     * toast:toast提示
     * dialog:弹出dialog提示
     * errorLayout:如果出现接口错误，显示错误页面进行提示
     */
    public String hintType();

    /**
     * hintType是errorLayout时，接口onError回调errorCode
     */
    public String errorLayoutCode();
}
