/*
 * Parses a push's content and attribute JSON strings with the app's Gson into Content and
 * Attributes, and fixes one id for the push. That id is the attributes' uuid when present,
 * otherwise one derived from the two raw strings.
 */
package com.obdaro.android.mln.content.data;

import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Charsets;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * A push as GCM delivers it: its content ("message") and attributes ("attrs"), both JSON.
 */
public class PushMessage {

    /**
     * The content JSON, whose image_url key maps onto imageUrl.
     */
    public static class Content {
        @Expose
        String title;
        @Expose
        @SerializedName("image_url")
        String imageUrl;

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * The attribute JSON keys type, channel_id, min_version and max_version map onto differently
     * named fields; uuid, sound and url keep their names.
     */
    public static class Attributes {
        @Expose
        String uuid;
        @Expose
        @SerializedName("type")
        String typeKey;
        @Expose
        @SerializedName("channel_id")
        String channelId;
        @Expose
        @SerializedName("min_version")
        String minVersion;
        @Expose
        @SerializedName("max_version")
        String maxVersion;
        @Expose
        String sound;
        @Expose
        String url;

        /**
         * The raw type string goes through PushType.parse, so a missing or unknown type reads as
         * OTHER.
         */
        public PushType getType() {
            return PushType.parse(typeKey);
        }

        public String getChannelId() {
            return channelId;
        }

        public String getMinVersion() {
            return minVersion;
        }

        public String getMaxVersion() {
            return maxVersion;
        }

        public String getSound() {
            return sound;
        }

        public String getUrl() {
            return url;
        }
    }

    private final Content content;
    private final Attributes attributes;
    private final String uuid;

    public PushMessage(final String content, final String attributes) {
        this.content = RxDataUtils.gson().fromJson(content, Content.class);
        this.attributes = RxDataUtils.gson().fromJson(attributes, Attributes.class);
        // The fallback is a name-based UUID of the two raw strings joined together. The same push
        // delivered twice gets the same id, while any change to either string gives a different
        // one.
        this.uuid = this.attributes.uuid != null ? this.attributes.uuid
                : UUID.nameUUIDFromBytes((content + attributes).getBytes(Charsets.UTF_8)).toString();
    }

    public Content getContent() {
        return content;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public String getUuid() {
        return uuid;
    }
}
