/*
 * Declares the callbacks a gesture pad reports to: pass or fail in verify mode, and each finished
 * gesture otherwise.
 */
package com.elvitor.easylife.view;

/**
 * 手势密码控件的回调定义
 */
public class GestureEvents {

    public interface GestureCallback {

        /**
         * 验证模式下，输入与密码一致
         */
        void onSuccess();

        /**
         * 验证模式下，输入与密码不一致
         */
        void onFailure();

        /**
         * 设置模式下，每次手指抬起时回调本次输入的手势，格式为点的编号(1-9)依次拼成的字符串
         */
        void onInputChanged(String inputCode);
    }
}
