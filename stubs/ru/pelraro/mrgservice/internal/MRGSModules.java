// Stand-in for the SDK core's list of modules it loads by class name.
package ru.pelraro.mrgservice.internal;

public enum MRGSModules {
    ADVERTISING("MRGSAdvertising", "ru.pelraro.mrgservice.advertising.internal.MRGSAdvertisingModule");

    public final String moduleName;
    public final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }
}
