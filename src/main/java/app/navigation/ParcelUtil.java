/*
 * Serves as the base of screen keys. Each key holds an argument Bundle that is filled through
 * chainable put methods, several of which forward to the same Bundle setters. Equality compares
 * the concrete class and the arguments, recursing into nested bundles. The hash mixes the class
 * with the argument keys only. For parceling, toParcelable wraps the class name and the arguments,
 * and fromParcelable rebuilds an instance of that class by reflection in create and gives it those
 * arguments.
 */
package app.navigation;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A screen key: its class and an argument bundle. Two keys are equal when they have the same
 * class and equal arguments. Parceled through a wrapper holding the class name and the arguments.
 */
public abstract class ParcelUtil {
    private Bundle arguments = new Bundle();

    public Bundle getArguments() {
        return arguments;
    }

    public ParcelUtil putInt(String key, int value) {
        arguments.putInt(key, value);
        return this;
    }

    public ParcelUtil putString(String key, String value) {
        arguments.putString(key, value);
        return this;
    }

    public ParcelUtil putParcelable(String key, Parcelable value) {
        arguments.putParcelable(key, value);
        return this;
    }

    public ParcelUtil put(String key, Parcelable value) {
        return putParcelable(key, value);
    }

    public ParcelUtil putArg(String key, Parcelable value) {
        return putParcelable(key, value);
    }

    public ParcelUtil putArgument(String key, String value) {
        return putString(key, value);
    }

    public ParcelUtil putId(String key, int value) {
        return putInt(key, value);
    }

    public static Parcelable toParcelable(ParcelUtil location) {
        // The wrapper holds the key's own Bundle, not a copy; a null key maps to null.
        return location == null ? null : new Wrapper(location.getClass().getName(), location.arguments);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ParcelUtil> T fromParcelable(Parcelable parcelable) {
        // Only Wrapper instances made by toParcelable can be passed here. The null loader makes
        // create fall back to this class's loader.
        return parcelable == null ? null : (T) ((Wrapper) parcelable).toLocation(null);
    }

    public static ArrayList<Parcelable> toParcelableList(List<? extends ParcelUtil> locations) {
        ArrayList<Parcelable> list = new ArrayList<>(locations.size());
        for (ParcelUtil location : locations) list.add(toParcelable(location));
        return list;
    }

    public static <T extends ParcelUtil> List<T> fromParcelableList(List<? extends Parcelable> parcelables) {
        List<T> list = new ArrayList<>(parcelables.size());
        for (Parcelable p : parcelables) list.add(fromParcelable(p));
        return list;
    }

    /**
     * Keys take their arguments in their constructors: the key is rebuilt with its no-argument
     * constructor, or else its first constructor given empty values, and then gets the saved
     * arguments.
     */
    static ParcelUtil create(String className, Bundle arguments, ClassLoader loader) {
        try {
            Class<?> cls = Class.forName(className, true,
                    loader != null ? loader : ParcelUtil.class.getClassLoader());
            // Starts from the first declared constructor and switches to a no-argument one if
            // there is one, so a key without a no-argument constructor is built with its first
            // constructor.
            Constructor<?> ctor = cls.getDeclaredConstructors()[0];
            for (Constructor<?> c : cls.getDeclaredConstructors())
                if (c.getParameterCount() == 0) ctor = c;
            Class<?>[] types = ctor.getParameterTypes();
            Object[] values = new Object[types.length];
            // Each parameter gets a placeholder from emptyValue, null for objects and zero or
            // false for primitives; for example, a (String, int) constructor receives (null, 0).
            for (int i = 0; i < types.length; i++) values[i] = emptyValue(types[i]);
            // Lets private constructors be called.
            ctor.setAccessible(true);
            ParcelUtil location = (ParcelUtil) ctor.newInstance(values);
            // The saved arguments replace whatever the constructor put in, so the rebuilt key
            // equals the saved one; a null bundle becomes an empty one.
            location.arguments = arguments == null ? new Bundle() : arguments;
            return location;
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as a missing class or a constructor that throws,
            // surfaces as an unchecked exception naming the class.
            throw new IllegalStateException("Cannot rebuild " + className, e);
        }
    }

    private static Object emptyValue(Class<?> type) {
        if (!type.isPrimitive()) return null;
        if (type == boolean.class) return false;
        if (type == char.class) return (char) 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        // Reached for int, the only parameter primitive not tested above.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return bundlesEqual(arguments, ((ParcelUtil) o).arguments);
    }

    @Override
    public int hashCode() {
        // Hashing only the keys stays consistent with equals, because equal keys always have equal
        // key sets.
        return getClass().hashCode() * 31 + arguments.keySet().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + arguments;
    }

    private static boolean bundlesEqual(Bundle a, Bundle b) {
        // Differing key sets fail at once. Otherwise each value is compared: nested bundles
        // recursively, and everything else with deepEquals so that arrays compare by content.
        if (!a.keySet().equals(b.keySet())) return false;
        for (String key : a.keySet()) {
            Object x = a.get(key);
            Object y = b.get(key);
            if (x instanceof Bundle && y instanceof Bundle) {
                if (!bundlesEqual((Bundle) x, (Bundle) y)) return false;
            } else if (!Objects.deepEquals(x, y)) {
                return false;
            }
        }
        return true;
    }

    private static final class Wrapper implements Parcelable {
        private final String className;
        private final Bundle arguments;

        Wrapper(String className, Bundle arguments) {
            this.className = className;
            this.arguments = arguments;
        }

        ParcelUtil toLocation(ClassLoader loader) {
            return create(className, arguments, loader);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(className);
            dest.writeBundle(arguments);
        }

        public static final Creator<Wrapper> CREATOR = new ClassLoaderCreator<Wrapper>() {
            @Override
            public Wrapper createFromParcel(Parcel source, ClassLoader loader) {
                // Reads the class name and then the bundle, matching writeToParcel; the loader is
                // needed so that parcelables inside the bundle can be resolved.
                return new Wrapper(source.readString(), source.readBundle(
                        loader != null ? loader : ParcelUtil.class.getClassLoader()));
            }

            @Override
            public Wrapper createFromParcel(Parcel source) {
                return createFromParcel(source, null);
            }

            @Override
            public Wrapper[] newArray(int size) {
                return new Wrapper[size];
            }
        };
    }
}
