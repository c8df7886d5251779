/*
 * Runs a login-then-choose-app flow as four states, each rendered onto a weakly held view by
 * syncViewState. requestApps with a non-empty username enters the authenticating state and asks
 * the interactor; onLoginSuccess keeps the returned apps and setApp then either starts the target
 * app, when it is in the list, or shows the app selection. An empty list or onLoginFailed returns
 * to the credential prompt with the failure flag set. Because the state outlives the view,
 * attachView re-renders it and re-sends a login that was lost while detached.
 */
package com.obdaro.android.mln.app.presenter;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.app.interactor.AppListLoginInteractor;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class AppLoginPresenter implements AppListLoginInteractor.Receiver {

    /**
     * Each state decides which part of the view is shown; the mapping is in syncViewState.
     */
    private static final int STATE_NEEDS_CREDENTIALS = 0;
    private static final int STATE_AUTHENTICATING = 1;
    private static final int STATE_NEEDS_APP_SELECTED = 2;
    private static final int STATE_STARTING_APP = 3;
    private final AppListLoginInteractor loginInteractor;
    @Nullable
    private String targetAppId;
    private boolean loginFailed;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_NEEDS_CREDENTIALS, STATE_AUTHENTICATING, STATE_NEEDS_APP_SELECTED, STATE_STARTING_APP})
    private @interface State {
    }

    @Nullable
    private String username;
    @Nullable
    private String password;
    @State
    private int state;
    private WeakReference<View> viewRef = new WeakReference<View>(null);
    @NonNull
    private List<AppDescription> appInfoList = Collections.emptyList();

    public AppLoginPresenter(AppListLoginInteractor loginInteractor, @Nullable String targetAppId) {
        this.loginInteractor = loginInteractor;
        this.targetAppId = targetAppId;

        this.loginFailed = false;
        this.username = null;
        this.password = null;
    }

    public void requestApps(String username, String password) {
        // Cleared first so indexOfApp cannot match apps from an earlier login while this one is
        // pending.
        this.appInfoList = Collections.emptyList();
        this.username = username;
        this.password = password;

        // A null or empty username stores the credentials but changes no state and sends no
        // request, so the view keeps showing what it showed.
        if (!Strings.isNullOrEmpty(username)) {
            state = STATE_AUTHENTICATING;

            View view = viewRef.get();
            if (view != null) {
                syncViewState(view);
            }
            loginInteractor.requestApps(username, password, this);
        }
    }

    public void setApp(@Nullable String appId) {
        this.targetAppId = appId;
        // If the id is in the current list the app starts; if the list has apps but no match
        // (including a null id) the selection is shown; if the list is empty a login is retried
        // with the stored credentials.
        if (indexOfApp(appId) > -1) {
            startApp();
        } else if (!this.appInfoList.isEmpty()) {
            selectApp();
        } else {
            requestApps(username, password);
        }
    }

    public void startApp() {
        // Throws IllegalStateException unless targetAppId is an id in the current list.
        Preconditions.checkState(indexOfApp(targetAppId) > -1, "Can't start an app use is not authenticated to");

        state = STATE_STARTING_APP;
        View view = viewRef.get();
        if (view != null) {
            syncViewState(view);
        }
    }

    public void attachView(View view) {
        viewRef = new WeakReference<View>(view);

        // The state is not reset on detach, so a login still marked as authenticating is re-sent
        // with the stored credentials when the interactor is idle.
        if (state == STATE_AUTHENTICATING && !loginInteractor.isRequesting()) {
            // it was in progress when the view got destroyed, but the
            // interactor isn't currently processing the request, so try again.
            loginInteractor.requestApps(username, password, this);
        }

        syncViewState(view);
    }

    public void detachView() {
        viewRef = new WeakReference<View>(null);
        // The request is cancelled but the state stays AUTHENTICATING, which is what makes the
        // next attachView retry it.
        loginInteractor.cancelRequest();
    }

    @Override
    public void onLoginSuccess(List<AppDescription> appInfoList) {
        // A successful login that returns no apps is handled exactly like a failed one.
        if (appInfoList.isEmpty()) {
            onLoginFailed();
        } else {

            // Copied into an immutable list so later changes to the caller's list do not reach the
            // presenter.
            this.appInfoList = ImmutableList.copyOf(appInfoList);
            this.loginFailed = false;

            // For example, a target of "b" with apps [a, b] finds index 1 and starts b, while a
            // null target with the same list shows the selection.
            setApp(targetAppId);
        }

    }

    @Override
    public void onLoginFailed() {
        this.appInfoList = Collections.emptyList();
        this.loginFailed = true;
        state = STATE_NEEDS_CREDENTIALS;

        View view = viewRef.get();
        if (view != null) {
            syncViewState(view);
        }
    }

    private void selectApp() {
        state = STATE_NEEDS_APP_SELECTED;

        View view = viewRef.get();
        if (view != null) {
            syncViewState(view);
        }
    }

    /**
     * Each state shows one of prompt, loading or selection and hides the other two;
     * STATE_STARTING_APP hides all three and tells the view to start the app. The default case
     * throws for any int outside the four states.
     */
    private void syncViewState(View view) {
        switch (state) {
            case STATE_NEEDS_CREDENTIALS:
                // The stored credentials and failure flag are passed back so the prompt can be
                // filled in and can reflect the last attempt.
                view.showLoginPrompt(username, password, loginFailed);
                view.hideLoading();
                view.hideAppSelection();
                break;
            case STATE_AUTHENTICATING:
                view.hideLoginPrompt();
                view.showLoading();
                view.hideAppSelection();
                break;
            case STATE_NEEDS_APP_SELECTED:
                view.hideLoginPrompt();
                view.hideLoading();
                view.showAppSelection(appInfoList);
                break;
            case STATE_STARTING_APP:
                view.hideLoginPrompt();
                view.hideLoading();
                view.hideAppSelection();
                view.startApp(targetAppId);
                break;
            default:
                throw new IllegalStateException("Unsupported state " + state);
        }
    }

    /**
     * Linear search by id returning the first matching index; a null or empty id returns -1
     * without scanning.
     */
    private int indexOfApp(@Nullable String appId) {
        if (!Strings.isNullOrEmpty(appId)) {
            int max = appInfoList.size();
            for (int iii = 0; iii < max; iii++) {
                if (appId.equals(appInfoList.get(iii).getId())) {
                    return iii;
                }
            }
        }
        return -1;
    }

    public interface View {

        void hideAppSelection();

        void hideLoading();

        void hideLoginPrompt();

        void showAppSelection(List<AppDescription> appInfoList);

        void showLoading();

        void showLoginPrompt(String username, String password, boolean failedLogin);

        void startApp(String targetAppId);
    }
}
