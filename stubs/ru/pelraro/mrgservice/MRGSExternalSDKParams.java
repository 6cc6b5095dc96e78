// Stand-in for the SDK core's external SDK settings, handed to each module's init; none are used.
package ru.pelraro.mrgservice;

public class MRGSExternalSDKParams {
}
