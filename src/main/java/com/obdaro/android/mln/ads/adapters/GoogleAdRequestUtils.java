/*
 * Builds the network extras that go with a Google ad request from the app advisor's data and a
 * per-request advice map. One CustomEventExtras carries a single map of app fields under four
 * network labels. One AdMobExtras bundle carries the advice entries, the ad segments and the app
 * fields, and DfpMediationAdapter later reads that bundle back as custom targeting. sanitize
 * cleans category names, and getContentUrlFromAdvice pulls the content URL out of advice.
 */
package com.obdaro.android.mln.ads.adapters;

import android.os.Bundle;

import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mediation.SegmentationManager;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.ads.mediation.customevent.CustomEventExtras;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleAdRequestUtils {

	public static final String UNKNOWN_VALUE = "Unknown";

	public static final String APP_NAME_KEY = "appName";
	public static final String APP_ID_KEY = "appId";
	public static final String GROUP_KEY = "appGroup";
	public static final String CATEGORY_NAME = "category";
	public static final String SUBCATEGORY_NAME = "subcategory";
	public static final String POSTAL_CODE_KEY = "postalCode";
	public static final String DMA_KEY = "appDMA";
    public static final String SESSION_AD_COUNTER_KEY = "SESSION_AD_COUNTER";

	public static final String ADMARVEL_NETWORK_LABEL = "AdMarvel";
	public static final String FLURRY_NETWORK_LABEL = "Flurry";
	public static final String MOBCLIX_NETWORK_LABEL = "Mobclix";
	public static final String DFP_NETWORK_LABEL = "DFP";

	public static List<NetworkExtras> getMediationExtras(AppAdvisor appAdvisor,
			String categoryName, String subcatName, Map<String, String> advice) {

        // A null name makes put throw NullPointerException. An advice map that already holds
        // catName or subcatName makes build throw IllegalArgumentException for the duplicate key.
        advice = ImmutableMap.<String,String>builder()
                .putAll(advice)
                .put("catName", categoryName)
                .put("subcatName", subcatName)
                .build();

        return getMediationExtras(appAdvisor, advice);
	}

	static List<NetworkExtras> getMediationExtras(AppAdvisor appAdvisor,
			Map<String, String> requestAdvice) {
		ImmutableList.Builder<NetworkExtras> networkExtras = ImmutableList
				.builder();

		// This one map instance is shared by all four labels below.
		HashMap<String, String> networkAppExtrasMap = new HashMap<String, String>();
		networkAppExtrasMap.put(GROUP_KEY, appAdvisor.getAppGroup());
		networkAppExtrasMap.put(DMA_KEY, appAdvisor.getAppDMA());
		networkAppExtrasMap.put(POSTAL_CODE_KEY, appAdvisor.getPostalCode());
		networkAppExtrasMap.put(APP_NAME_KEY, appAdvisor.getAppName());
		networkAppExtrasMap.put(APP_ID_KEY, appAdvisor.getAppId());
        // The rotation count is stored as a decimal string, for example 3 becomes "3".
        networkAppExtrasMap.put(SESSION_AD_COUNTER_KEY, Integer.toString(appAdvisor.getBannerRotations()));

		CustomEventExtras customEventExtras = new CustomEventExtras();
		customEventExtras.setExtra(FLURRY_NETWORK_LABEL, networkAppExtrasMap);
		customEventExtras.setExtra(ADMARVEL_NETWORK_LABEL, networkAppExtrasMap);
		customEventExtras.setExtra(MOBCLIX_NETWORK_LABEL, networkAppExtrasMap);
		customEventExtras.setExtra(DFP_NETWORK_LABEL, networkAppExtrasMap);

		networkExtras.add(customEventExtras);

		Bundle googleBundle = new Bundle();
		for (Map.Entry<String, String> e : requestAdvice.entrySet()) {
			final String key = e.getKey();
			// catName and subcatName are renamed to category and subcategory and sanitized. For
			// every key, a null or empty value is skipped.
			if ("catName".equals(key)) {
				if (!Strings.isNullOrEmpty(e.getValue())) {
					googleBundle.putString(CATEGORY_NAME, sanitize(e.getValue()));
				}
			} else if ("subcatName".equals(key)) {
				if (!Strings.isNullOrEmpty(e.getValue())) {
					googleBundle.putString(SUBCATEGORY_NAME,
							sanitize(e.getValue()));
				}
			} else {
				if (!Strings.isNullOrEmpty(e.getValue())) {
					googleBundle.putString(key, e.getValue());
				}
			}
		}

		// Segments and then app fields are written after the advice entries, so they overwrite any
		// advice entry with the same key. For example, an appGroup in advice is replaced by the
		// advisor's group. Segment values are not checked for empty.
		for (SegmentationManager.Segment segment : appAdvisor.getAdSegments()) {
		    googleBundle.putString(segment.getKey(), segment.getValue());
        }

		googleBundle.putString(GROUP_KEY, appAdvisor.getAppGroup());
		googleBundle.putString(DMA_KEY, appAdvisor.getAppDMA());
		googleBundle.putString(POSTAL_CODE_KEY, appAdvisor.getPostalCode());
		googleBundle.putString(APP_NAME_KEY, appAdvisor.getAppName());
		googleBundle.putString(APP_ID_KEY, appAdvisor.getAppId());

		AdMobExtras adMobExtras = new AdMobExtras(googleBundle);
		networkExtras.add(adMobExtras);
		return networkExtras.build();
	}

	public static String sanitize(String input) {
		// Keeps only letters, digits and whitespace, then turns each whitespace character into an
		// underscore. For example, "Sports & Rec" becomes "Sports  Rec" and then "Sports__Rec".
		String retainedChars = CharMatcher.JAVA_LETTER_OR_DIGIT
				.or(CharMatcher.WHITESPACE).retainFrom(input);
		return CharMatcher.WHITESPACE.replaceFrom(retainedChars, '_');
	}

	public static String getContentUrlFromAdvice(Map<String, String> advice) {
		// Returns null both for a null map and for a map without a contentUrl key.
		return advice == null ? null : advice.get("contentUrl");
	}
}
