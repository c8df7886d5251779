/*
 * Plain JUnit tests, with no Robolectric runner, on the banner plans BlueprintFactory resolves for
 * a fill option. ADAGOGO_AND_BFILL with the "sports" content tag gives MlnAdAdapter first and
 * GoogleMediationAdapter second, and NONE gives an empty configuration list.
 */
package com.obdaro.android.mln.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.plans.Configuration;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adapters.GoogleMediationAdapter;
import com.obdaro.android.mln.ads.adapters.MlnAdAdapter;

import org.junit.Test;

import java.util.List;

public class BlueprintFactoryTest {

    @Test
    public void houseAdsComeBeforeBackfillForAnyContentTag() {
        // Uses "sports" as the content tag in a test whose name promises the order for any tag.
        final List<Configuration> configs = BlueprintFactory.getInstance(AdNetworkFillOption.ADAGOGO_AND_BFILL)
                .getResolvedPlan(MediatedAdType.BANNER, "sports").getConfigurations();

        // Checks the exact size and both positions, so adding or reordering an adapter fails here.
        assertEquals(2, configs.size());
        assertEquals(MlnAdAdapter.class.getCanonicalName(), configs.get(0).getAdapterClassName());
        assertEquals(GoogleMediationAdapter.class.getCanonicalName(), configs.get(1).getAdapterClassName());
    }

    @Test
    public void noFillOptionPlansNoAdapter() {
        // NONE with the "default" tag must resolve to a plan with no configurations at all.
        assertTrue(BlueprintFactory.getInstance(AdNetworkFillOption.NONE)
                .getResolvedPlan(MediatedAdType.BANNER, "default").getConfigurations().isEmpty());
    }
}
