package com.quanonix.idevicecloud.icloud;

public final class RefObject<T> {
    public T argvalue;
    public RefObject(T refarg) {
        argvalue = refarg;
    }
}
