/*
 * Maps an AdNetworkFillOption to one of four prebuilt banner Blueprint instances. Each non-empty
 * blueprint links network ids to adapter class names through addConfig and declares a banner
 * PlanTemplate that lists those network ids. The blueprints are built once when the class loads,
 * and every caller gets the same instances, so changing one would change it for all callers.
 */
package com.obdaro.android.mln.ads.mediation;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.plans.ConfigurableBlueprint;
import com.obdaro.android.mediation.plans.PlanTemplate;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adapters.GoogleMediationAdapter;
import com.obdaro.android.mln.ads.adapters.MlnAdAdapter;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

public class BlueprintFactory {
    private static final Blueprint emptyBp = new ConfigurableBlueprint();
    /**
     * These fields are initialised in declaration order, but the setup methods read no other
     * static field, so the order does not matter.
     */
    private static final Blueprint adagogoAndBackfillBp = setupAdagogoAndBackfill();
    private static final Blueprint backfillBp = setupBackfillOnly();
    private static final Blueprint adagogoBp = setupAdagogoOnly();

    /**
     * Throws NullPointerException for a null option. Any option other than the three named cases
     * gets the empty blueprint, which has no configs or plans.
     */
    public static Blueprint getInstance(final AdNetworkFillOption opt) {
        Preconditions.checkNotNull(opt);
        Blueprint result;
        switch (opt) {
            case ADAGOGO_ONLY:
                result = adagogoBp;
                break;
            case ADAGOGO_AND_BFILL:
                result = adagogoAndBackfillBp;
                break;
            // DFP_ONLY maps to the blueprint whose only network is ADMOB, handled by
            // GoogleMediationAdapter.
            case DFP_ONLY:
                result = backfillBp;
                break;
            default:
                result = emptyBp;
                break;
        }
        return result;
    }


    private static Blueprint setupAdagogoAndBackfill() {
        final ConfigurableBlueprint adagogoBfill = new ConfigurableBlueprint();
        // Each config is keyed by network id, the banner ad type id and the "default" label, and
        // names its adapter by a canonical class name string.
        adagogoBfill.addConfig(AdNetworkType.ADMOB.getId(),
                MediatedAdType.BANNER.getId(),
                "default",
                GoogleMediationAdapter.class.getCanonicalName()
        );
        adagogoBfill.addConfig(AdNetworkType.ADAGOGO.getId(),
                MediatedAdType.BANNER.getId(),
                "default",
                MlnAdAdapter.class.getCanonicalName()
        );
        // The plan lists ADAGOGO ahead of ADMOB, and each id in it has a config added above.
        adagogoBfill.addPlanTemplate(new PlanTemplate(MediatedAdType.BANNER,
                Lists.newArrayList(
                        AdNetworkType.ADAGOGO.getId(),
                        AdNetworkType.ADMOB.getId()
                )
        ));
        return adagogoBfill;
    }


    private static Blueprint setupAdagogoOnly() {
        final ConfigurableBlueprint adagogoOnly = new ConfigurableBlueprint();
        adagogoOnly.addConfig(AdNetworkType.ADAGOGO.getId(),
                MediatedAdType.BANNER.getId(),
                "default",
                MlnAdAdapter.class.getCanonicalName()
        );
        // A single-network plan, matched by the one ADAGOGO config above.
        adagogoOnly.addPlanTemplate(new PlanTemplate(MediatedAdType.BANNER,
                Lists.newArrayList(
                        AdNetworkType.ADAGOGO.getId()
                )
        ));
        return adagogoOnly;
    }


    private static Blueprint setupBackfillOnly() {
        final ConfigurableBlueprint bfill = new ConfigurableBlueprint();
        bfill.addConfig(AdNetworkType.ADMOB.getId(),
                MediatedAdType.BANNER.getId(),
                "default",
                GoogleMediationAdapter.class.getCanonicalName()
        );
        bfill.addPlanTemplate(new PlanTemplate(MediatedAdType.BANNER,
                Lists.newArrayList(
                        AdNetworkType.ADMOB.getId()
                )
        ));
        return bfill;
    }
}
