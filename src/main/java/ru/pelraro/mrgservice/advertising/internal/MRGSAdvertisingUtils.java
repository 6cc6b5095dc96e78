/*
 * Derives file names and on-disk locations for campaign assets and picks which image size to use.
 * All assets of a campaign live in a folder named by the campaign id inside a piligrim subfolder
 * of the app cache, for example cache/piligrim/<id>/clip.mp4. Each file name is the last
 * slash-separated segment of the asset URL. isValid uses the same name helpers to decide whether a
 * campaign has the asset its type needs. The user agent is computed once and kept in a static
 * field.
 */
package ru.pelraro.mrgservice.advertising.internal;

import android.content.Context;
import android.os.Build;
import android.util.Patterns;
import android.webkit.WebSettings;

import java.io.File;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSAdvertisingUtils {

    private final static String CACHE_DIR = "piligrim";
    private final static String ADS_FILE = "index.html";
    private final static String PLAYABLE_ADS_BACKGROUND_FILE = "mrgs_background.png";
    /**
     * Empty until a lookup with a non-null context yields a value; shared by all callers.
     */
    private static Optional<String> userAgent = Optional.empty();

    public static File getCacheDir(final Context context) {
        return new File(context.getCacheDir(), CACHE_DIR);
    }

    /**
     * Size variants are checked in ascending order and each qualifying one overrides the previous,
     * so the largest non-empty variant not above the longer screen side wins; the 800 variant has
     * no size threshold. Example: a 1080x2340 screen gives width 2340, so 1920 is used if present,
     * else 1200, else 800. The base image and hash are used only when no variant applies.
     */
    public static MRGSPair<String, String> getSuitableImagePath(MRGSAdvertisingCampaign campaign, int screenWidth, int screenHeight) {
        // Taking the longer side makes the choice the same in portrait and landscape.
        int width = screenWidth > screenHeight ? screenWidth : screenHeight;
        MRGSPair<String, String> suitableImagePath = null;
        if (!MRGSStringUtils.isEmpty(campaign.getImageUrl800()))
            suitableImagePath = new MRGSPair<>(campaign.getImageUrl800(), campaign.getImageFileHash800());
        if (width >= 1200 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1200())) {
            suitableImagePath = new MRGSPair<>(campaign.getImageUrl1200(), campaign.getImageFileHash1200());
        }
        if (width >= 1920 && !MRGSStringUtils.isEmpty(campaign.getImageUrl1920())) {
            suitableImagePath = new MRGSPair<>(campaign.getImageUrl1920(), campaign.getImageFileHash1920());
        }
        if (width >= 2400 && !MRGSStringUtils.isEmpty(campaign.getImageUrl2400())) {
            suitableImagePath = new MRGSPair<>(campaign.getImageUrl2400(), campaign.getImageFileHash2400());
        }
        if (suitableImagePath == null) {
            suitableImagePath = new MRGSPair<>(campaign.getImageUrl(), campaign.getImageHash());
        }
        MRGSLog.vp("MRGSAdvertisingUtils.getSuitableImagePath for width: " + width + " file: " + suitableImagePath.first + " hash: " + suitableImagePath.second);
        return suitableImagePath;
    }

    /**
     * Makes the same size choice as getSuitableImagePath using the app's current width and height,
     * so the name can change when those change. Returns null when the chosen URL is empty.
     */
    public static String getImageFileName(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        MRGSPair<String, String> imagePair = getSuitableImagePath(campaign, device.getApplicationWidth(), device.getApplicationHeight());
        String fileName = null;
        if (!MRGSStringUtils.isEmpty(imagePair.first)) {
            // For a URL ending in img/banner.png this yields banner.png; a URL with no slash is
            // returned whole.
            String[] segs = imagePair.first.split("/");
            fileName = segs[segs.length - 1];
        }
        return fileName;
    }

    public static String getVideoFileName(MRGSAdvertisingCampaign campaign) {
        String adVideo = null;
        if (!MRGSStringUtils.isEmpty(campaign.getVideoUrl())) {
            String[] segs = campaign.getVideoUrl().split("/");
            adVideo = segs[segs.length - 1];
        }
        return adVideo;
    }

    public static String getCampaignLocalPath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        return new File(cacheDir, campaign.getId()).getAbsolutePath();
    }

    /**
     * Returns null when no image URL is available, so callers must check the result before opening
     * the file.
     */
    public static String getImageLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        String filePath = null;
        File adDir = new File(cacheDir, campaign.getId());
        String imageFileName = getImageFileName(campaign, MRGSDevice.getInstance());
        if (imageFileName != null) {
            filePath = new File(adDir, imageFileName).getAbsolutePath();
        }
        return filePath;
    }

    public static String getVideoLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        String filePath = null;
        File adDir = new File(cacheDir, campaign.getId());
        String videoFileName = getVideoFileName(campaign);
        if (videoFileName != null) {
            filePath = new File(adDir, videoFileName).getAbsolutePath();
        }
        return filePath;
    }

    public static boolean validateLink(String link) {
        return Patterns.WEB_URL.matcher(link).matches();
    }

    public static String getPlayableCompressdFileName(MRGSAdvertisingCampaign campaign) {
        String adPlayable = null;
        if (!MRGSStringUtils.isEmpty(campaign.getPlayableUrl())) {
            String[] segs = campaign.getPlayableUrl().split("/");
            adPlayable = segs[segs.length - 1];
        }
        return adPlayable;
    }

    public static String getPlayableCompressdFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        String filePath = null;
        File adDir = new File(cacheDir, campaign.getId());
        String playableFile = getPlayableCompressdFileName(campaign);
        if (!MRGSStringUtils.isEmpty(playableFile)) {
            filePath = new File(adDir, playableFile).getAbsolutePath();
        }
        return filePath;
    }

    /**
     * Present only when the background file already exists in the campaign folder.
     */
    public static Optional<String> getPlayableAdsBackground(MRGSAdvertisingCampaign campaign, File cacheDir) {
        File adDir = new File(cacheDir, campaign.getId());
        File imageFile = new File(adDir, PLAYABLE_ADS_BACKGROUND_FILE);
        return imageFile.exists() ? Optional.of(imageFile.getAbsolutePath()) : Optional.empty();
    }

    /**
     * Always points at index.html in the campaign folder and does not check that the file exists.
     */
    public static String getPlayableAdsLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        File adDir = new File(cacheDir, campaign.getId());
        return new File(adDir, ADS_FILE).getAbsolutePath();
    }

    /**
     * A campaign is valid when the asset its type needs has a non-empty file name; any other type
     * is invalid. Nothing here checks that the file has been downloaded.
     */
    public static boolean isValid(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        switch (campaign.getType()) {
            case VIDEO:
                return !MRGSStringUtils.isEmpty(getVideoFileName(campaign));
            case STATIC:
                return !MRGSStringUtils.isEmpty(getImageFileName(campaign, device));
            case PLAYABLE:
                return !MRGSStringUtils.isEmpty(getPlayableCompressdFileName(campaign));
        }
        return false;
    }

    public static Optional<String> getUserAgent(Context context) {

        // Skipped once a value is cached, so the context is used only until a lookup succeeds. If
        // both sources give null, the next call tries again.
        if (!userAgent.isPresent() && context != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Any throwable from the WebView lookup falls back to the http.agent system
                // property.
                try {
                    userAgent = Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
                } catch (Throwable e) {
                    MRGSLog.vp("MRGSAdvertisingUtils.getUserAgent exception: " + e);
                    userAgent = Optional.ofNullable(System.getProperty("http.agent"));
                }
            } else {
                userAgent = Optional.ofNullable(System.getProperty("http.agent"));
            }
        }
        return userAgent;
    }
}
