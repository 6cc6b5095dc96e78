/*
 * Routes server replies for cross-promotion requests to the matching advert instance. init stores
 * this object in a static field, notifies the integration check, creates the first advert through
 * the factory, and registers the module as transfer delegate for two request keys. Each reply is
 * filtered by the cross_promo entry in its sent parameters and parsed as JSON. It is then passed
 * either to the advert's content check or, on any problem, to the advert's loading-error handler.
 * The adverts list keeps instances in creation order, so a list position is also the index an
 * advert was created with.
 */
package ru.pelraro.mrgservice.advertising.internal;

import java.util.ArrayList;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingFactory;
import ru.pelraro.mrgservice.internal.MRGSModule;
import ru.pelraro.mrgservice.internal.MRGSModules;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.MRGSJson;

class MRGSAdvertisingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {
    /**
     * Set in init and null until then, which is what isInitialized reports.
     */
    private static MRGSAdvertisingModule self;
    /**
     * Filled by addAdvertising. Each position matches the index passed to that advert at creation,
     * and the reply handlers look adverts up by that index.
     */
    private final ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<>();

    static boolean isInitialized() {
        return self != null;
    }

    static MRGSAdvertisingModule getInstance() {
        return self;
    }

    @Override
    public boolean init(MRGService mrgService, MRGServiceParams serviceParams, MRGSExternalSDKParams externalParams) {
        // Assigned before the factory call so that isInitialized already reports true while the
        // call runs.
        self = this;
        MRGSIntegrationCheck.getInstance().advertisingEnabled();
        MRGSAdvertisingFactory.createMRGSAdvertising(false);
        ((MRGServiceImpl) mrgService).registerTransferManagerDelegate("iuas_check_campaign", this);
        ((MRGServiceImpl) mrgService).registerTransferManagerDelegate("iuas_test_campaign", this);
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.ADVERTISING.moduleName;
    }

    @Override
    public String getVersion() {
        return "5.1.1";
    }

    @Override
    public String getBuild() {
        return "11352";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void uploadFinished(String loadData, MRGSMap sendedParams) {
        if (!isCrossPromoRequest(sendedParams)) return;
        MRGSMap response = MRGSJson.mapWithString(loadData);
        if (response == null) {
            uploadFailed(null, "invalid loadData: " + (loadData == null ? "null" : loadData), sendedParams);
            return;
        }
        if (!response.containsKey("response")) {
            uploadFailed(response, "response is null", sendedParams);
            return;
        }
        // The target defaults to the first advert. An Integer advertisingid picks another advert
        // only when it is below the list size; for example, id 2 with two adverts falls back to
        // index 0. With no adverts the reply is dropped without any callback.
        if (_mrgsAdverts.size() > 0) {
            MRGSAdvertImpl mrgsAdvertImpl = _mrgsAdverts.get(0);
            Object idObj = sendedParams.getFromPath("SENDING_PARAMS", "advertisingid");
            if (idObj instanceof Integer) {
                int index = (int) idObj;
                if (index < _mrgsAdverts.size())
                    mrgsAdvertImpl = _mrgsAdverts.get(index);
            }
            // A response_type of roller is reported as a failure instead of being processed.
            boolean isRoller = response.containsKey("response_type") && "roller".equals(response.get("response_type"));
            if (isRoller) {
                uploadFailed(response, "roller not supported anymore", sendedParams);
                return;
            }
            // Only a map-valued response reaches the content check; any other value is dropped
            // without an error callback.
            if (response.get("response") instanceof MRGSMap) {
                mrgsAdvertImpl.processContentCheck((MRGSMap) response.get("response"));
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap response, String error, MRGSMap sendedParams) {
        if (!isCrossPromoRequest(sendedParams)) return;
        // Logs every cross-promo failure, including parse errors forwarded from uploadFinished,
        // before choosing the advert by the same index rule as uploadFinished.
        MRGSLog.error("MRGSAdvertisingModule: " + error);
        if (_mrgsAdverts.size() > 0) {
            MRGSAdvertImpl mrgsAdvertImpl = _mrgsAdverts.get(0);
            Object idObj = sendedParams.getFromPath("SENDING_PARAMS", "advertisingid");
            if (idObj instanceof Integer) {
                int index = (int) idObj;
                if (index < _mrgsAdverts.size())
                    mrgsAdvertImpl = _mrgsAdverts.get(index);
            }
            if (mrgsAdvertImpl != null) {
                mrgsAdvertImpl.onLoadingError();
            }
        }
    }

    private boolean isCrossPromoRequest(MRGSMap sendedParams) {
        return sendedParams != null && sendedParams.getFromPath("SENDING_PARAMS", "cross_promo") != null;
    }

    void addAdvertising(MRGSAdvertImpl instance) {
        _mrgsAdverts.add(instance);
    }

    MRGSAdvertImpl getAdvertising(int index) {
        return _mrgsAdverts.get(index);
    }

    int getAdvertisingCount() {
        return _mrgsAdverts.size();
    }
}
