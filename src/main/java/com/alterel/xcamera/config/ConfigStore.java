/*
 * Key-value settings shared across the app's processes, where every value is held as a string
 * under a fixed key. In the process that hosts the config provider, reads and writes go straight
 * to GlobalConfigStore. Everywhere else they go through the ContentResolver against
 * GlobalConfigProvider.CONTENT_URI: a read appends the key to that URI and takes the getType
 * result as the value, and a write inserts one config_key/config_value row. Private typed helpers
 * turn ints, longs, floats and booleans into text and back, and fall back to a caller's default
 * when the text is absent or unparsable. Each public getter/setter pair binds one key constant to
 * one helper and one default, and the face-effect level getters also pick their default from
 * DeviceMemory.
 */
package com.alterel.xcamera.config;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alterel.xcamera.ProcessUtils;
import com.alterel.xcamera.filter.DeviceMemory;

public class ConfigStore {

    // Cached content resolver, created on first use.
    private static ContentResolver resolver;
    private static ContentResolver getResolver() {
        if (resolver == null) {
            // The resolver comes from the context held in AppContextHolder, so that context must
            // be set before the first config call. After that, the same resolver is reused for
            // every later call, whatever key it serves.
            resolver = jp.co.cyberagent.app.context.AppContextHolder.context.getContentResolver();
        }
        return resolver;
    }

    // Acquires the provider client once; later calls do nothing.
    private static boolean providerClientAcquired = false;
    private static final Object lock = new Object();
    private static ContentProviderClient providerClient = null;
    private static void acquireProviderClient(Context context, Uri providerUri) {
        synchronized (lock) {
            if (!providerClientAcquired) {
                // The flag is set before the acquire call, so a null result or a throw still
                // counts as done and is never retried. The lock stops two threads from both
                // acquiring.
                providerClientAcquired = true;
                // The client stays in the static field for the life of the process and is not
                // released here. The reads and writes below still call through getResolver().
                providerClient = context.getContentResolver()
                        .acquireContentProviderClient(providerUri);
            }
        }
    }

    public static final MultiPassGridConverter settingsHelper = new MultiPassGridConverter();

    /**
     * Returns the raw text for a key. It returns null when the key is absent, when the provider
     * cannot be reached, or when any Throwable escapes. Every typed getter starts here, so each of
     * these cases becomes that getter's default.
     */
    public static String getConfigString(String key) {
        String config = null;
        Context context = jp.co.cyberagent.app.context.AppContextHolder.context;

        // In the provider's own process the store is read directly, elsewhere through the provider.
        if (ProcessUtils.isConfigProviderProcess()) {
            // GlobalConfigStore falls back to values stored as long or int and renders them as
            // text. A key written with another type therefore still reads back as a string here.
            config = GlobalConfigStore.getInstance().getConfigString(key);
        } else {
            try {
                // The key becomes the last path segment, e.g. key KEY_AUTO_SAVE gives CONTENT_URI
                // followed by /KEY_AUTO_SAVE.
                Uri uri = Uri.withAppendedPath(GlobalConfigProvider.CONTENT_URI, key);
                // Only the first URI ever passed in reaches the acquire call. Later calls with
                // other keys find the flag set and return at once.
                acquireProviderClient(context, uri);
                // The string returned by getType for this URI is taken as the value itself. A null
                // return leaves config as null, which callers treat the same as a missing key.
                config = getResolver().getType(uri);
            } catch (Throwable ex) {
            }
            // exceptions are ignored here, a missing config yields null.
        }

        return config;
    }

