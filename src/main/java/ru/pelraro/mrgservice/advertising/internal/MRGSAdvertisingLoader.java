/*
 * Downloads a campaign's creatives into a per-campaign folder under the cache directory and
 * reports the outcome to one delegate. A load checks the link and the campaign, then builds
 * download jobs by content type. Static and video campaigns get a FileLoader.LoadingTask, and
 * playable ones get a FileLoader.ZipLoadingTask, each run on MRGSThreadUtil's executor. Running
 * tasks are kept by campaign id until their callback removes them, and isContentAvailable needs
 * both the loaded flag and no running tasks. exists and removeContent look up the same file names
 * through MRGSAdvertisingUtils to check or delete cached content.
 */
package ru.pelraro.mrgservice.advertising.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

class MRGSAdvertisingLoader implements FileLoader.FileLoadingDelegate {

    /**
     * Folder name that may sit inside a campaign folder; removePlayableAdsContent deletes it.
     */
    private static final String MACOSX_DIRECTORY_NAME = "__MACOSX";
    private MRGSAdvertisingLoadingDelegate _delegate;
    private boolean _contentLoaded;
    /**
     * Keyed by campaign id, so loading the same id again replaces the earlier entry.
     */
    private TreeMap<String, FileLoader.LoadingTask> _tasks = new TreeMap<>();

    MRGSAdvertisingLoader(MRGSAdvertisingLoadingDelegate delegate) {
        this._delegate = delegate;
    }

    void loadContent(MRGSAdvertisingCampaign campaign, File cacheDirectory) {
        loadCampaign(campaign, cacheDirectory);
    }

