package com.obdaro.android.mediation.plans;

import com.obdaro.android.mediation.MediatedAdType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Represent the configuration for an adapter used in {@link Plan} construction.
 */
public final class Configuration {

    /** Unambigously identifies a plan for a request. */
    private final ConfigKey key;

    /** Class name of the adapter for this configuration. */
    private final String className;

    /**
     * Creates a new immutable adapter configuration.
     *
     * @param adNetworkId Identifier for an ad network, such as "Sponsored Listings".
     * @param adType The type of ad that is provided by this configuration, such as "banner".
     * @param httpAdTag The http tag used by this configuration, such as "deals".
     * @param className The adapter class name that meets all of the above requirements.
     */
    public Configuration(String adNetworkId, MediatedAdType adType, String httpAdTag, String className) {
        Preconditions.checkNotNull(adNetworkId);
        Preconditions.checkNotNull(adType);
        Preconditions.checkNotNull(httpAdTag);
        Preconditions.checkNotNull(className);
        key = new ConfigKey(adNetworkId, adType, httpAdTag);
        this.className = className;
    }

    public String getAdNetwork() {
        return getKey().getNetwork();
    }

    public MediatedAdType getAdType() {
        return getKey().getType();
    }

    public String getTag() {
        return getKey().getTag();
    }

    public String getAdapterClassName() {
        return className;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Configuration.class).add("Key", key).add("Class Name", className).toString();
    }

    /**
     * Returns the complete identifier for this config.
     *
     * @return The config key.
     */
    public ConfigKey getKey() {
        return key;
    }

    /**
     * Immutable identifier for a plan configuration, made of network id, ad type and tag.
     */
    public static class ConfigKey implements Serializable {
        private static final long serialVersionUID = 6373302004042865957L;
        /** This instance's hashcode */
        private transient int hashCode;

        private final String networkId;
        private final MediatedAdType type;
        private final String tag;

        /** Creates an immutable config key with the given network id, ad type, and http ad tag. */
        public ConfigKey(String networkId, MediatedAdType type, String tag) {
            Preconditions.checkNotNull(networkId);
            Preconditions.checkNotNull(type);
            Preconditions.checkNotNull(tag);
            this.networkId = networkId;
            this.type = type;
            this.tag = tag;
            calculateHashCode();
        }

        public String getNetwork() {
            return networkId;
        }

        public MediatedAdType getType() {
            return type;
        }

        public String getTag() {
            return tag;
        }

        @Override
        public boolean equals(Object o) {
            return (o == this) ||
                    ((o instanceof ConfigKey) &&
                            Objects.equal(networkId, ((ConfigKey) o).networkId) &&
                            Objects.equal(type, ((ConfigKey) o).type) &&
                            Objects.equal(tag, ((ConfigKey) o).tag));
        }

        @Override
        public int hashCode() {
            if (hashCode == 0) {
                calculateHashCode();
            }
            return hashCode;
        }

        private void calculateHashCode() {
            this.hashCode = Objects.hashCode(networkId, type, tag);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(ConfigKey.class)
                    .add("Ad Network Id", networkId)
                    .add("Ad Type", type)
                    .add("Tag", tag)
                    .toString();
        }
    }
}
