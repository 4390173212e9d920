package app.util;

import java.lang.reflect.Field;

import app.mvp.Bindable;
import app.scope.Scope;
import inject.Inject;
import inject.Named;

/**
 * Fills the {@link Inject} fields of an object, its superclasses' included, from a scope, by field
 * type and {@link Named} name. A missing binding throws, except on a {@link Bindable} field, which
 * stays null.
 */
public final class Injector {
    private Injector() {}

    public static void inject(Object target, Scope scope) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!field.isAnnotationPresent(Inject.class))
                    continue;
                Named named = field.getAnnotation(Named.class);
                String name = named == null ? null : named.value();
                Object value = scope.resolve(field, field.getType(), name);
                if (value == null && !field.isAnnotationPresent(Bindable.class))
                    throw new IllegalStateException("No binding for " + field + (name == null ? "" : " named " + name));
                set(field, target, value);
            }
        }
    }

    /**
     * Clears the injected fields.
     */
    public static void release(Object target) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Inject.class))
                    set(field, target, null);
            }
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.setAccessible(true);
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