    /**
     * Writes a value as text. In the provider's process the write is committed synchronously
     * before returning; elsewhere it is one insert on CONTENT_URI. Failures are printed and never
     * thrown, so a caller cannot tell a lost write from a stored one.
     */
    public static void putConfigString(String key, String value) {
        Context context = jp.co.cyberagent.app.context.AppContextHolder.context;

        if (ProcessUtils.isConfigProviderProcess()) {
            GlobalConfigStore.getInstance().putAndCommit(key, value);
        } else {
            // Key and value travel as the config_key and config_value columns of a single row.
            ContentValues cvs = new ContentValues();
            cvs.put("config_key", key);
            cvs.put("config_value", value);

            try {
                // This path catches only Exception, unlike the read path, which catches Throwable,
                // so an Error raised here reaches the caller.
                acquireProviderClient(context, GlobalConfigProvider.CONTENT_URI);
                getResolver().insert(GlobalConfigProvider.CONTENT_URI, cvs);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private static void putConfigInt(String key, int value) {
        // Concatenating with an empty string gives the decimal form, e.g. -1 becomes "-1", which
        // getConfigInt parses back.
        putConfigString(key, value + "");
    }

    private static int getConfigInt(String key, int defaultValue) {
        // Null or empty text returns the default without parsing. Text that is not a valid int,
        // such as "12.5" or an out-of-range "3000000000", also returns the default, because
        // parseInt throws and the catch swallows it.
        String value = getConfigString(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
            }
        }

        return defaultValue;
    }

    private static boolean getConfigBoolean(String key, boolean defaultValue) {
        String value = getConfigString(key);
        if (!TextUtils.isEmpty(value)) {
            // Boolean.parseBoolean is true only for "true" in any letter case. Any other non-empty
            // text, e.g. "yes" or "1", yields false rather than the default, so even a getter that
            // defaults to true returns false for such a value.
            return Boolean.parseBoolean(value);
        }

        return defaultValue;
    }

    private static void putConfigBoolean(String key, boolean value) {
        putConfigString(key, value + "");
    }

    /**
     * An empty stored string counts as unset, so storing "" never overrides the default.
     */
    private static String getConfigStringOrDefault(String key, String defaultValue) {
        String value = getConfigString(key);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        return defaultValue;
    }

    private static float getConfigFloat(String key, float defaultValue) {
        String value = getConfigString(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                // Reads back what putConfigFloat wrote, e.g. 0.6f stored as "0.6" returns 0.6f.
                // Text that is not a float falls back to the default.
                return Float.parseFloat(value);
            } catch (Exception e) {
            }
        }

        return defaultValue;
    }

    private static long getConfigLong(String key, long defaultValue) {
        String value = getConfigString(key);
        if (!TextUtils.isEmpty(value)) {
            // Same rules as getConfigInt but with long range, so "3000000000" parses here instead
            // of falling back.
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
            }
        }

        return defaultValue;
    }

    private static void putConfigLong(String key, long value) {
        putConfigString(key, value + "");
    }

    private static void putConfigFloat(String key, float value) {
        // Float's string form parses back to the same float, so a stored level reads back
        // unchanged.
        putConfigString(key, value + "");
    }

    /**
     * Each key constant holds the exact string under which its value is stored. Changing a string
     * leaves the values already stored under the old string unread, while renaming only the
     * constant has no effect on storage.
     */
    private static final String KEY_SHOW_GUIDE_VIDEO_WEIXIN_TIMELINE = "key_show_guide_video_weixin_timeline";

    public static void setShowGuideVideoWeixinTimeline(boolean show) {
        putConfigBoolean(KEY_SHOW_GUIDE_VIDEO_WEIXIN_TIMELINE, show);
    }

    public static boolean isShowGuideVideoWeixinTimeline() {
        // The guide-video and guide-picture flags default to true, so they report true until false
        // is explicitly stored.
        return getConfigBoolean(KEY_SHOW_GUIDE_VIDEO_WEIXIN_TIMELINE, true);
    }

    private static final String KEY_SHOW_GUIDE_VIDEO_QQ_ZONE = "key_show_guide_video_qq_zone";

    public static void setShowGuideVideoQqZone(boolean show) {
        putConfigBoolean(KEY_SHOW_GUIDE_VIDEO_QQ_ZONE, show);
    }

    public static boolean isShowGuideVideoQqZone() {
        return getConfigBoolean(KEY_SHOW_GUIDE_VIDEO_QQ_ZONE, true);
    }

    private static final String KEY_SHOW_GUIDE_PICTURE_QQ_ZONE = "key_show_guide_picture_qq_zone";

    public static void setShowGuidePictureQqZone(boolean show) {
        putConfigBoolean(KEY_SHOW_GUIDE_PICTURE_QQ_ZONE, show);
    }

    public static boolean isShowGuidePictureQqZone() {
        return getConfigBoolean(KEY_SHOW_GUIDE_PICTURE_QQ_ZONE, true);
    }

    private static final String KEY_SHOW_GUIDE_VIDEO_SINA_WEIBO = "key_show_guide_video_sina_weibo";

    public static void setShowGuideVideoSinaWeibo(boolean show) {
        putConfigBoolean(KEY_SHOW_GUIDE_VIDEO_SINA_WEIBO, show);
    }

