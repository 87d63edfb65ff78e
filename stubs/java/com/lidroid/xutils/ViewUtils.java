// Stand-in for xUtils 2 (not served by any registry): annotation-driven view injection and listener binding, written from this app's calls.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans the handler's class and its superclasses (stopping at android.* and java.* classes) for
 * {@link ViewInject} fields and {@link OnClick} / {@link OnCompoundButtonCheckedChange} methods,
 * private members included. Ids that find no view, and views of the wrong type, are skipped.
 */
public class ViewUtils {

    private interface Finder {
        View find(int id);
    }

    private ViewUtils() {
    }

    /** Sets the {@link ContentView} layout if the class has one, then injects from the window. */
    public static void inject(final Activity activity) {
        ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
        if (contentView != null) {
            activity.setContentView(contentView.value());
        }
        inject(activity, activity::findViewById);
    }

    /** Injects into the handler (a fragment, view holder or view) from the given root view. */
    public static void inject(Object handler, final View root) {
        inject(handler, root::findViewById);
    }

    private static void inject(Object handler, Finder finder) {
        // superclasses first, so a subclass's binding for the same id wins
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = handler.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            classes.add(c);
        }
        Collections.reverse(classes);

        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                ViewInject viewInject = field.getAnnotation(ViewInject.class);
                if (viewInject == null) continue;
                View view = finder.find(viewInject.value());
                if (view == null || !field.getType().isInstance(view)) continue;
                try {
                    field.setAccessible(true);
                    field.set(handler, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("cannot inject " + field, e);
                }
            }
        }

        for (Class<?> c : classes) {
            for (Method method : c.getDeclaredMethods()) {
                OnClick onClick = method.getAnnotation(OnClick.class);
                if (onClick != null) {
                    bindClick(handler, method, onClick.value(), finder);
                }
                OnCompoundButtonCheckedChange onChecked = method.getAnnotation(OnCompoundButtonCheckedChange.class);
                if (onChecked != null) {
                    bindCheckedChange(handler, method, onChecked.value(), finder);
                }
            }
        }
    }

    private static void bindClick(final Object handler, final Method method, int[] ids, Finder finder) {
        method.setAccessible(true);
        for (int id : ids) {
            View view = finder.find(id);
            if (view == null) continue;
            view.setOnClickListener(v -> {
                if (method.getParameterTypes().length == 0) {
                    invoke(handler, method);
                } else {
                    invoke(handler, method, v);
                }
            });
        }
    }

    private static void bindCheckedChange(final Object handler, final Method method, int[] ids, Finder finder) {
        method.setAccessible(true);
        for (int id : ids) {
            View view = finder.find(id);
            if (!(view instanceof CompoundButton)) continue;
            ((CompoundButton) view).setOnCheckedChangeListener(
                    (buttonView, isChecked) -> invoke(handler, method, buttonView, isChecked));
        }
    }

    /** Calls the handler method, letting an exception thrown inside it surface unchanged. */
    private static void invoke(Object handler, Method method, Object... args) {
        try {
            method.invoke(handler, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot call " + method, e);
        }
    }

    private static boolean isFrameworkClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.");
    }
}