    private void loadCampaign(MRGSAdvertisingCampaign campaign, File cacheDirectory) {
        // Null arguments return without any delegate callback.
        if (cacheDirectory == null || campaign == null) {
            return;
        }
        // Reset before validation so a rejected campaign leaves content unavailable; the delegate
        // hears INVALID_LINK or INVALID_REQUEST and no task is started.
        _contentLoaded = false;
        if (!MRGSAdvertisingUtils.validateLink(campaign.getLink())) {
            _contentLoaded = false;
            AdvertisingMetrics.linkCheckingError(campaign.getId());
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_LINK);
            return;
        }
        if (!MRGSAdvertisingUtils.isValid(campaign, MRGSDevice.getInstance())) {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(FileLoader.LoadingStatus.INVALID_REQUEST);
            return;
        }
        switch (campaign.getType()) {
            case STATIC:
                loadStaticCampaign(campaign, cacheDirectory);
                break;
            case VIDEO:
                loadVideoCampaign(campaign, cacheDirectory);
                break;
            case PLAYABLE:
                loadPlayableCampaign(campaign, cacheDirectory);
                break;
        }
    }

    private void loadVideoCampaign(MRGSAdvertisingCampaign campaign, File cacheDirectory) {
        MRGSLog.function();
        // The image variant is picked from the application's width and height; first is the URL
        // and second its hash.
        MRGSPair<String, String> imageUrlAndHash = MRGSAdvertisingUtils.getSuitableImagePath(
                campaign,
                MRGSDevice.getInstance().getApplicationWidth(),
                MRGSDevice.getInstance().getApplicationHeight()
        );

        String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());
        String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign);

        File campaignDirectory = new File(cacheDirectory, campaign.getId());
        campaignDirectory.mkdirs();

        ArrayList<FileLoader.Job> jobs = new ArrayList<>();
        // Each job is added only when a file name is available; with no names the task still runs
        // with an empty job list.
        if (imageFileName != null) {
            jobs.add(new FileLoader.Job(imageUrlAndHash.first, new File(campaignDirectory, imageFileName), imageUrlAndHash.second));
        }
        if (videoFileName != null) {
            jobs.add(new FileLoader.Job(campaign.getVideoUrl(), new File(campaignDirectory, videoFileName), campaign.getVideoHash()));
        }
        // Registered before execution so isContentAvailable stays false while the download runs.
        FileLoader.LoadingTask task = new FileLoader.LoadingTask(campaign.getId(), jobs, this);
        this._tasks.put(campaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    private void loadStaticCampaign(MRGSAdvertisingCampaign campaign, File cacheDirectory) {
        MRGSLog.function();
        MRGSPair<String, String> imageUrlAndHash = MRGSAdvertisingUtils.getSuitableImagePath(
                campaign,
                MRGSDevice.getInstance().getApplicationWidth(),
                MRGSDevice.getInstance().getApplicationHeight()
        );

        String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());

        File campaignDirectory = new File(cacheDirectory, campaign.getId());
        campaignDirectory.mkdirs();

        ArrayList<FileLoader.Job> jobs = new ArrayList<>();
        if (imageFileName != null) {
            jobs.add(new FileLoader.Job(imageUrlAndHash.first, new File(campaignDirectory, imageFileName), imageUrlAndHash.second));
        }
        FileLoader.LoadingTask task = new FileLoader.LoadingTask(campaign.getId(), jobs, this);
        this._tasks.put(campaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    private void loadPlayableCampaign(MRGSAdvertisingCampaign campaign, File cacheDirectory) {
        MRGSLog.function();

        String compressedFileName = MRGSAdvertisingUtils.getPlayableCompressdFileName(campaign);

        File campaignDirectory = new File(cacheDirectory, campaign.getId());
        campaignDirectory.mkdirs();

        ArrayList<FileLoader.Job> jobs = new ArrayList<>();

        if (compressedFileName != null) {
            FileLoader.Job playableJob = new FileLoader.Job(campaign.getPlayableUrl(),
                    new File(campaignDirectory, compressedFileName), campaign.getPlayableHash());
            jobs.add(playableJob);
        }

        // The archive goes to FileLoader.ZipLoadingTask instead of the plain LoadingTask used for
        // images and video.
        FileLoader.LoadingTask task = new FileLoader.ZipLoadingTask(campaign.getId(), jobs, this);
        this._tasks.put(campaign.getId(), task);
        task.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    @Override
    public void onContentLoaded(String campaignId) {
        // Callback from a finished task: removing its id lets isContentAvailable return true once
        // no other task is pending.
        _contentLoaded = true;
        _tasks.remove(campaignId);
        this._delegate.onContentLoaded();
    }

    @Override
    public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus status) {
        // _contentLoaded is left as it was, so an earlier success is not cleared by this failure.
        _tasks.remove(campaignId);
        this._delegate.onContentLoadingFailed(status);
    }

    boolean isContentAvailable() {
        // Both conditions are needed. After one campaign finished while another is still
        // downloading, the flag is true but the map has one entry, so the result is false.
        return _contentLoaded && _tasks.size() == 0;
    }

    /**
     * Each non-null file name overwrites the result, so the answer comes from the last applicable
     * check in the order image, video, playable archive. For a video campaign with both names,
     * only the video file's presence decides. A missing campaign folder gives false.
     */
    public boolean exists(MRGSAdvertisingCampaign campaign, File cacheDirectory) {
        boolean exists = false;
        File campaignDirectory = new File(cacheDirectory, campaign.getId());
        if (campaignDirectory.exists()) {
            String imageFileName = MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance());
            if (imageFileName != null) {
                exists = (new File(campaignDirectory, imageFileName)).exists();
            }
            String videoFileName = MRGSAdvertisingUtils.getVideoFileName(campaign);
            if (videoFileName != null) {
                exists = (new File(campaignDirectory, videoFileName)).exists();
            }
            String compressedFileName = MRGSAdvertisingUtils.getPlayableCompressdFileName(campaign);
            if (compressedFileName != null) {
                exists = (new File(campaignDirectory, compressedFileName)).exists();
            }
        }
        return exists;
    }

    void removeContent(MRGSAdvertisingCampaign campaign, File cacheDirectory) {
        // The folder path comes from getCampaignLocalPath, while the error below logs the cache
        // directory path instead.
        File campaignDir = new File(MRGSAdvertisingUtils.getCampaignLocalPath(campaign, cacheDirectory));

        if (campaignDir.exists()) {
            String campaignImagePath = MRGSAdvertisingUtils.getImageLocalFilePath(campaign, cacheDirectory);
            if (campaignImagePath != null) {
                File imageFile = new File(campaignImagePath);
                if (imageFile.exists()) {
                    // The loaded flag is cleared only when a deletion succeeds; a file that is
                    // missing or cannot be deleted leaves it unchanged.
                    if (imageFile.delete()) {
                        _contentLoaded = false;
                        MRGSLog.vp("MRGSAdvertising content removed at path " + campaignImagePath);
                    }
                }
            }

            String campaignVideoPath = MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, cacheDirectory);
            if (campaignVideoPath != null) {
                File videoFile = new File(campaignVideoPath);
                if (videoFile.exists()) {
                    if (videoFile.delete()) {
                        _contentLoaded = false;
                        MRGSLog.vp("MRGSAdvertising content removed at path " + campaignVideoPath);
                    }
                }
            }

            // Playable files are removed before the folder because File.delete removes a directory
            // only when it is empty.
            removePlayableAdsContent(campaign, cacheDirectory);

            // The outcome is only logged; if files remain, the folder stays and this returns
            // normally.
            boolean deleteSuccess = campaignDir.delete();
            MRGSLog.vp("MRGSAdvertising delete content(id: " + campaign.getId() + ") success: " + deleteSuccess);
        } else {
            MRGSLog.error("MRGSAdvertising Can not delete content. No file at path " + cacheDirectory.getAbsolutePath());
        }
    }

    private void removePlayableAdsContent(MRGSAdvertisingCampaign campaign, File cacheDirectory) {
        String zipPath = MRGSAdvertisingUtils.getPlayableCompressdFilePath(campaign, cacheDirectory);
        if (zipPath != null) {
            File zipFile = new File(zipPath);
            if (zipFile.exists()) {
                if (zipFile.delete()) {
                    _contentLoaded = false;
                    MRGSLog.vp("MRGSAdvertising content removed at path " + zipPath);
                }
            }
        }

        // The background file path is optional; nothing is deleted when it is absent.
        Optional<String> backgroundPath = MRGSAdvertisingUtils.getPlayableAdsBackground(campaign, cacheDirectory);
        if (backgroundPath.isPresent()) {
            File backgroundFile = new File(backgroundPath.get());
            if (backgroundFile.exists()) {
                if (backgroundFile.delete()) {
                    _contentLoaded = false;
                    // Logs the Optional itself rather than the unwrapped path.
                    MRGSLog.vp("MRGSAdvertising content removed at path " + backgroundPath);
                }
            }
        }

        String playableLocalFilePath = MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(campaign, cacheDirectory);
        if(playableLocalFilePath != null) {
            File playableFile = new File(playableLocalFilePath);
            if (playableFile.exists()) {
                if (playableFile.delete()) {
                    _contentLoaded = false;
                    MRGSLog.vp("MRGSAdvertising content removed at path " + playableLocalFilePath);
                }
            }
        }

        File campaignDirectory = new File(cacheDirectory, campaign.getId());
        File macosxDirectory = new File(campaignDirectory, MACOSX_DIRECTORY_NAME);
        // Deletes only the direct children of the __MACOSX folder and then the folder, so cleanup
        // can go on to the campaign folder.
        if (macosxDirectory.exists() && macosxDirectory.isDirectory()) {
            File[] childFiles = macosxDirectory.listFiles();
            if (childFiles != null && childFiles.length > 0) {
                for (File childFile : childFiles) {
                    childFile.delete();
                }
            }
            macosxDirectory.delete();
        }
    }

    /**
     * Callbacks to the owner: failures carry INVALID_LINK or INVALID_REQUEST from validation, or
     * the status passed up from a FileLoader task.
     */
    interface MRGSAdvertisingLoadingDelegate {
        void onContentLoaded();
        void onContentLoadingFailed(FileLoader.LoadingStatus status);
    }
}
