package app.scope;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * A service locator. A lookup not answered here goes to the parent. A scope is carried by the
 * Context it hands out (see {@link #find(Context)}).
 */
public abstract class Scope {
    private final Scope parent;

    protected Scope(Scope parent) {
        this.parent = parent;
    }

    public Scope getParent() {
        return parent;
    }

    /**
     * The context carrying this scope, or the parent's.
     */
    public Context getContext() {
        return parent == null ? null : parent.getContext();
    }

    /**
     * This scope's own answer for the requester, or null.
     */
    protected abstract Object lookup(Scope requester, Object key, Class<?> cls, String name);

    /**
     * Asks this scope, then its parents; null when none has it.
     */
    public final Object resolve(Object key, Class<?> cls, String name) {
        for (Scope s = this; s != null; s = s.parent) {
            Object found = s.lookup(this, key, cls, name);
            if (found != null)
                return found;
        }
        return null;
    }

    public final <T> T get(Class<T> cls) {
        return cls.cast(resolve(cls, cls, null));
    }

    public final <T> T get(Class<T> cls, String name) {
        return cls.cast(resolve(name, cls, name));
    }

    /**
     * The nearest scope carried by the context or one of the contexts it wraps, or null.
     */
    public static Scope find(Context context) {
        while (context != null) {
            if (context instanceof ScopeContext)
                return ((ScopeContext) context).scope;
            if (!(context instanceof ContextWrapper))
                return null;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    static final class ScopeContext extends ContextWrapper {
        final Scope scope;

        ScopeContext(Context base, Scope scope) {
            super(base);
            this.scope = scope;
        }
    }
}
