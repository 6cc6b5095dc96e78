/*
 * Holds one advertising campaign: its id, sub id and link, and its image creatives at a base size
 * and at 800, 1200, 1920 and 2400 widths, each with a hash. It also holds optional video and
 * playable creatives with their hashes, plus send time, skip and click delays. fromMRGSMap decodes
 * a map into a campaign and derives the content type from which creative URLs survive decoding.
 * toMRGSMap writes the fields back under the same keys but does not store the type, so the type is
 * recomputed each time a map is decoded. Optional pairs and timings are written only when set, and
 * decoding leaves absent ones at their defaults.
 */
package ru.pelraro.mrgservice.advertising.internal;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;

public class MRGSAdvertisingCampaign {
    public static final String CAMPAIGN_ID = "campaign_id";

    /**
     * Chosen in fromMRGSMap by priority: VIDEO when a video URL is present, otherwise PLAYABLE
     * when a playable URL is present, otherwise STATIC.
     */
    public enum ContentType {
        VIDEO,
        STATIC,
        PLAYABLE
    }

    private String _id;
    private String _link;
    private ContentType _type;
    private String _videoUrl;
    private String _videoFileHash;
    private String _playableUrl;
    private String _playableHash;
    private String _imageUrl;
    private String _imageFileHash;
    private String _imageUrl800;
    private String _imageFileHash800;
    private String _imageUrl1200;
    private String _imageFileHash1200;
    private String _imageUrl1920;
    private String _imageFileHash1920;
    private String _imageUrl2400;
    private String _imageFileHash2400;
    /**
     * Read from "send_time" only when that key exists, and written back only when greater than
     * zero.
     */
    private double _sendTime;
    /**
     * This field and _clickInSeconds have no setters and are filled only by fromMRGSMap from
     * string values; 0 means unset, and toMRGSMap then omits the key.
     */
    private int _skipSeconds;
    private int _clickInSeconds;
    /**
     * No setter: only fromMRGSMap assigns it, from a String or Integer value, and any other value
     * type leaves it null.
     */
    private String subId;

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }
    public String getSubId() {
        return subId;
    }

    public String getLink() {
        return _link;
    }

    public void setLink(String link) {
        this._link = link;
    }

    public ContentType getType() {
        return _type;
    }

    public void setType(ContentType type) {
        this._type = type;
    }

    public int getSkipSeconds() {
        return _skipSeconds;
    }

    public int getClickInSeconds() {
        return _clickInSeconds;
    }

    public String getVideoUrl() {
        return _videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this._videoUrl = videoUrl;
    }

    /**
     * Package-private like setImageHash: outside the package, hashes for the video and base image
     * come only from decoding a map.
     */
    void setVideoHash(String videoHash) {
        this._videoFileHash = videoHash;
    }

    void setImageHash(String imageHash) {
        this._imageFileHash = imageHash;
    }


    public String getVideoHash() {
        return _videoFileHash;
    }

    public String getPlayableUrl() {
        return _playableUrl;
    }

    public String getPlayableHash() {
        return _playableHash;
    }

    public void setPlayableUrl(String playableUrl) {
        this._playableUrl = playableUrl;
    }

    public void setPlayableHash(String playableHash) {
        this._playableHash = playableHash;
    }

    public String getImageHash() {
        return _imageFileHash;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this._imageUrl = imageUrl;
    }

    public String getImageUrl800() {
        return _imageUrl800;
    }

    public void setImageUrl800(String imageUrl) {
        this._imageUrl800 = imageUrl;
    }

    public String getImageFileHash800() {
        return _imageFileHash800;
    }

    public void setImageFileHash800(String imageFileHash) {
        this._imageFileHash800 = imageFileHash;
    }

    public String getImageUrl1200() {
        return _imageUrl1200;
    }

    public void setImageUrl1200(String imageUrl) {
        this._imageUrl1200 = imageUrl;
    }

    public String getImageFileHash1200() {
        return _imageFileHash1200;
    }

    public void setImageFileHash1200(String imageFileHash) {
        this._imageFileHash1200 = imageFileHash;
    }

    public String getImageUrl1920() {
        return _imageUrl1920;
    }

    public void setImageUrl1920(String imageUrl) {
        this._imageUrl1920 = imageUrl;
    }

    public String getImageFileHash1920() {
        return _imageFileHash1920;
    }

    public void setImageFileHash1920(String imageFileHash) {
        this._imageFileHash1920 = imageFileHash;
    }

    public String getImageUrl2400() {
        return _imageUrl2400;
    }

    public void setImageUrl2400(String imageUrl) {
        this._imageUrl2400 = imageUrl;
    }

    public String getImageFileHash2400() {
        return _imageFileHash2400;
    }

    public void setImageFileHash2400(String imageFileHash) {
        this._imageFileHash2400 = imageFileHash;
    }

    public double getSendTime() {
        return _sendTime;
    }

    public void setSendTime(double sendTime) {
        this._sendTime = sendTime;
    }

    //========================================
    // MRGSAdvertisingCampaign <=> MRGSMap
    //========================================

    public static MRGSAdvertisingCampaign fromMRGSMap(MRGSMap map) {
        // Every step runs inside one try, so any Throwable is logged and null is returned instead
        // of a partial campaign, and callers must handle null. Examples are a ClassCastException
        // when a value has an unexpected type, or a NumberFormatException from a timing string.
        try {
            MRGSAdvertisingCampaign campaign = new MRGSAdvertisingCampaign();
            campaign.setId((String) map.get("id"));
            if (map.containsKey("sub_id")){
                Object subIdObj = map.get("sub_id");
                // An Integer sub id such as 42 is stored as "42", so getSubId always yields a
                // String or null.
                if (subIdObj instanceof String){
                    campaign.subId = (String) subIdObj;
                }else if (subIdObj instanceof Integer){
                    campaign.subId = String.valueOf(subIdObj);
                }
            }
            campaign.setImageUrl((String) map.get("creative_file"));
            campaign.setImageHash((String) map.get("creative_file_hash"));

            // Each size-specific URL and hash is copied only when its key is present, so missing
            // sizes stay null and toMRGSMap skips them.
            if (map.containsKey("creative_file_800")) {
                campaign.setImageUrl800((String) map.get("creative_file_800"));
            }
            if (map.containsKey("creative_file_hash_800")) {
                campaign.setImageFileHash800((String) map.get("creative_file_hash_800"));
            }
            if (map.containsKey("creative_file_1200")) {
                campaign.setImageUrl1200((String) map.get("creative_file_1200"));
            }
            if (map.containsKey("creative_file_hash_1200")) {
                campaign.setImageFileHash1200((String) map.get("creative_file_hash_1200"));
            }
            if (map.containsKey("creative_file_1920")) {
                campaign.setImageUrl1920((String) map.get("creative_file_1920"));
            }
            if (map.containsKey("creative_file_hash_1920")) {
                campaign.setImageFileHash1920((String) map.get("creative_file_hash_1920"));
            }
            if (map.containsKey("creative_file_2400")) {
                campaign.setImageUrl2400((String) map.get("creative_file_2400"));
            }
            if (map.containsKey("creative_file_hash_2400")) {
                campaign.setImageFileHash2400((String) map.get("creative_file_hash_2400"));
            }

            if (map.containsKey("creative_video_file")) {
                campaign.setVideoUrl((String) map.get("creative_video_file"));
                campaign.setVideoHash((String) map.get("creative_video_file_hash"));
                // An empty video URL is turned into null so that the type chosen below falls
                // through to PLAYABLE or STATIC; the video hash read above is kept.
                if (campaign.getVideoUrl().isEmpty()){
                    campaign.setVideoUrl(null);
                }
            }

            if (map.containsKey("creative_html5_file")) {
                campaign.setPlayableUrl((String) map.get("creative_html5_file"));
                campaign.setPlayableHash((String) map.get("creative_html5_file_hash"));
                // Same normalisation for the playable URL, so an empty string does not make the
                // campaign PLAYABLE.
                if (campaign.getPlayableUrl().isEmpty()){
                    campaign.setPlayableUrl(null);
                }
            }
            if (map.containsKey("send_time")) {
                // The value must be a boxed Double; any other number type throws here and the
                // whole decode returns null.
                campaign.setSendTime((Double) map.get("send_time"));
            }
            campaign.setLink((String) map.get("link"));

            if (map.containsKey("skip_time")) {
                // Timings arrive as decimal strings, e.g. "5" becomes 5 seconds; a null value
                // leaves the field at 0.
                String skipTimeStr = (String) map.get("skip_time");
                if(skipTimeStr != null) {
                    campaign._skipSeconds = Integer.valueOf(skipTimeStr);
                }
            }
            if (map.containsKey("click_time")) {
                String clickTimeStr = (String) map.get("click_time");
                if (clickTimeStr != null) {
                    campaign._clickInSeconds = Integer.valueOf(clickTimeStr);
                }
            }
            // Runs last because it depends on the normalised URLs. For example, video "" (made
            // null) and html5 "a.zip" give PLAYABLE, while both null give STATIC.
            campaign.setType((campaign.getVideoUrl() != null ? ContentType.VIDEO
                            : (campaign.getPlayableUrl() != null ? ContentType.PLAYABLE
                            : ContentType.STATIC)));
            return campaign;
        } catch (Throwable e) {
            MRGSLog.error("MRGSAdvertising error decoding campaign", e);
        }
        return null;
    }

    /**
     * Id, sub id, link and the base image URL and hash are always written, even when null. Sized
     * images, video and playable are written only when both URL and hash are non-null, and the
     * derived type is never written.
     */
    public MRGSMap toMRGSMap() {
        MRGSMap result = new MRGSMap();
        result.put("id", getId());
        result.put("sub_id", getSubId());
        result.put("link", getLink());
        result.put("creative_file", getImageUrl());
        result.put("creative_file_hash", getImageHash());
        if (_imageUrl800 != null && _imageFileHash800 != null) {
            result.put("creative_file_800", getImageUrl800());
            result.put("creative_file_hash_800", getImageFileHash800());
        }
        if (_imageUrl1200 != null && _imageFileHash1200 != null) {
            result.put("creative_file_1200", getImageUrl1200());
            result.put("creative_file_hash_1200", getImageFileHash1200());
        }
        if (_imageUrl1920 != null && _imageFileHash1920 != null) {
            result.put("creative_file_1920", getImageUrl1920());
            result.put("creative_file_hash_1920", getImageFileHash1920());
        }
        if (_imageUrl2400 != null && _imageFileHash2400 != null) {
            result.put("creative_file_2400", getImageUrl2400());
            result.put("creative_file_hash_2400", getImageFileHash2400());
        }
        if (_videoUrl != null && _videoFileHash != null) {
            result.put("creative_video_file", getVideoUrl());
            result.put("creative_video_file_hash", getVideoHash());
        }
        if (_playableUrl != null && _playableHash != null) {
            result.put("creative_html5_file", getPlayableUrl());
            result.put("creative_html5_file_hash", getPlayableHash());
        }
        if (_skipSeconds > 0) {
            // Written as strings to match the String cast in fromMRGSMap, so 5 round-trips through
            // "5".
            result.put("skip_time", String.valueOf(_skipSeconds));
        }
        if (_clickInSeconds > 0) {
            result.put("click_time", String.valueOf(_clickInSeconds));
        }
        if (_sendTime > 0) {
            // Put as a double to match the Double cast on decoding; a send time of 0 or less is
            // dropped and reads back as 0.
            result.put("send_time", _sendTime);
        }
        return result;
    }
}