    public static boolean isShowGuideVideoSinaWeibo() {
        return getConfigBoolean(KEY_SHOW_GUIDE_VIDEO_SINA_WEIBO, true);
    }

    private static final String KEY_FRONT_FILTER_ID = "key_front_filter_id";

    public static void setFrontFilterId(int id) {
        putConfigInt(KEY_FRONT_FILTER_ID, id);
    }

    public static int getFrontFilterId() {
        // Returns -1 when the key is unset or its text is not an int.
        return getConfigInt(KEY_FRONT_FILTER_ID, -1);
    }

    private static final String KEY_FILTER_GUIDE_BUDGE_CLICKED = "KEY_FILTER_GUIDE_BUDGE_CLICKED";

    public static boolean isFilterGuideBudgeClicked() {
        // The guide-badge flags default to false, so they report false until true is stored.
        return getConfigBoolean(KEY_FILTER_GUIDE_BUDGE_CLICKED, false);
    }

    public static void setFilterGuideBudgeClicked(boolean clicked) {
        putConfigBoolean(KEY_FILTER_GUIDE_BUDGE_CLICKED, clicked);
    }

    private static final String KEY_BEAUTY_GUIDE_BUDGE_CLICKED = "KEY_BEAUTY_GUIDE_BUDGE_CLICKED";

    public static boolean isBeautyGuideBudgeClicked() {
        return getConfigBoolean(KEY_BEAUTY_GUIDE_BUDGE_CLICKED, false);
    }

    public static void setBeautyGuideBudgeClicked(boolean clicked) {
        putConfigBoolean(KEY_BEAUTY_GUIDE_BUDGE_CLICKED, clicked);
    }

    private static final String KEY_MAPPING_GUIDE_BUDGE_CLICKED = "KEY_MAPPING_GUIDE_BUDGE_CLICKED";

    public static void setMappingGuideBudgeClicked(boolean clicked) {
        putConfigBoolean(KEY_MAPPING_GUIDE_BUDGE_CLICKED, clicked);
    }

    public static boolean isMappingGuideBudgeClicked() {
        return getConfigBoolean(KEY_MAPPING_GUIDE_BUDGE_CLICKED, false);
    }

    private static final String KEY_FIRST_USE_TIME_STAMP = "first_use_timestamp";

    public static void setFirstUseTimestamp(int timestamp) {
        // Stored as an int, unlike the other time values in this class, which are kept as long.
        putConfigInt(KEY_FIRST_USE_TIME_STAMP, timestamp);
    }

    public static int getFirstUseTimestamp() {
        return getConfigInt(KEY_FIRST_USE_TIME_STAMP, -1);
    }

    private static final String KEY_REPORT_ACTIVE_COUNT_TODAY = "key_report_active_count_today";

    public static int getReportActiveCountToday() {
        // Returns 0 until a count is stored.
        return getConfigInt(KEY_REPORT_ACTIVE_COUNT_TODAY, 0);
    }

    public static void setReportActiveCountToday(int count) {
        putConfigInt(KEY_REPORT_ACTIVE_COUNT_TODAY, count);
    }

    private static final String KEY_LAST_REPORT_ACTIVE_TIME = "key_last_report_active_time";

    public static long getLastReportActiveTime() {
        // Returns 0 when nothing is stored, so any stored time compares as later.
        return getConfigLong(KEY_LAST_REPORT_ACTIVE_TIME, 0);
    }

    public static void setLastReportActiveTime(long time) {
        putConfigLong(KEY_LAST_REPORT_ACTIVE_TIME, time);
    }

    /**
     * The key string carries a numeric suffix, so only values stored under this exact string are
     * seen. A value under the same name without the suffix is not read.
     */
    private static final String KEY_MAPPING_LAST_UPDATE_TIME = "key_mapping_last_update_time10311017";

    public static long getMappingLastUpdateTime() {
        return getConfigLong(KEY_MAPPING_LAST_UPDATE_TIME, 0);
    }

    public static void setMappingLastUpdateTime(long time) {
        putConfigLong(KEY_MAPPING_LAST_UPDATE_TIME, time);
    }

    private static final String KEY_MAPPING_CONFIG_DOWNLOAD_URL = "key_mapping_config_download_url";

