// Stand-in for the SDK core's list, the JSON array counterpart of MRGSMap.
package ru.pelraro.mrgservice;

import java.util.ArrayList;

public class MRGSList extends ArrayList<Object> {
    public MRGSList(int capacity) {
        super(capacity);
    }
}
