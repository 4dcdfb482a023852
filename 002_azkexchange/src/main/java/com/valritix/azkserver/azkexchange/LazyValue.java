/*
 * Computes a value on the first getValue call and caches it; a null result is computed again on
 * every call.
 */
package com.valritix.azkserver.azkexchange;

public abstract class LazyValue {
    
    private Object value;
    
    protected abstract Object calculateValue();
    
    public final Object getValue() {
        if (value == null)
            value = calculateValue();
        return value;
    }    
}