    public static String getMappingConfigDownloadUrl() {
        // Returns the stored URL when it is non-empty, otherwise the built-in default. This class
        // has no setter for this key, so only a putConfigString call with the same key string
        // replaces the default.
        return getConfigStringOrDefault(
                KEY_MAPPING_CONFIG_DOWNLOAD_URL,
                "http://dl.config.example/static/res/fixed/bd/xcamera_mapping_config_6.json");
    }

    private static final String KEY_HOT_TEXT_CONFIG_DOWNLOAD_URL = "KEY_HOT_TEXT_CONFIG_DOWNLOAD_URL";

    public static String getHotTextConfigDownloadUrl() {
        // Same fallback rule as the mapping URL: a non-empty stored value wins, otherwise the
        // built-in default is returned.
        return getConfigStringOrDefault(
                KEY_HOT_TEXT_CONFIG_DOWNLOAD_URL,
                "http://dl.config.example/static/res/fixed/bb/xcamera_hottext_config_check.json");
    }

    private static final String KEY_HOT_TEXT_CONTENT_JSON_DOWNLOAD_URL = "KEY_HOT_TEXT_CONTENT_JSON_DOWNLOAD_URL";

    public static String getHotTextContentJsonDownloadUrl() {
        // Same fallback rule as the other download URLs.
        return getConfigStringOrDefault(
                KEY_HOT_TEXT_CONTENT_JSON_DOWNLOAD_URL,
                "http://dl.config.example/static/res/fixed/0a/xcamera_hottext_config.json");
    }

    /**
     * This key also carries the numeric suffix, so a flag stored under the same name without the
     * suffix is not read.
     */
    private static final String KEY_MAPPING_CONFIG_INSERT_DB = "key_mapping_config_insert_db10311017";

    public static boolean isMappingConfigInsertDb() {
        return getConfigBoolean(KEY_MAPPING_CONFIG_INSERT_DB, false);
    }

    public static void setMappingConfigInsertDb(boolean insertDb) {
        putConfigBoolean(KEY_MAPPING_CONFIG_INSERT_DB, insertDb);
    }

    private static final String KEY_MAPPING_CONFIG_MD5 = "key_mapping_config_md5";

    public static int getMappingConfigMd5() {
        // The value is kept and returned as an int, with 0 when unset or unparsable.
        return getConfigInt(KEY_MAPPING_CONFIG_MD5, 0);
    }

    public static void setMappingConfigMd5(int md5) {
        putConfigInt(KEY_MAPPING_CONFIG_MD5, md5);
    }

    private static final String KEY_FIRST_SHOW_FILTER_LEAD = "KEY_FIRST_SHOW_FILTER_LEAD";

    public static void setFirstShowFilterLead(boolean first) {
        putConfigBoolean(KEY_FIRST_SHOW_FILTER_LEAD, first);
    }

    public static boolean isFirstShowFilterLead() {
        return getConfigBoolean(KEY_FIRST_SHOW_FILTER_LEAD, false);
    }

    private static final String KEY_FIRST_SHOW_CAMERA_LEAD = "KEY_FIRST_SHOW_CAMERA_LEAD";

    public static void setFirstShowCameraLead(boolean first) {
        putConfigBoolean(KEY_FIRST_SHOW_CAMERA_LEAD, first);
    }

    public static boolean isFirstShowCameraLead() {
        return getConfigBoolean(KEY_FIRST_SHOW_CAMERA_LEAD, false);
    }

    private static final String KEY_SWITCH_CAMERA_TIME = "KEY_SWITCH_CAMERA_TIME";

    public static void setSwitchCameraTime(int time) {
        putConfigInt(KEY_SWITCH_CAMERA_TIME, time);
    }

    public static int getSwitchCameraTime() {
        // Defaults to 1, not 0, when unset.
        return getConfigInt(KEY_SWITCH_CAMERA_TIME, 1);
    }

    private static final String KEY_MAX_TEXTURE_SIZE = "key_max_texture_size";

    public static void setMaxTextureSize(int size) {
        putConfigInt(KEY_MAX_TEXTURE_SIZE, size);
    }

    public static int getMaxTextureSize() {
        // Returns 0 until a size has been stored, so callers see 0 before any measurement is
        // saved.
        return getConfigInt(KEY_MAX_TEXTURE_SIZE, 0);
    }

    private static final String KEY_DEVICE_LEVEL = "key_device_level";

    public static void setDeviceLevel(int level) {
        putConfigInt(KEY_DEVICE_LEVEL, level);
    }

