/*
 * Resolves the ordered adapter configurations for an ad type and content tag. The ad type's
 * template gives the network order; each network is first looked up under the requested tag, then
 * under the "default" tag, and is skipped when it has neither. Configurations and templates must
 * be added before resolving, and both maps are unsynchronized.
 */
package com.obdaro.android.mediation.plans;

import com.obdaro.android.mediation.MediatedAdType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A blueprint built from adapter configurations and one plan template per ad type. A network without a
 * configuration for the requested tag falls back to its "default" configuration, else it is left out.
 */
public class ConfigurableBlueprint implements Blueprint {

    private static final String DEFAULT_TAG = "default";

    private final Map<Configuration.ConfigKey, Configuration> configs = new HashMap<>();
    private final Map<MediatedAdType, PlanTemplate> templates = new EnumMap<>(MediatedAdType.class);

    public void addConfig(final String adNetworkId, final String adTypeId, final String httpAdTag,
                          final String className) {
        final Configuration config = new Configuration(adNetworkId, MediatedAdType.instance(adTypeId), httpAdTag,
                className);
        // A later configuration that yields the same key replaces the earlier one.
        configs.put(config.getKey(), config);
    }

    public void addPlanTemplate(final PlanTemplate template) {
        // One template per ad type: adding a second template for the same type replaces the first.
        templates.put(template.getAdType(), template);
    }

    @Override
    public Plan getResolvedPlan(final MediatedAdType adType, final String httpAdTag) {
        final List<Configuration> resolved = new ArrayList<>();
        final PlanTemplate template = templates.get(adType);
        // With no template for the ad type the plan is empty, never null.
        if (template != null) {
            for (String networkId : template.getNetworkIds()) {
                Configuration config = configs.get(new Configuration.ConfigKey(networkId, adType, httpAdTag));
                if (config == null) {
                    // Example: template [admob, adagogo], tag "sports"; admob has only a "default"
                    // configuration, so that one is used, and adagogo has neither, so the plan is
                    // [admob default].
                    config = configs.get(new Configuration.ConfigKey(networkId, adType, DEFAULT_TAG));
                }
                if (config != null) {
                    resolved.add(config);
                }
            }
        }
        return new Plan(resolved);
    }
}
