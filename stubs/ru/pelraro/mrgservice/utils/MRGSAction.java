// Stand-in for the SDK core's callback: the result of a background call, empty when it failed.
package ru.pelraro.mrgservice.utils;

import ru.pelraro.mrgservice.utils.optional.Optional;

public interface MRGSAction<T> {
    void execute(Optional<T> value);
}
