/*
 * Downloads and checks the files of an advert campaign on an AsyncTask background thread, one Job
 * (link, target file, expected MD5) at a time. For each job a HEAD request decides whether the
 * cached file can be kept; if not, the file is fetched again and its MD5 is compared with the hash
 * from the response ETag, or with the job's hash when no usable ETag came back. The first job that
 * fails stops the run, and onPostExecute turns the final LoadingStatus into exactly one delegate
 * callback. ZipLoadingTask adds a step after a successful run that unpacks every .zip job in
 * place.
 */
package ru.pelraro.mrgservice.advertising.internal;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.MRGServiceImpl;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class FileLoader {
    /**
     * The outcome values the tasks return; OK means every job's file is on disk and its hash
     * matched.
     */
    public enum LoadingStatus {
        OK,
        INCORRECT_PARAMS,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        SERVER_ERROR,
        BROKEN_FILE, INVALID_LINK
    }

    /**
     * Receives the result of a task on the UI thread, once per run, keyed by the campaign id given
     * to the task.
     */
    public interface FileLoadingDelegate {
        void onContentLoaded(String campaignId);

        void onContentLoadingFailed(String campaignId, LoadingStatus error);
    }

    public static class LoadingTask extends AsyncTask<Void, Void, LoadingStatus> {

        protected final String _campaignId;

        private static final String TAG = LoadingTask.class.getSimpleName();
        private static final String E_TAG = "ETag";
        /**
         * The MRGS-valid hash taken from the ETag of the most recent HEAD or GET response, or
         * null. extractHash overwrites it on every call, so a job never compares against a value
         * left over from an earlier job's response.
         */
        protected String hashFromETag = null;

        /**
         * Processed in list order; an empty list does nothing and the task reports OK.
         */
        protected final List<Job> _data;
        private final FileLoadingDelegate _delegate;

        public LoadingTask(String id, List<Job> data, FileLoadingDelegate delegate) {
            _data = data;
            _campaignId = id;
            _delegate = delegate;
        }

        /**
         * Any non-OK result from the cache check, including a failed HEAD request, leads to a
         * fresh download rather than an error. Only a failed download or a hash mismatch after the
         * download ends the run early, and it returns that status without touching the remaining
         * jobs.
         */
        @Override
        protected LoadingStatus doInBackground(Void... params) {
            LoadingStatus res = LoadingStatus.OK;
            for (Job job : _data) {
                res = exists(job.link, job.data, job.hash);
                if (res == LoadingStatus.OK) {
                    // already cached with a matching hash, no download needed
                    continue;
                }
                res = downloadFile(job.link, job.data);
                if (res != LoadingStatus.OK) {
                    return res;
                }
                // By this point hashFromETag has been set by the GET response in downloadFile, not
                // by the earlier HEAD request.
                String md5File = MRGS.md5File(job.data.getAbsolutePath());
                // The ETag hash takes priority; job.hash is used only when the server sent none or
                // it did not pass MRGS.isMd5Hash.
                String hash = MRGSStringUtils.isNotEmpty(hashFromETag) ? hashFromETag : job.hash;

                if (!md5File.equals(hash)) {
                    AdvertisingMetrics.hashCheckingError(_campaignId);
                    MRGSLog.vp(TAG + " advert file broken cause hash file not equals");
                    return LoadingStatus.BROKEN_FILE;
                }
            }
            // Reached only when every job was either kept from cache or downloaded and matched, so
            // res is OK here.
            return res;
        }

        private HttpURLConnection openConnection(String link) throws IOException {
            MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            URL url;
            // A link that MRGSAdvertisingUtils.validateLink accepts is used as it is; any other
            // link is appended directly to the MRGS host string, for example "/ads/a.png" becomes
            // host + "/ads/a.png".
            if (MRGSAdvertisingUtils.validateLink(link)) {
                url = new URL(link);
            } else {
                url = new URL(service.getHost().getMRGSHost() + link);
            }
            return (HttpURLConnection) url.openConnection();
        }

        /**
         * Returns OK only when the file exists and its MD5 matches the server's current ETag hash,
         * or the job hash when there is no ETag. A missing file returns BROKEN_FILE at once
         * without any network call.
         */
        private LoadingStatus exists(String link, File dest, String hash) {
            try {
                if (!dest.exists()) {
                    MRGSLog.vp(TAG + " advert not exist for link: " + link + " at path " + dest.getAbsolutePath());
                    return LoadingStatus.BROKEN_FILE;
                }
                HttpURLConnection conn = openConnection(link);
                conn.setRequestMethod("HEAD");

                MRGSLog.vp(TAG + " request hash by url: " + conn.getURL());
                // Any status other than 200, for example 304 or 404, counts as INVALID_REQUEST,
                // and the caller then tries a download.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    extractHash(conn);
                    String md5File = MRGS.md5File(dest.getAbsolutePath());
                    String hashToCompare = MRGSStringUtils.isNotEmpty(hashFromETag) ? hashFromETag : hash;
                    if (md5File.equals(hashToCompare)) {
                        MRGSLog.vp(TAG + " skip download advert cause it's already downloaded and hash file equals");
                        return LoadingStatus.OK;
                    } else {
                        // A mismatch on a cached file is reported as a hash error even though the
                        // caller goes on to download the file again.
                        AdvertisingMetrics.hashCheckingError(_campaignId);
                        MRGSLog.vp(TAG + " advert file broken cause hash file not equals");
                        return LoadingStatus.BROKEN_FILE;
                    }
                } else {
                    MRGSLog.vp(TAG + " cannot download hash cause: " + conn.getResponseMessage());
                    return LoadingStatus.INVALID_REQUEST;
                }
            } catch (FileNotFoundException exc) {

                // FileNotFoundException is a subclass of IOException, so this clause must stay
                // before the general IOException clause to map it to STORAGE_ERROR.
                exc.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException exc) {
                exc.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        /**
         * Writes the response body over dest and returns OK without checking the hash;
         * doInBackground does that check afterwards.
         */
        protected LoadingStatus downloadFile(String link, File dest) {
            try {
                MRGSLog.vp(TAG + " saving content from url: " + link + " at path " + dest.getAbsolutePath());
                HttpURLConnection conn = openConnection(link);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The hash is read from the headers before the body is consumed, so it matches
                    // the file being written.
                    extractHash(conn);
                    extractFile(conn, dest);
                    MRGSLog.vp(TAG + " saved content from url: " + conn.getURL() + " at path " + dest.getAbsolutePath());
                    return LoadingStatus.OK;
                } else {
                    MRGSLog.vp(TAG + " cannot download file cause: " + conn.getResponseMessage());
                    return LoadingStatus.INVALID_REQUEST;
                }
            } catch (FileNotFoundException exc) {
                exc.printStackTrace();
                return LoadingStatus.STORAGE_ERROR;
            } catch (IOException exc) {
                exc.printStackTrace();
                return LoadingStatus.NO_CONNECTION;
            }
        }

        /**
         * Strips at most one leading and one trailing double quote and keeps the rest only if
         * MRGS.isMd5Hash accepts it. For example, an ETag of
         * "\"0123456789abcdef0123456789abcdef\"" yields the 32 hex characters inside the quotes.
         */
        protected void extractHash(HttpURLConnection conn) {
            final String eTag = conn.getHeaderField(E_TAG);
            if (MRGSStringUtils.isNotEmpty(eTag)) {
                MRGSLog.vp(TAG + " ETag: " + eTag);
                int startIndex = 0;
                int endIndex = eTag.length();
                String hash = null;
                if (eTag.startsWith("\"")) {
                    startIndex = 1;
                }
                if (eTag.endsWith("\"")) {
                    endIndex = eTag.length() - 1;
                }
                // For an ETag that is a single quote character, startIndex 1 exceeds endIndex 0;
                // the exception is caught here and hash stays null.
                try {
                    hash = eTag.substring(startIndex, endIndex);
                } catch (IndexOutOfBoundsException exc) {
                    MRGSLog.vp(TAG + " hash substring failed: " + eTag);
                }
                if (MRGS.isMd5Hash(hash)) {
                    hashFromETag = hash;
                    MRGSLog.vp(TAG + " hash from ETag: " + this.hashFromETag);
                } else {
                    this.hashFromETag = null;
                    MRGSLog.vp(TAG + " ETag is broken: " + hash);
                }
            } else {
                this.hashFromETag = null;
                MRGSLog.vp(TAG + " cannot extract hash cause ETag is null");
            }
        }

        /**
         * Creates any missing parent directories first. The streams are closed even if the copy
         * throws.
         */
        private void extractFile(HttpURLConnection conn, File dest) throws IOException {
            // The boolean result of mkdirs is not checked; if the directory cannot be made, the
            // FileOutputStream constructor below fails instead.
            dest.getParentFile().mkdirs();
            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(dest));
            InputStream inputStream = conn.getInputStream();
            try {
                MRGSStreamUtils.copy(inputStream, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
                inputStream.close();
            }
        }

        /**
         * AsyncTask runs this on the UI thread; with a null delegate the result is dropped.
         */
        @Override
        protected void onPostExecute(LoadingStatus loadingStatus) {
            if (_delegate != null) {
                if (loadingStatus == LoadingStatus.OK) {
                    _delegate.onContentLoaded(_campaignId);
                } else {
                    _delegate.onContentLoadingFailed(_campaignId, loadingStatus);
                }
            }
        }
    }

    /**
     * Same download and check as LoadingTask, followed by unpacking of each job whose file name
     * ends in ".zip" into that file's own directory.
     */
    public static class ZipLoadingTask extends LoadingTask {
        private static final String ZIP_EXT = ".zip";

        public ZipLoadingTask(String id, List<Job> data, FileLoadingDelegate delegate) {
            super(id, data, delegate);
        }

        @Override
        protected LoadingStatus doInBackground(Void... params) {
            // Nothing is unpacked unless every file downloaded and passed the hash check.
            LoadingStatus res = super.doInBackground(params);
            if (res != LoadingStatus.OK) {
                return res;
            }

            boolean unpacked = true;
            for (Job job : _data) {
                if (job.data.getName().endsWith(ZIP_EXT)) {
                    // Because &= always evaluates its right side, every archive is still unpacked
                    // after an earlier one fails; any single failure makes the result false.
                    unpacked &= ZipExtractor.unpackZip(job.data.getParentFile().getAbsolutePath(), job.data);
                }
            }
            // With no .zip jobs the flag stays true and the task reports OK.
            if (unpacked) {
                return LoadingStatus.OK;
            }
            AdvertisingMetrics.zipExtractError(_campaignId);
            return LoadingStatus.BROKEN_FILE;
        }
    }

    /**
     * One file to fetch: the link (absolute or relative to the MRGS host), where to store it, and
     * the expected MD5, which is used when the server sends no usable ETag hash.
     */
    public static class Job {
        final String link;
        final File data;
        final String hash;

        public Job(String link, File data, String hash) {
            this.link = link;
            this.data = data;
            this.hash = hash;
        }
    }

}
