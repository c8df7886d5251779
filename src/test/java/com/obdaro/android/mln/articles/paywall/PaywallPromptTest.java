/*
 * Robolectric tests of the metered paywall over the Top Stories article pager. A fresh
 * StandInServer on the stub data runs for each test, and the app is launched from the launcher
 * intent. The featured story is tapped, and the pager is moved to later positions to use up the
 * meter. Position 1 is an interstitial, so the second and third stories sit at 2 and 3. One test
 * restarts the server on a copy with a lower limit. Another follows the login flow: it fetches the
 * login page over HTTP and hands its code back to the WebView client. It then writes a subscriber
 * user file so the prompt lifts.
 */
package com.obdaro.android.mln.articles.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.paywall.logins.TokenAuthLoginFragment;
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.network.HostRedirectInterceptor;
import com.obdaro.mlndata.uri.MlnNavUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.test.platform.app.InstrumentationRegistry;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.StandInServer;

/** The metered paywall over Top Stories (limit 2 in the stand-in's settings) and the subscriber login. */
@RunWith(RobolectricTestRunner.class)
public class PaywallPromptTest {
    private static final String PROMPT = "You have reached your free article limit";
    private final AppHost host = new AppHost();
    private StandInServer server;

    @Before
    public void setUp() {
        // Every test starts on the shipped stub data. A test that needs other settings stops this
        // server and starts another before opening the app.
        server = StandInServer.start(Paths.get("stubs/data"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** From the start: the featured story of Top Stories, with no prompt over it. */
    private Activity openFeaturedStory() throws Exception {
        // Launches through the launcher intent and taps the featured headline on home, settling
        // after each step.
        host.launch(AppHost.launcherIntent());
        host.settle(20000);
        AppHost.tapText(host.running(AppHost.HOME).getWindow().getDecorView(), "City council approves new park");
        host.settle(20000);
        final Activity set = host.running(ViewArticleStreamSetActivity.class.getName());
        // The first story must be free, so the prompt is absent before any swiping.
        assertFalse(AppHost.visibleTexts(set).contains(PROMPT));
        return set;
    }

    /**
     * Jumps the pager straight to position and settles, so the page there has finished loading
     * before any check.
     */
    private void swipeTo(final Activity set, final int position) throws Exception {
        ((ViewPager) set.findViewById(R.id.articlePager)).setCurrentItem(position);
        host.settle(5000);
    }

    /** The featured story, then swipes past the interstitial to the second and third stories, the third past the meter. */
    private Activity readTopStoriesPastTheMeter() throws Exception {
        final Activity set = openFeaturedStory();
        // Position 1 is skipped because it holds the interstitial.
        swipeTo(set, 2);
        swipeTo(set, 3);
        return set;
    }

    @Test
    public void atLimitOneThePromptFirstCoversTheSecondStory() throws Exception {
        final Path data = AppHost.copyOfData();
        // Lowers the limit from 2 to 1 in a copy of the settings. The server is restarted on that
        // copy before the app opens, so the app's first settings load already has the new limit.
        AppHost.edit(data.resolve("apps/2924/settings.json"), "\"policy\": {\"limit\": 2}", "\"policy\": {\"limit\": 1}");
        server.stop();
        server = StandInServer.start(data);
        final Activity set = openFeaturedStory();
        swipeTo(set, 2);
        // With a limit of 1, the second story at position 2 is already past the meter.
        assertTrue(AppHost.visibleTexts(set).contains(PROMPT));
    }

    @Test
    public void pastTheLimitThePromptCoversTheArticleAndUnmeteredNeverPrompts() throws Exception {
        final Activity set = readTopStoriesPastTheMeter();
        assertTrue(AppHost.visibleTexts(set).toString(), AppHost.visibleTexts(set).contains(PROMPT));
        assertTrue(AppHost.visibleTexts(set).contains("Subscribe to keep reading."));

        // Article l1 of subcategory 102 is outside Top Stories. It must open as a new set without
        // any prompt.
        host.launch(MlnUriIntents.forArticle(set, new MlnNavUri("10", "102", "l1")));
        host.settle(10000);
        final Activity local = host.top();
        assertTrue(local instanceof ViewArticleStreamSetActivity && local != set);
        assertFalse(AppHost.visibleTexts(local).contains(PROMPT));
    }

    @Test
    public void loginWithoutSubscriptionKeepsThePromptAndGrantedAccessLiftsIt() throws Exception {
        final Activity set = readTopStoriesPastTheMeter();
        set.findViewById(R.id.actionButton).performClick();
        // Paused by hand, so the set goes through a real pause and resume cycle when it is resumed
        // later.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(set);
        host.settle(5000);
        final FragmentActivity login = (FragmentActivity) host.top();
        assertTrue(login instanceof PaywallLoginActivity);
        // The login screen holds a TokenAuthLoginFragment in paywall_root_view. Its WebView must
        // have last loaded the provider's login page.
        final TokenAuthLoginFragment fragment =
                (TokenAuthLoginFragment) login.getSupportFragmentManager().findFragmentById(R.id.paywall_root_view);
        final WebView webView = (WebView) fragment.getView().findViewById(R.id.paywall_login_webview);
        final String loginUrl = shadowOf(webView).getLastLoadedUrl();
        assertTrue(loginUrl, loginUrl.startsWith("https://piano.provider.example/checkout/user/loginShow?"));

        // The reader submits the stand-in's login form: the page sends the WebView to the redirect host with a code.
        final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HostRedirectInterceptor()).build();
        // Fetches the same login URL through HostRedirectInterceptor to read the code the page's
        // form would submit.
        final String page = client.newCall(new Request.Builder().url(loginUrl).build()).execute().body().string();
        // Captures the value of the form field named code. If it is missing, the assertion prints
        // the whole page.
        final Matcher code = Pattern.compile("name=\"code\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, code.find());
        // Hands the WebView client the redirect URL the form would produce, carrying the code.
        // These credentials hold no subscription, so a Login failed dialog must follow.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://www.redirect.example/?email=reader%40example.com&password=secret&code=" + code.group(1));
        host.settle(10000);
        final AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login failed", shadowOf(error).getTitle().toString());
        // Dismissing the dialog must finish the login screen, and resuming the set must leave the
        // prompt in place.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(2000);
        assertTrue(login.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(set);
        host.settle(3000);
        assertTrue(AppHost.visibleTexts(set).contains(PROMPT));

        // Access granted by the test alone: a signed-in subscriber where the paywall keeps its user.
        final File user = new File(set.getFilesDir(), "paywall/user.json");
        user.getParentFile().mkdirs();
        // authorizedAt is stamped with the current time in milliseconds.
        Files.write(user.toPath(), ("{\"authToken\":\"granted-by-test\",\"authData\":{\"authorizedAt\":"
                + System.currentTimeMillis() + "}}").getBytes(StandardCharsets.UTF_8));
        // A pause and resume makes the set check access again, and with the user file present the
        // prompt must be gone.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(set);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(set);
        host.settle(3000);
        assertFalse(AppHost.visibleTexts(set).contains(PROMPT));
    }
}