    public static int getDeviceLevel() {
        // Returns 0 until a level has been stored.
        return getConfigInt(KEY_DEVICE_LEVEL, 0);
    }

    private static final String KEY_HAS_SHOW_CAPTURE_EMOJI_TIP = "KEY_HAS_SHOW_CAPTURE_EMOJI_TIP";

    public static void setHasShowCaptureEmojiTip(boolean show) {
        putConfigBoolean(KEY_HAS_SHOW_CAPTURE_EMOJI_TIP, show);
    }

    public static boolean isHasShowCaptureEmojiTip() {
        return getConfigBoolean(KEY_HAS_SHOW_CAPTURE_EMOJI_TIP, false);
    }

    private static final String KEY_HAS_SHOW_MAKE_PIC_EMOJI_TIP = "KEY_HAS_SHOW_MAKE_PIC_EMOJI_TIP";

    public static void setHasShowMakePicEmojiTip(boolean show) {
        putConfigBoolean(KEY_HAS_SHOW_MAKE_PIC_EMOJI_TIP, show);
    }

    public static boolean isHasShowMakePicEmojiTip() {
        return getConfigBoolean(KEY_HAS_SHOW_MAKE_PIC_EMOJI_TIP, false);
    }

    private static final String KEY_TAKE_PHOTO_DELAY_SECOND = "KEY_TAKE_PHOTO_DELAY_SECOND";

    public static void setTakePhotoDelaySecond(int second) {
        putConfigInt(KEY_TAKE_PHOTO_DELAY_SECOND, second);
    }

    public static int getTakePhotoDelaySecond() {
        // Returns 0 when unset.
        return getConfigInt(KEY_TAKE_PHOTO_DELAY_SECOND, 0);
    }

    private static final String KEY_HAS_CLICK_HOT_TEXT_ICON = "KEY_HAS_CLICK_HOT_TEXT_ICON";

    public static void setHasClickHotTextIcon(boolean click) {
        putConfigBoolean(KEY_HAS_CLICK_HOT_TEXT_ICON, click);
    }

    public static boolean isHasClickHotTextIcon() {
        return getConfigBoolean(KEY_HAS_CLICK_HOT_TEXT_ICON, false);
    }

    private static final String KEY_IS_TAKE_PHOTO_BY_TOUCH = "KEY_IS_TAKE_PHOTO_BY_TOUCH";

    public static void setIsTakePhotoByTouch(boolean touch) {
        putConfigBoolean(KEY_IS_TAKE_PHOTO_BY_TOUCH, touch);
    }

    public static boolean isTakePhotoByTouch() {
        return getConfigBoolean(KEY_IS_TAKE_PHOTO_BY_TOUCH, false);
    }

    private static final String KEY_IS_TAKE_PHOTO_WITH_WATER_MARK = "KEY_IS_TAKE_PHOTO_WITH_WATER_MARK";

    public static void setTakePhotoWithWaterMark(boolean waterMark) {
        putConfigBoolean(KEY_IS_TAKE_PHOTO_WITH_WATER_MARK, waterMark);
    }

    public static boolean isTakePhotoWithWaterMark() {
        // Defaults to true, so watermarking stays on until false is stored.
        return getConfigBoolean(KEY_IS_TAKE_PHOTO_WITH_WATER_MARK, true);
    }

    private static final String KEY_HAS_SHOW_EDITPAGE_HOTTEXT_TIP = "KEY_HAS_SHOW_EDITPAGE_HOTTEXT_TIP";

    public static void setHasShowEditpageHottextTip(boolean first) {
        putConfigBoolean(KEY_HAS_SHOW_EDITPAGE_HOTTEXT_TIP, first);
    }

    public static boolean isHasShowEditpageHottextTip() {
        return getConfigBoolean(KEY_HAS_SHOW_EDITPAGE_HOTTEXT_TIP, false);
    }

    private static final String KEY_IS_FIRST_ENTER_PIC_EMOJI_EDIT_PAGE = "KEY_IS_FIRST_ENTER_PIC_EMOJI_EDIT_PAGE";

    public static void setIsFirstEnterPicEmojiEditPage(boolean first) {
        putConfigBoolean(KEY_IS_FIRST_ENTER_PIC_EMOJI_EDIT_PAGE, first);
    }

    public static boolean isFirstEnterPicEmojiEditPage() {
        // Defaults to true until false is stored.
        return getConfigBoolean(KEY_IS_FIRST_ENTER_PIC_EMOJI_EDIT_PAGE, true);
    }

