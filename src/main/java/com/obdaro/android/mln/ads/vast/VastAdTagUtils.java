/*
 * Fills the bracketed placeholder tokens of a VAST ad tag with URL-encoded values from a
 * VastTagKeyReplacements. replaceTags applies each present value with String.replaceAll, so each
 * token constant is a regex with escaped brackets, and getReplacementValue encodes every value
 * first. When a value is absent, its token stays in the tag unchanged.
 */
package com.obdaro.android.mln.ads.vast;

import android.location.Location;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import timber.log.Timber;

public class VastAdTagUtils {
    /**
     * The brackets are escaped because replaceAll reads this string as a regex; unescaped,
     * "[APP_NAME]" would be a character class matching any single one of those letters.
     */
    public static final String APP_NAME_TOKEN = "\\[APP_NAME\\]";
    public static final String APP_PACKAGE_TOKEN = "\\[APP_BUNDLE\\]";
    public static final String IP_ADDRESS_TOKEN = "\\[IP_ADDR\\]";
    public static final String ADVERTISING_ID_TOKEN = "\\[AD_IDFA\\]";
    private static final String USER_AGENT_TOKEN = "\\[DEVICE_UA\\]";
    public static final String CATEGORY_NAME_TOKEN = "\\[CATEGORY\\]";
    public static final String SUBCATEGORY_NAME_TOKEN = "\\[SUBCATEGORY\\]";
    public static final String LONGITUDE_TOKEN = "\\[LONGITUDE\\]";
    public static final String LATITUDE_TOKEN = "\\[LATITUDE\\]";
    public static final String CUSTOM_PARAMS_KEY = "cust_params";

    /**
     * A null or empty tag comes back unchanged. A null replacements object or an encoding failure
     * is caught and logged, and the returned tag then keeps whatever replacements were already
     * made.
     */
    public static String replaceTags(final String vastTag, final VastTagKeyReplacements replacements) {
        String resultTag = vastTag;
        try {
            if (!Strings.isNullOrEmpty(vastTag)) {

                // The user agent is replaced first. Encoded values never contain brackets, so a
                // replaced value cannot form a token for a later step.
                if (replacements.getUserAgent().isPresent()) {
                    final String userAgent = getReplacementValue(replacements.getUserAgent().get());
                    resultTag = resultTag.replaceAll(USER_AGENT_TOKEN, userAgent);
                }

                if (replacements.getAppName().isPresent()) {
                    final String appName = getReplacementValue(replacements.getAppName().get());
                    resultTag = resultTag.replaceAll(APP_NAME_TOKEN, appName);
                }

                if (replacements.getAppPackageId().isPresent()) {
                    final String packageId = getReplacementValue(replacements.getAppPackageId().get());
                    resultTag = resultTag.replaceAll(APP_PACKAGE_TOKEN, packageId);
                }

                if (replacements.getIpAddress().isPresent()) {
                    final String ipAddress = getReplacementValue(replacements.getIpAddress().get());
                    resultTag = resultTag.replaceAll(IP_ADDRESS_TOKEN, ipAddress);
                }

                if (replacements.getAdvertisingId().isPresent()) {
                    final String advertId = getReplacementValue(replacements.getAdvertisingId().get());
                    resultTag = resultTag.replaceAll(ADVERTISING_ID_TOKEN, advertId);
                }

                if (replacements.getCategoryName().isPresent()) {
                    final String categoryName = getReplacementValue(replacements.getCategoryName().get());
                    resultTag = resultTag.replaceAll(CATEGORY_NAME_TOKEN, categoryName);
                }

                if (replacements.getSubcategoryName().isPresent()) {
                    final String subcategoryName = getReplacementValue(replacements.getSubcategoryName().get());
                    resultTag = resultTag.replaceAll(SUBCATEGORY_NAME_TOKEN, subcategoryName);
                }

                final Location location = replacements.getLocation().orNull();
                if (location != null) {
                    // For example, latitude 40.5 becomes "40.5" and longitude -74.25 becomes
                    // "-74.25"; URLEncoder leaves digits, '-' and '.' as they are.
                    final String latitude = getReplacementValue(Double.toString(location.getLatitude()));
                    resultTag = resultTag.replaceAll(LATITUDE_TOKEN, latitude);

                    final String longitude = getReplacementValue(Double.toString(location.getLongitude()));
                    resultTag = resultTag.replaceAll(LONGITUDE_TOKEN, longitude);
                }

                // additional custom params are never applied to the tag
                if (replacements.getCustomParams().size() > 0) {
                    Timber.w("ignoring additional custom parameters to avoid overwritting custom parameters in vast tag");
                }
            }
        } catch (final Exception e) {
            Timber.d(e, "Exception encoding url query param value");
        }

        return resultTag;
    }

    /**
     * URLEncoder turns a space into '+' and a literal '+' into "%2B", so swapping '+' for "%20"
     * changes only former spaces: "New York" gives "New+York" and then "New%20York". The output
     * also holds no '$' or '\', which replaceAll would otherwise treat as group references or
     * escapes.
     */
    private static String getReplacementValue(String replacement) throws UnsupportedEncodingException {
        return URLEncoder.encode(replacement, "utf-8")
                .replaceAll("\\+", "%20");
    }
}
