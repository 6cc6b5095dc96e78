// Stand-in for the SDK core's metrics: each metric goes to the server as a request.
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.internal.MRGSRequest;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;

public class MRGSMetrics {

    public static void addMetric(int id, int value, int level, int objectId) {
        MRGSRequest request = new MRGSRequest();
        request.mGet.put("action", "metrics");
        request.mPost.put("metric_id", id);
        request.mPost.put("value", value);
        request.mPost.put("level", level);
        request.mPost.put("object_id", objectId);
        MRGSTransferManager.addToSendingBuffer(request.build());
    }
}
