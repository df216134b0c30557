// Stand-in for xUtils 2 (com.lidroid.xutils) ViewUtils: sets each @ViewInject field of the activity's
// class and its own superclasses to activity.findViewById(id).
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

public class ViewUtils {

    private ViewUtils() {
    }

    public static void inject(Activity activity) {
        Class<?> type = activity.getClass();
        // Framework and support classes carry no @ViewInject fields.
        while (type != null && !type.getName().startsWith("android.") && !type.getName().startsWith("java.")) {
            for (Field field : type.getDeclaredFields()) {
                ViewInject viewInject = field.getAnnotation(ViewInject.class);
                if (viewInject == null) {
                    continue;
                }
                View view = activity.findViewById(viewInject.value());
                if (view != null) {
                    try {
                        field.setAccessible(true);
                        field.set(activity, view);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            type = type.getSuperclass();
        }
    }
}
