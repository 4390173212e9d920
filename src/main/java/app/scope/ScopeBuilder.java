package app.scope;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A scope of bound objects. A request for a type gets the first object bound under the same name
 * (or none) that is an instance of it; a request for Context gets the context of this scope.
 */
public class ScopeBuilder extends Scope {
    private final List<Object[]> bindings = new ArrayList<>();
    private Context context;

    public ScopeBuilder(Scope parent) {
        super(parent);
    }

    public ScopeBuilder bind(Class<?> cls, Object value) {
        return bind(null, cls, value);
    }

    public ScopeBuilder bind(String name, Class<?> cls, Object value) {
        bindings.add(new Object[]{name, cls.cast(value)});
        return this;
    }

    /**
     * A new context carrying this scope.
     */
    public Context buildContext() {
        context = new ScopeContext(super.getContext(), this);
        return context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    protected Object lookup(Scope requester, Object key, Class<?> cls, String name) {
        if (cls == Context.class && name == null && getContext() != null)
            return getContext();
        for (Object[] binding : bindings) {
            if (Objects.equals(name, binding[0]) && cls.isInstance(binding[1]))
                return binding[1];
        }
        return null;
    }
}
