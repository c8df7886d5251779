/*
 * Runs only in test builds and lets a tester log in, pick an app from the returned list, and start
 * the app under that app id. A presenter handles the requests, and this activity implements its
 * View callbacks to show or hide loading text, the login prompt and an app selection fragment.
 * onCreate requests apps at once with any credentials cached in shared preferences. The presenter
 * is attached in onStart and detached in onStop. As the fragment's host, the activity answers
 * getLoginInteractor with the list kept from showAppSelection and passes the chosen id to the
 * presenter in onAppSelected.
 */
package com.obdaro.android.mln.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.AppSelectionFragment;
import com.obdaro.android.mln.app.interactor.AppListLoginInteractor;
import com.obdaro.android.mln.app.presenter.AppLoginPresenter;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TesterLoginActivity extends AppCompatActivity implements AppLoginPresenter.View, AppSelectionFragment.Host {

    public static final String TAG = TesterLoginActivity.class.getSimpleName();
    /**
     * These keys hold the credentials cached on submit. The static getters read them back and
     * return absent when nothing was saved.
     */
    private static final String PREFS_KEY_USERNAME = TAG + ".PREFS_KEY_USERNAME";
    private static final String PREFS_KEY_PASSWORD = TAG + ".PREFS_KEY_PASSWORD";
    private View loginRoot;
    private Subscription statusSub;
    private TextView statusTextView;
    private TextInputLayout usernameLayout;
    private TextInputEditText usernameEditText;
    private TextInputLayout passwordLayout;
    private TextInputEditText passwordEditText;
    private Button submitButton;
    private AppLoginPresenter presenter;
    /**
     * Starts empty so the host interactor has a list to return before any selection has been
     * shown. showAppSelection replaces it with an immutable copy.
     */
    private List<AppDescription> infoList = Collections.emptyList();

    public static Intent newIntent(Context context) {
        return new Intent(context, TesterLoginActivity.class);
    }

    public static Optional<String> getCachedUser(SharedPreferences preferences) {
        return Optional.fromNullable(preferences.getString(PREFS_KEY_USERNAME, null));
    }

    public static Optional<String> getCachedPassword(SharedPreferences preferences) {
        return Optional.fromNullable(preferences.getString(PREFS_KEY_PASSWORD, null));
    }

    private void saveUsernamePassword(String username, String password) {
        MobileLocalNews.getSharedPreferences(this) //
                .edit() //
                .putString(PREFS_KEY_USERNAME, username) //
                .putString(PREFS_KEY_PASSWORD, password) //
                .apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails fast with IllegalStateException outside test mode, before any view is inflated.
        Preconditions.checkState(BuildConfig.TEST_MODE, "Unable to run login activity if not in test mode");
        setContentView(R.layout.activity_tester_login);
        loginRoot = findViewById(R.id.login_root);
        statusTextView = findViewById(R.id.loading_title);
        usernameLayout = findViewById(R.id.enter_username_layout);
        usernameEditText = findViewById(R.id.enter_username);
        passwordLayout = findViewById(R.id.enter_password_layout);
        passwordEditText = findViewById(R.id.enter_password);
        submitButton = findViewById(R.id.submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRequest();
            }
        });

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on the keyboard's done action, or on a hardware Enter, which arrives as
                // IME_NULL. Only key-down counts, so one press is not submitted twice.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == EditorInfo.IME_NULL)) {
                    submitRequest();
                    return true;
                }
                return false;
            }
        });

        MobileLocalNews mln = MobileLocalNews.getInstance(this);
        SharedPreferences preferences = MobileLocalNews.getSharedPreferences(this);
        AppListLoginInteractor loginInteractor = new AppListLoginInteractor.Impl(MobileLocalNews.getNetworkService());
        // The saved app id, or null, is handed to the presenter along with the interactor that
        // performs the network request.
        presenter = new AppLoginPresenter(loginInteractor, mln.getSavedAppId().orNull());
        String user = getCachedUser(preferences).orNull();
        String password = getCachedPassword(preferences).orNull();
        // Both credentials may be null on first run, and the request is still made straight away
        // with whatever was cached.
        presenter.requestApps(user, password);
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.attachView(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaching and cancelling the status ticker stop view updates while the activity is
        // stopped. The ticker restarts only on the next showLoading.
        presenter.detachView();
        if (null != statusSub) {
            statusSub.unsubscribe();
        }

    }

    @Override
    public void showLoading() {
        statusTextView.setVisibility(View.VISIBLE);
        startStatusText();
    }

    @Override
    public void hideLoading() {
        stopStatusText();
        statusTextView.setVisibility(View.GONE);
    }

    @Override
    public void showAppSelection(List<AppDescription> appInfoList) {
        // The list is copied so the host interactor keeps it unchanged. The fragment goes into
        // activity_root, the same container hideAppSelection looks in.
        infoList = ImmutableList.copyOf(appInfoList);
        getSupportFragmentManager().beginTransaction() //
                .add(R.id.activity_root, AppSelectionFragment.newFragment(false, null, null)) //
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN) //
                .commit();
    }

    @Override
    public void hideAppSelection() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.activity_root);
        if (null != fragment) {
            fragmentManager.beginTransaction() //
                    .remove(fragment) //
                    .commit();
        }
    }

    @Override
    public void showLoginPrompt(String username, String password, boolean lastAttemptFailed) {
        // A failed attempt shows the no-results string as the username field's error; otherwise
        // any earlier error is cleared.
        if (lastAttemptFailed) {
            usernameLayout.setError(getString(R.string.no_results_status));
        } else {
            usernameLayout.setError(null);
        }
        usernameEditText.setText(username);
        passwordEditText.setText(password);
        loginRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoginPrompt() {
        // The keyboard is hidden before the prompt, since it is dismissed using the prompt root's
        // window token.
        hideInputMethod(this);
        loginRoot.setVisibility(View.GONE);
    }

    @Override
    public void startApp(String appId) {
        // Stores the chosen id on the app instance and opens the root screen. Finishing means Back
        // does not return to this login screen.
        MobileLocalNews market = MobileLocalNews.getInstance(this);
        market.setAppId(appId);

        Intent intent = MlnUriIntents.forRoot(this);
        startActivity(intent);
        finish();
    }

    @Override
    public AppListLoginInteractor getLoginInteractor() {
        // A local interactor that reports success at once with the list from showAppSelection,
        // without a network call. It is never busy and has nothing to cancel.
        return new AppListLoginInteractor() {
            @Override
            public void requestApps(String username, String password, final Receiver receiver) {
                receiver.onLoginSuccess(infoList);
            }

            @Override
            public boolean isRequesting() {
                return false;
            }

            @Override
            public void cancelRequest() {
                // ignore
            }
        };
    }

    @Override
    public void removeSearch() {
        // ignored
    }

    @Override
    public void onAppSelected(String appId) {
        presenter.setApp(appId);
    }

    private void submitRequest() {
        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        // The typed credentials are saved before requesting, so the next launch's onCreate retries
        // with them.
        saveUsernamePassword(username, password);
        presenter.requestApps(usernameEditText.getText().toString(),
                passwordEditText.getText().toString());
    }

    private void startStatusText() {
        // Cancels any running ticker so that only one ticker updates the text.
        if (null != statusSub) {
            statusSub.unsubscribe();
        }

        final String[] stringArray = getResources().getStringArray(R.array.login_progress);
        // The string array must be non-empty, or nextInt throws. Example: with 4 messages and
        // start 2, ticks 0, 1, 2 and 3 show entries 2, 3, 0 and 1. The text stays blank for the
        // first 3 seconds, because interval emits its first tick only after one period.
        final int start = new Random().nextInt(stringArray.length);

        statusTextView.setText(null);
        statusSub = Observable //
                .interval(3, TimeUnit.SECONDS) //
                .observeOn(AndroidSchedulers.mainThread()) //
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        int entry = (int) ((tick + start) % stringArray.length);
                        String status = stringArray[entry];
                        statusTextView.setText(status);
                    }
                });
    }

    private void stopStatusText() {
        // Leaves the last status text in place; hideLoading hides the view right after this.
        if (null != statusSub) {
            statusSub.unsubscribe();
        }
    }

    private void hideInputMethod(Context context) {
        // The service may be null, in which case the keyboard is simply left as is.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(loginRoot.getWindowToken(), 0);
        }
    }
}
