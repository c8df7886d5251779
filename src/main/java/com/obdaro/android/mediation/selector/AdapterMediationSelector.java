package com.obdaro.android.mediation.selector;

import android.location.Location;

import com.obdaro.android.mediation.AppAdvisor;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter.AdResponse;
import com.obdaro.android.mediation.adapters.BaseClientAdapter.AdapterState;
import com.obdaro.android.mediation.selector.SelectionResult.Reason;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import timber.log.Timber;

/**
 * AdapterMediationSelector proceeds through a List of {@link BaseClientAdapter} and asks them to
 * fill an advertisement space. Once the first adapter can supply an ad or the list of adapters has
 * been exhausted the selector returns the {@link SelectionResult} that contains which adapter was
 * chosen and why.
 *
 * Internally the selector performs an interrogation of the adapter to make sure that the adapter
 * is in a good state to attempt to make a request, it will then make a call to the adapter whos
 * durration face a timeout.  It will then evaluate the result of the attempt and attempt the next
 * adapter in the list if necessary.
 */
public class AdapterMediationSelector implements Callable<SelectionResult> {

    /** Ordered list of adapters to be attempted.  */
    private ImmutableList<BaseClientAdapter> mAdapters;

    /** Advice provided by the AdvisorAdapter for refined HTTP request params.  */
    private ImmutableMap<String, String> mAdvice = ImmutableMap.of();
    /** Location provided either by the OS or through an Mediator Advisor.  */
    private Location mAdviceLocation = null;
    /** Timeout for each call towards the adapter in milliseconds.  */
    private int mAdapterTimeout = 10 * 1000;
    /** Executor service used to attempt adapter ad request asynchronously.   */
    private ListeningExecutorService mExecutor = null;

    /**
     * Retuns a new Mediation Selector configured with the given adapter list.
     *
     * @param orderedAdapterList The adapters in order of execution.
     */
    public static AdapterMediationSelector newInstance(List<? extends BaseClientAdapter> orderedAdapterList,
                                                       AppAdvisor adapterAdvisor,
                                                       Map<String,String> advice,
                                                       Location location) {
        AdapterMediationSelector selector = new AdapterMediationSelector(adapterAdvisor);
        ImmutableList<BaseClientAdapter> adapters =
                ImmutableList.<BaseClientAdapter>builder().addAll(orderedAdapterList).build();
        selector.setAdapters(adapters);
        selector.setAdvice(advice);
        selector.setLocation(location);
        return selector;
    }

    private AppAdvisor adapterAdvisor;

    /** Selector constructor */
    public AdapterMediationSelector(AppAdvisor adapterAdvisor) {
        this.adapterAdvisor = adapterAdvisor;
    }

    /**
     * Sets the list of adapters to be traversed during the selection process.  This method is idempotent
     * and repeatable, subsequent calls will only result in processing when the given adapter list is
     * different then the previous one passed.
     *
     * @param orderedAdapterList A list of {@link BaseClientAdapter} instances to be queried.  This list
     *                           must be non-null.
     */
    public void setAdapters(List<? extends BaseClientAdapter> orderedAdapterList) {
        Preconditions.checkNotNull(orderedAdapterList);
        if (!orderedAdapterList.equals(mAdapters)) {
            mAdapters = ImmutableList.copyOf(orderedAdapterList);
        }
    }

    /**
     * Sets http params to enhance the a request for the same ad position.
     *
     * @param advice Http request parameters specifically targeting the selector.
     */
    public void setAdvice(Map<String,String> advice) {
        if (advice == null || advice.isEmpty()) {
            mAdvice = ImmutableMap.of();
        } else {
            mAdvice = ImmutableMap.copyOf(advice);
        }
    }

    /**
     * Sets the location used to enhance an adapters call for a request of the same ad position.
     *
     * @param location Location object targeting the ad position.
     */
    public void setLocation(Location location) {
        mAdviceLocation = null;
        if (location != null) {
            mAdviceLocation = new Location(location);
        }
    }

    @Override
    public SelectionResult call() throws Exception {
        Timber.d("call: starting");
        if(mExecutor == null) {
            mExecutor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        }
        ImmutableList<BaseClientAdapter> adapters = ImmutableList.copyOf(mAdapters);
        SelectionResult pendingResults = new SelectionResult(mAdapters);
        for (BaseClientAdapter adapter : adapters) {
            AdapterState adapterState = adapter.getState();
            if (!AdapterState.READY.equals(adapterState)) {
                Timber.d("Ignoring adapter for " + adapter.getDescription() + " because it was in state:" + adapterState);
                Reason rejectReason;
                switch (adapterState) {
                    case BUSY:
                        rejectReason = Reason.BUSY;
                        break;
                    case COOLING_DOWN:
                        rejectReason = Reason.ON_COOLDOWN;
                        break;
                    case UNCONFIGURED:
                        rejectReason = Reason.NOT_READY;
                        break;
                    case UNINITIALIZED:
                        rejectReason = Reason.NOT_READY;
                        break;
                    default:
                        rejectReason = Reason.FAILURE;
                }
                pendingResults.rejectAdapter(adapter, rejectReason);
                continue;
            }
            Callable<AdResponse> adRequestFuture = adapter.makeAdRequest(adapterAdvisor,
                                                                         mAdvice,
                                                                         mAdviceLocation);
            ListenableFuture<AdResponse> adapterResponse = mExecutor.submit(adRequestFuture);
            try {
                AdResponse response = adapterResponse.get(mAdapterTimeout, TimeUnit.MILLISECONDS);
                Timber.d("AdResponse returned " + response);
                if (Objects.equal(AdResponse.FILLED, response)) {
                    pendingResults.selectAdapter(adapter);
                    break;
                } else if (Objects.equal(AdResponse.NOT_FILLED, response)) {
                    pendingResults.rejectAdapter(adapter, Reason.NO_FILL);
                    continue;
                } else {
                    pendingResults.rejectAdapter(adapter, Reason.FAILURE);
                    continue;
                }
            } catch (TimeoutException e) {
                pendingResults.rejectAdapter(adapter, Reason.TIMEOUT);
                Timber.w(e, "Ad request caught timout exception, cancel attempt " +
                                ((adapterResponse.cancel(true)) ? "succeeded" : "failed"));
            } catch (Throwable t) {
                pendingResults.rejectAdapter(adapter, Reason.FAILURE);
                Timber.e(t, "Exception caught while trying to request ad.  Request cancel " +
                        ((adapterResponse.cancel(true)) ? "succeeded" : "failed"));
            }
        }
        mExecutor.shutdown();
        mExecutor = null;
        return pendingResults;
    }

    /**
     * Sets the length of time to allow a single adapter for http request.
     *
     * @param timeout Number of milliseconds to permit an ad adapter to place for a request.
     */
    @SuppressWarnings("unused")
    public void setAdapterTimeout(int timeout) {
        this.mAdapterTimeout = timeout;
    }
}
