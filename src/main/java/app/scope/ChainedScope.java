/*
 * Splits lookup into two hooks by whether a name is given; both default to null, so a plain
 * instance answers nothing itself and defers wholly to its parent.
 */
package app.scope;

/**
 * A scope answering from overridable hooks; null means "ask the parent".
 */
public class ChainedScope extends Scope {
    public ChainedScope(Scope parent) {
        super(parent);
    }

    protected Object provide(Scope requester, Object key, Class<?> cls) {
        return null;
    }

    protected Object provideNamed(Scope requester, Object key, Class<?> cls, String name) {
        return null;
    }

    @Override
    protected final Object lookup(Scope requester, Object key, Class<?> cls, String name) {
        return name == null ? provide(requester, key, cls) : provideNamed(requester, key, cls, name);
    }
}
