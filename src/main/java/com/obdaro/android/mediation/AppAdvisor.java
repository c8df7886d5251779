/*
 * Holds app identity values and ad-segmentation settings read once from the global settings
 * retriever, plus a thread-safe count of banner rotations. create fills every string that is
 * missing with "Unknown" and every flag that is missing with false. It then builds a
 * SegmentationManager from the two flags. All fields except the counter are fixed after
 * construction.
 */
package com.obdaro.android.mediation;

import android.content.Context;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.utils.RxDataUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provide information relevant to all mediation versions
 */
public class AppAdvisor {

    private final String appGroup;
    private final String appDMA;
    private final String postalCode;
    private final String appName;
    private final String appId;
    private final SegmentationManager segmentionManager;
    /**
     * Starts at 0. AtomicInteger lets banner code on several threads increment it without losing
     * counts.
     */
    private AtomicInteger bannerRequests = new AtomicInteger(0);

    public AppAdvisor(String appGroup,
                      String appDMA,
                      String postalCode,
                      String appName,
                      String appId,
                      SegmentationManager segmentationManager) {

        this.appGroup = appGroup;
        this.appDMA = appDMA;
        this.postalCode = postalCode;
        this.appName = appName;
        this.appId = appId;
        this.segmentionManager = segmentationManager;
    }

    /**
     * Reads each setting and uses or(...) to supply a fallback when it is absent. For example, a
     * missing DMA setting gives "Unknown".
     */
    public static AppAdvisor create(Context context){
        SettingRetriever settingRetriever = MobileLocalNews.getSettingRetriever();
        // get the appGroup
        String appGroup = settingRetriever.getSettingForKey("COMPANY_ID").or("Unknown");
        String appDMA = settingRetriever.getSettingForKey("DMA").or("Unknown");
        String postalCode = settingRetriever.getSettingForKey("DEFAULT_ZIPCODE").or("Unknown");
        String appName = settingRetriever.getSettingForKey("name").or("Unknown");
        String appId = settingRetriever.getSettingForKey("id").or("Unknown");
        // The flag is parsed from a string setting through STRING_AS_BOOLEAN, and defaults to
        // false.
        boolean setNcSegmentation = settingRetriever.getSettingForKey("SETTING_NC_AB_SEG", RxDataUtils
                .STRING_AS_BOOLEAN).or(false);
        boolean enableAdomik = settingRetriever.getSettingForKey("SETTING_ADOMIK_GROUPS", RxDataUtils
                .STRING_AS_BOOLEAN).or(false);

        SegmentationManager segmentationManager = new SegmentationManager(setNcSegmentation, enableAdomik);

        return new AppAdvisor(appGroup,appDMA,postalCode,appName,appId,segmentationManager);
    }

    public String getAppGroup() {
        return appGroup;
    }

    public String getAppDMA() {
        return appDMA;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }

    public int getBannerRotations(){
        return bannerRequests.get();
    }

    public List<SegmentationManager.Segment> getAdSegments(){
        return segmentionManager.getSegments();
    }

    /**
     * Returns the new count: the first call gives 1, the second 2.
     */
    public int incrementBannerRotation(){
        return bannerRequests.incrementAndGet();
    }
}
