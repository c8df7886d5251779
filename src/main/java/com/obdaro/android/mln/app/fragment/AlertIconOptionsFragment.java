/*
 * Adds one always-visible notifications action to the host activity's options menu, with a badge
 * showing how many alerts are pending, and has no layout of its own. onCreate reads the content
 * URI from the arguments, onCreateView creates the badge drawable, and onActivityCreated builds
 * the alert and push interactors and the presenter. The presenter is attached as the view from
 * onStart to onStop and pushes counts through setAlertCount, which updates the shared badge and
 * invalidates the menu so it is redrawn. Tapping the action asks the presenter to launch the
 * alert, which can lead back into openCategory.
 */
package com.obdaro.android.mln.app.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.interactor.ContentAlertInteractor;
import com.obdaro.android.mln.app.interactor.PushNotificationInteractor;
import com.obdaro.android.mln.app.presenter.AlertIconPresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.android.mln.push.NotificationCountDrawable;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.uri.MlnUri;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class AlertIconOptionsFragment extends Fragment implements AlertIconPresenter.View {
    public static final String TAG = AlertIconOptionsFragment.class.getSimpleName();
    /**
     * Prefixing the key with TAG keeps it from clashing with other keys in the arguments bundle.
     */
    private static final String ARG_NOTIFICATION_URI = TAG + ".ARG_NOTIFICATION_URI";

    /**
     * Shown when there are no alerts; NOTIFICATION_ICON is shown once a count badge has text.
     */
    @DrawableRes
    private final int EMPTY_ICON = R.drawable.ic_notifications_none;
    @DrawableRes
    private final int NOTIFICATION_ICON = R.drawable.ic_notifications;

    private AlertIconPresenter presenter;
    private MlnUri contentUri;
    private NotificationCountDrawable badgeDrawable;

    /**
     * The URI goes in the arguments bundle so the framework restores it if it recreates the
     * fragment; onCreate reads it back.
     */
    public static AlertIconOptionsFragment newInstance(MlnUri contentUri) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_NOTIFICATION_URI, contentUri);
        AlertIconOptionsFragment alertIconOptionsFragment = new AlertIconOptionsFragment();
        alertIconOptionsFragment.setArguments(args);
        return alertIconOptionsFragment;
    }

    @Override
    @SuppressWarnings("ResourceType")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        contentUri = (MlnUri) args.getSerializable(ARG_NOTIFICATION_URI);
        // Fails fast if the fragment was built without newInstance or with a null URI.
        Preconditions.checkNotNull(contentUri, "Unable to create fragment without specifying notification uri");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        // The badge outlives view recreation because it is a field; it starts with no text and the
        // empty icon until the first count arrives.
        if (badgeDrawable == null) {
            badgeDrawable = new NotificationCountDrawable(context, Optional.<String>absent(), EMPTY_ICON, MobileLocalNews.getAppThemeTinter());
        }
        // Returns null because the fragment only contributes a menu item.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        final SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(activity);
        final ContentAlertService alertService = new ContentAlertService.Builder(MobileLocalNews.getContentRetriever())
                .addManager(MobileLocalNews.getWeatherModule().getManager()).build();
        final ContentAlertInteractor alertInteractor = new ContentAlertInteractor.Impl(alertService, sharedPreferences);
        final PushNotificationInteractor pushNotificationInteractor = new PushNotificationInteractor.Impl(MobileLocalNews.getPushModule().getNotificationObservable());
        presenter = new AlertIconPresenter(contentUri, alertInteractor, pushNotificationInteractor);
        // Without this, onCreateOptionsMenu is never called and the badge never appears.
        setHasOptionsMenu(true);

    }

    @Override
    public void onStart() {
        super.onStart();
        presenter.refreshAlerts();
        // The presenter is attached only between onStart and onStop, so setAlertCount should not
        // arrive while the activity is gone.
        presenter.attach(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.detach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getActivity() != null) {
            // The same badge drawable is passed as the icon, so later setText and setIcon calls
            // change the menu item after invalidation.
            menu.add(Menu.NONE, R.id.menu_notification_id, Menu.CATEGORY_SECONDARY, getString(R.string.notifications))
                    .setTitle(getString(R.string.notifications))
                    .setIcon(badgeDrawable)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_notification_id) {
            presenter.launchAlert();
        } else {
            // Other item IDs go to the default handling and its result.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void invalidateOptionsMenu() {
        final FragmentManager fragmentManager = getFragmentManager();
        // getFragmentManager returns null once the fragment is no longer added, and then there is
        // no menu to refresh.
        if (fragmentManager != null) {
            fragmentManager.invalidateOptionsMenu();
        }
    }

    @Override
    public void setAlertCount(int numAlerts) {
        final String alertText;
        // Caps the badge at one character plus a sign: 0 gives no text and the empty icon, 5 gives
        // "5", 12 gives "9+", each with the filled icon.
        if (numAlerts == 0) {
            alertText = null;
        } else if (numAlerts <= 9) {
            alertText = Integer.toString(numAlerts);
        } else {
            alertText = "9+";
        }
        final int icon = alertText != null ? NOTIFICATION_ICON : EMPTY_ICON;
        // Throws instead of tinting the icon with a null context if the presenter calls after
        // detaching.
        final Context context = Preconditions.checkNotNull(getActivity(), "setAlertCount shouldn't be called if we are detached from the activity");
        badgeDrawable.setText(Optional.fromNullable(alertText));
        badgeDrawable.setIcon(context, icon);
        invalidateOptionsMenu();
    }


    @Override
    public void openCategory(MlnUri uri) {
        final Context context = getActivity();
        // If the fragment is detached there is no context to start from, so the navigation is
        // dropped.
        if (context != null) {
            final Intent intent = MlnUriIntents.forCategory(context, uri);
            context.startActivity(intent);
        }
    }
}
