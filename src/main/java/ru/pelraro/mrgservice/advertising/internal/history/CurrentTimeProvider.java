package ru.pelraro.mrgservice.advertising.internal.history;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.utils.optional.Supplier;

class CurrentTimeProvider implements Supplier<Integer> {

    @Override
    public Integer get() {
        // returns server time by default or device time if not available
        MRGService instance = MRGService.getInstance();
        // Both sources are in seconds; a server time of zero or less means it is unknown, so
        // device time is used.
        return instance.getServerTime() > 0 ? instance.getServerTime() : MRGS.timeUnix();
    }
}