    private static final String KEY_LAST_HOT_TEXT_UPDATE_TIME = "KEY_LAST_HOT_TEXT_UPDATE_TIME";

    public static long getLastHotTextUpdateTime() {
        return getConfigLong(KEY_LAST_HOT_TEXT_UPDATE_TIME, 0);
    }

    public static void setLastHotTextUpdateTime(long time) {
        putConfigLong(KEY_LAST_HOT_TEXT_UPDATE_TIME, time);
    }

    private static final String KEY_LAST_HOT_TEXT_VERSION_CODE = "KEY_LAST_HOT_TEXT_VERSION_CODE";

    public static long getLastHotTextVersionCode() {
        return getConfigLong(KEY_LAST_HOT_TEXT_VERSION_CODE, 0);
    }

    public static void setLastHotTextVersionCode(long versionCode) {
        putConfigLong(KEY_LAST_HOT_TEXT_VERSION_CODE, versionCode);
    }

    private static final String KEY_FIRST_INSTALL_APP_TIME = "KEY_FIRST_INSTALL_APP_TIME";

    public static long getFirstInstallAppTime() {
        return getConfigLong(KEY_FIRST_INSTALL_APP_TIME, 0);
    }

    public static void setFirstInstallAppTime(long time) {
        putConfigLong(KEY_FIRST_INSTALL_APP_TIME, time);
    }

    private static final String KEY_HAS_LEAD_TO_SCORE = "KEY_HAS_LEAD_TO_SCORE";

    public static void setHasLeadToScore(boolean has) {
        putConfigBoolean(KEY_HAS_LEAD_TO_SCORE, has);
    }

    public static boolean isHasLeadToScore() {
        return getConfigBoolean(KEY_HAS_LEAD_TO_SCORE, false);
    }

    private static final String KEY_HAS_SAVE_SHARE = "KEY_HAS_SAVE_SHARE";

    public static void setHasSaveShare(boolean isAutoSave) {
        putConfigBoolean(KEY_HAS_SAVE_SHARE, isAutoSave);
    }

    public static boolean isHasSaveShare() {
        return getConfigBoolean(KEY_HAS_SAVE_SHARE, false);
    }

    private static final String KEY_AUTO_SAVE = "KEY_AUTO_SAVE";

    public static void setAutoSave(boolean autoSave) {
        putConfigBoolean(KEY_AUTO_SAVE, autoSave);
    }

    public static boolean isAutoSaveEnabled() {
        return getConfigBoolean(KEY_AUTO_SAVE, false);
    }

    private static final String KEY_IS_FIRST_OPEN_APP = "KEY_IS_FIRST_OPEN_APP";

    public static void setIsFirstOpenApp(boolean isFirstOpen) {
        putConfigBoolean(KEY_IS_FIRST_OPEN_APP, isFirstOpen);
    }

    public static boolean isFirstOpenApp() {
        // Defaults to true, so the first read on a fresh store reports a first open until false is
        // stored.
        return getConfigBoolean(KEY_IS_FIRST_OPEN_APP, true);
    }

    private static final String KEY_MAPPING_LAYOUT_SHOW = "KEY_MAPPING_LAYOUT_SHOW";

    public static void setMappingLayoutShow(boolean show) {
        // This class has no getter for this key; the value is only written here.
        putConfigBoolean(KEY_MAPPING_LAYOUT_SHOW, show);
    }

    private static final String KEY_IS_CAMERA_OPEN_FOR_LOADING_PAGE = "KEY_IS_CAMERA_OPEN_FOR_LOADING_PAGE";

    public static void setIsCameraOpenForLoadingPage(boolean open) {
        putConfigBoolean(KEY_IS_CAMERA_OPEN_FOR_LOADING_PAGE, open);
    }

    private static final String KEY_HAS_SHOW_TEST_GROUP_DIALOG = "KEY_HAS_SHOW_TEST_GROUP_DIALOG";

    public static void setHasShowTestGroupDialog(boolean showed) {
        putConfigBoolean(KEY_HAS_SHOW_TEST_GROUP_DIALOG, showed);
    }

    public static boolean isHasShowTestGroupDialog() {
        return getConfigBoolean(KEY_HAS_SHOW_TEST_GROUP_DIALOG, false);
    }


