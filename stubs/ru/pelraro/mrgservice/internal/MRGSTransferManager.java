// Stand-in for the SDK core's transfer manager: sends each request to the server over HTTP off
// the main thread and hands the answer to the delegate registered for its action on the main
// thread.
package ru.pelraro.mrgservice.internal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;

public class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String loadData, MRGSMap sendedParams);

        void uploadFailed(MRGSMap response, String error, MRGSMap sendedParams);
    }

    public static void addToSendingBuffer(final MRGSMap map) {
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        final String url = service.getHost().getMRGSHost() + "?" + encode((MRGSMap) map.get("GET"));
        final String body = encode((MRGSMap) map.get("POST"));
        final MRGSTransferManagerDelegate delegate = service.getTransferManagerDelegate(String.valueOf(map.getFromPath("GET", "action")));
        MRGSThreadUtil.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String answer = null;
                String error = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    if (conn.getDate() > 0) {
                        service.setServerTime((int) (conn.getDate() / 1000L));
                    }
                    int code = conn.getResponseCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        try (InputStream in = conn.getInputStream()) {
                            MRGSStreamUtils.copy(in, data);
                        }
                        answer = data.toString("UTF-8");
                    } else {
                        error = "HTTP " + code;
                    }
                } catch (Exception e) {
                    error = String.valueOf(e);
                }
                MRGSLog.vp("MRGSTransferManager " + url + " -> " + (error != null ? error : answer));
                if (delegate == null) {
                    return;
                }
                final String loadData = answer;
                final String failure = error;
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            delegate.uploadFinished(loadData, map);
                        } else {
                            delegate.uploadFailed(null, failure, map);
                        }
                    }
                });
            }
        });
    }

    /**
     * Form encoding; a nested map or list goes as its JSON text.
     */
    private static String encode(MRGSMap params) {
        StringBuilder result = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<Object, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Map || value instanceof Collection) {
                    value = MRGSJson.toJsonString(value);
                }
                if (result.length() > 0) {
                    result.append('&');
                }
                result.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return result.toString();
    }
}
