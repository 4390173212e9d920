package app.scope;

import android.content.Context;

/**
 * A root scope for a context: its parent is the scope that context carries, if any.
 */
public class ContextScope extends ScopeBuilder {
    private final Context context;

    public ContextScope(Context base) {
        super(Scope.find(base));
        this.context = new ScopeContext(base, this);
    }

    public ContextScope bind(Object value) {
        bind(value.getClass(), value);
        return this;
    }

    public ContextScope bind(String name, Object value) {
        bind(name, value.getClass(), value);
        return this;
    }

    @Override
    public Context buildContext() {
        return context;
    }

    @Override
    public Context getContext() {
        return context;
    }
}