    /**
     * Beauty runs only on high-memory devices.
     */
    public static boolean isBeautyEnabled() {
        // Depends only on device memory, not on any stored value, so no setter in this class can
        // change the result.
        return DeviceMemory.isHighMemoryDevice();
    }

    private static final String KEY_BEAUTY_LEVEL = "KEY_BEAUTY_LEVEL";

    public static void setBeautyLevel(float level) {
        putConfigFloat(KEY_BEAUTY_LEVEL, level);
    }

    public static float getBeautyLevel() {
        // The default is 0.6 on every device, unlike the face levels below, which fall back to 0
        // on devices that are not high-memory.
        return getConfigFloat(KEY_BEAUTY_LEVEL, 0.6f);
    }

    private static final String KEY_THIN_FACE_LEVEL = "KEY_THIN_FACE_LEVEL";

    public static void setThinFaceLevel(float level) {
        putConfigFloat(KEY_THIN_FACE_LEVEL, level);
    }

    public static float getThinFaceLevel() {
        // The memory check picks only the default; a stored value is returned as is on any device.
        // E.g. with nothing stored, a high-memory device gets 0.4 and any other device gets 0.
        // After setThinFaceLevel(0.8f), both get 0.8.
        if (!DeviceMemory.isHighMemoryDevice()) {
            return getConfigFloat(KEY_THIN_FACE_LEVEL, 0);
        }

        return getConfigFloat(KEY_THIN_FACE_LEVEL, 0.4f);
    }


    private static final String KEY_BIG_EYE_LEVEL = "KEY_BIG_EYE_LEVEL";

    public static void setBigEyeLevel(float level) {
        putConfigFloat(KEY_BIG_EYE_LEVEL, level);
    }

    public static float getBigEyeLevel() {
        // Same pattern: the default is 0.35 on high-memory devices and 0 elsewhere, and a stored
        // value always wins.
        if (!DeviceMemory.isHighMemoryDevice()) {
            return getConfigFloat(KEY_BIG_EYE_LEVEL, 0);
        }

        return getConfigFloat(KEY_BIG_EYE_LEVEL, 0.35f);
    }


    private static final String KEY_THIN_NOSE_LEVEL = "KEY_THIN_NOSE_LEVEL";

    public static void setThinNoseLevel(float level) {
        putConfigFloat(KEY_THIN_NOSE_LEVEL, level);
    }

    public static float getThinNoseLevel() {
        // Same pattern: the default is 0.35 on high-memory devices and 0 elsewhere.
        if (!DeviceMemory.isHighMemoryDevice()) {
            return getConfigFloat(KEY_THIN_NOSE_LEVEL, 0);
        }

        return getConfigFloat(KEY_THIN_NOSE_LEVEL, 0.35f);
    }


    private static final String KEY_LIGHT_EYE_LEVEL = "KEY_LIGHT_EYE_LEVEL";

    public static void setLightEyeLevel(float level) {
        putConfigFloat(KEY_LIGHT_EYE_LEVEL, level);
    }

    public static float getLightEyeLevel() {
        // Same pattern, with a default of 0.25.
        if (!DeviceMemory.isHighMemoryDevice()) {
            return getConfigFloat(KEY_LIGHT_EYE_LEVEL, 0);
        }

        return getConfigFloat(KEY_LIGHT_EYE_LEVEL, 0.25f);
    }


    private static final String KEY_WHITE_TOOTH_LEVEL = "KEY_WHITE_TOOTH_LEVEL";

    public static void setWhiteToothLevel(float level) {
        putConfigFloat(KEY_WHITE_TOOTH_LEVEL, level);
    }

    public static float getWhiteToothLevel() {
        // Same pattern, with a default of 0.5.
        if (!DeviceMemory.isHighMemoryDevice()) {
            return getConfigFloat(KEY_WHITE_TOOTH_LEVEL, 0);
        }

        return getConfigFloat(KEY_WHITE_TOOTH_LEVEL, 0.5f);
    }

    private static final String KEY_POUCH_LEVEL = "KEY_POUCH_LEVEL";

    public static void setPouchLevel(float level) {
        putConfigFloat(KEY_POUCH_LEVEL, level);
    }

    public static float getPouchLevel() {
        // Same pattern, with a default of 0.5.
        if (!DeviceMemory.isHighMemoryDevice()) {
            return getConfigFloat(KEY_POUCH_LEVEL, 0);
        }

        return getConfigFloat(KEY_POUCH_LEVEL, 0.5f);
    }


