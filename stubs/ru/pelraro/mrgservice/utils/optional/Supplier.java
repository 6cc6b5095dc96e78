// Stand-in for the SDK core's Supplier.
package ru.pelraro.mrgservice.utils.optional;

public interface Supplier<T> {
    T get();
}
