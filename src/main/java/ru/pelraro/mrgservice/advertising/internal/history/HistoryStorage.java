/*
 * Abstraction for persisting one value, read whole and written whole.
 */
package ru.pelraro.mrgservice.advertising.internal.history;

public interface HistoryStorage<T> {

    T read();

    void write(T value);
}