    private static final String KEY_CHEEK_COLOR_LEVEL = "KEY_CHEEK_COLOR_LEVEL";

    public static void setCheekColorLevel(float level) {
        putConfigFloat(KEY_CHEEK_COLOR_LEVEL, level);
    }

    public static float getCheekColorLevel() {
        // Same pattern, with a default of 0.2.
        if (!DeviceMemory.isHighMemoryDevice()) {
            return getConfigFloat(KEY_CHEEK_COLOR_LEVEL, 0);
        }

        return getConfigFloat(KEY_CHEEK_COLOR_LEVEL, 0.2f);
    }

    private static final String KEY_LIP_STICK_LEVEL = "KEY_LIP_STICK_LEVEL";

    public static void setLipStickLevel(float level) {
        putConfigFloat(KEY_LIP_STICK_LEVEL, level);
    }

    public static float getLipStickLevel() {
        // Same pattern, with a default of 0.15.
        if (!DeviceMemory.isHighMemoryDevice()) {
            return getConfigFloat(KEY_LIP_STICK_LEVEL, 0);
        }

        return getConfigFloat(KEY_LIP_STICK_LEVEL, 0.15f);
    }

    private static final String KEY_TOP_NOSE_LEVEL = "KEY_TOP_NOSE_LEVEL";

    public static void setTopNoseLevel(float level) {
        putConfigFloat(KEY_TOP_NOSE_LEVEL, level);
    }

    public static float getTopNoseLevel() {
        // Same pattern, with a default of 0.3.
        if (!DeviceMemory.isHighMemoryDevice()) {
            return getConfigFloat(KEY_TOP_NOSE_LEVEL, 0);
        }

        return getConfigFloat(KEY_TOP_NOSE_LEVEL, 0.3f);
    }

    private static final String KEY_HAS_SHOW_MAINPAGE_TRANS_ANIM = "KEY_HAS_SHOW_MAINPAGE_TRANS_ANIM";

    public static void setHasShowMainpageTransAnim(boolean show) {
        putConfigBoolean(KEY_HAS_SHOW_MAINPAGE_TRANS_ANIM, show);
    }

    public static boolean isHasShowMainpageTransAnim() {
        return getConfigBoolean(KEY_HAS_SHOW_MAINPAGE_TRANS_ANIM, false);
    }

    private static final String KEY_HAS_SHOW_BEAUTY_LAYOUT = "KEY_HAS_SHOW_BEAUTY_LAYOUT";

    public static void setHasShowBeautyLayout(boolean show) {
        putConfigBoolean(KEY_HAS_SHOW_BEAUTY_LAYOUT, show);
    }

    public static boolean isHasShowBeautyLayout() {
        return getConfigBoolean(KEY_HAS_SHOW_BEAUTY_LAYOUT, false);
    }

    private static final String KEY_HAS_SHOW_ORIGIN_EFFECT_BTN_TIP = "KEY_HAS_SHOW_ORIGIN_EFFECT_BTN_TIP";

    public static void setHasShowOriginEffectBtnTip(boolean hasShow) {
        putConfigBoolean(KEY_HAS_SHOW_ORIGIN_EFFECT_BTN_TIP, hasShow);
    }

    public static boolean isHasShowOriginEffectBtnTip() {
        return getConfigBoolean(KEY_HAS_SHOW_ORIGIN_EFFECT_BTN_TIP, false);
    }

    /**
     * The stored key string ends in _131_1, which differs from the constant's name. Lookups use
     * only the string.
     */
    private static final String KEY_HAS_SHOW_INTRO_PAGE_1311= "KEY_HAS_SHOW_INTRO_PAGE_131_1";

    public static void setHasShowIntroPage1311(boolean hasShow) {
        putConfigBoolean(KEY_HAS_SHOW_INTRO_PAGE_1311, hasShow);
    }

    public static boolean isHasShowIntroPage1311() {
        return getConfigBoolean(KEY_HAS_SHOW_INTRO_PAGE_1311, false);
    }

    private static final String KEY_OPEN_BG_BLUR = "KEY_OPEN_BG_BLUR";

    public static boolean isOpenBgBlur(){
        // Defaults to false, so background blur stays off until true is stored.
        return getConfigBoolean(KEY_OPEN_BG_BLUR, false);
    }

    public static void setOpenBgBlur(boolean openBgBlur) {
        putConfigBoolean(KEY_OPEN_BG_BLUR, openBgBlur);
    }
}
