/*
 * Creates the value on the first get, under the instance lock. A null result is not cached.
 */
package com.alterel.xcamera.util2;

public abstract class LazyValue<T> {

    private T value;

    public T get() {
        synchronized (this) {
            if (value == null) {
                value = create();
            }

            return value;
        }
    }

    protected abstract T create();
}
