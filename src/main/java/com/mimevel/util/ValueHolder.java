package com.mimevel.util;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * A mutable slot for one value, empty until set.
 */
public final class ValueHolder<T> {
    private T value;

    public void set(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public void clear() {
        value = null;
    }

    public Optional<T> toOptional() {
        return Optional.ofNullable(value);
    }

    /**
     * Fills the slot from the supplier the first time and returns the held value after that.
     */
    public T getOrCreate(Supplier<T> supplier) {
        if (value == null) {
            value = supplier.get();
        }
        return value;
    }
}
