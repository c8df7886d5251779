/*
 * Robolectric tests of audio playback. Each test opens a section from home, taps a play control,
 * then builds the AudioService by hand from the intent the app started, since Robolectric runs no
 * service. The binder from onBind gives the MediaControllerCompat from which the tests read
 * playback state and allowed actions. Intents the app starts later are handed to the running
 * service in order, with increasing start ids. Some tests install SessionService, which routes
 * controller calls to the session's callback and metadata to controllers. A few tests edit the
 * audio feed or call the playlist parser directly.
 */
package com.obdaro.android.mln.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.session.ISession;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.FeedPathProviders;
import com.obdaro.android.mln.audio.data.PlayableAudioEntries;
import com.obdaro.android.mln.audio.data.PlayableAudioEntry;
import com.obdaro.android.mln.audio.views.AudioDashboardFragment;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.mlndata.ContentWarden;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.content.data.SubcategoryData;
import com.obdaro.mlndata.content.impl.BaseCategory;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

/** Audio from the start: the Listen section's live stream, an article's audio, and the service's controls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class AudioJobsTest {
    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * Set by runStartedService. tearDown destroys it only when a test got that far.
     */
    private ServiceController<AudioService> service;
    /**
     * Controller over the service's session token; every state and actions read goes through it.
     */
    private MediaControllerCompat session;
    /**
     * Passed to each onStartCommand call and increased after it, so deliveries get 1, 2, 3 and so
     * on.
     */
    private int startId = 1;
    /**
     * Connections home had already bound before the section opened. They are removed from the list
     * that receives the audio binder.
     */
    private final ArrayList<ServiceConnection> homeBindings = new ArrayList<>();

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A null name taps home's tile title instead of a headline text. Both paths settle and return
     * the top screen.
     */
    private Activity openCategory(final Path data, final String name) throws Exception {
        server = StandInServer.start(data);
        AppHost.startHome(host);
        homeBindings.addAll(shadowOf(app).getBoundServiceConnections());
        if (name == null) {
            host.running(AppHost.HOME).findViewById(R.id.tile_title).performClick();
        } else {
            AppHost.tapText(host.running(AppHost.HOME).getWindow().getDecorView(), name);
        }
        host.settle(20000);
        return host.top();
    }

    /** Taps the play/pause button of the Listen section's live stream. */
    private static void tapLivePlay(final Activity section) {
        // Only direct children of streaming_audio_view are scanned, and each FloatingActionButton
        // among them is touched.
        final ViewGroup view = (ViewGroup) section.findViewById(R.id.streaming_audio_view);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof FloatingActionButton) {
                AppHost.touch(view.getChildAt(i));
            }
        }
    }

    /** Runs the service the app started (Robolectric runs none) and connects the open section's bindings to it, as the system does. */
    private void runStartedService() throws Exception {
        // Skips started intents that have no action and takes the first one that has one. The
        // assertion fails the test if the app started none.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && started.getAction() == null) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        // Only onCreate runs here. Binding comes before onStartCommand, so the controller and the
        // section's connections exist before the first command is handled.
        service = Robolectric.buildService(AudioService.class, started).create();
        final AudioService.TokenBinder binder = (AudioService.TokenBinder) service.get().onBind(started);
        session = new MediaControllerCompat(app, binder.getMediaSessionToken());
        // Copies the current bound connections and removes home's, leaving those the section
        // opened. Each of these receives onServiceConnected with the service's component and
        // binder.
        final ArrayList<ServiceConnection> bindings = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        bindings.removeAll(homeBindings);
        for (ServiceConnection connection : bindings) {
            connection.onServiceConnected(new ComponentName(app, AudioService.class), binder);
        }
        service.get().onStartCommand(started, 0, startId++);
        host.settle(10000);
    }

    /** Hands the running service the intents the app has started since. */
    private void deliverStarted() throws Exception {
        // Drains every queued start intent, skipping those without an action as runStartedService
        // does.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            if (next.getAction() != null) {
                service.get().onStartCommand(next, 0, startId++);
            }
        }
        host.settle(5000);
    }

    private int state() {
        return session.getPlaybackState().getState();
    }

    /** The session's state once it leaves loading (the stream resolves and prepares off the main thread). */
    private int settledState() throws Exception {
        // Polls at most ten times, settling 2000 between reads, while the state is NONE or
        // BUFFERING. It returns whatever state holds after that, so a load that never finishes
        // shows up as a failed equals, not a hang.
        for (int i = 0; i < 10 && (state() == PlaybackStateCompat.STATE_NONE || state() == PlaybackStateCompat.STATE_BUFFERING); i++) {
            host.settle(2000);
        }
        return state();
    }

    /**
     * Bit mask of the transport actions the session currently offers.
     */
    private long actions() {
        return session.getPlaybackState().getActions();
    }

    @Test
    @Config(shadows = SessionService.class)
    public void liveSubcategoryPlaysFirstStreamWithNotificationAndDashboard() throws Exception {
        final Activity section = openCategory(Paths.get("stubs/data"), "Listen");
        tapLivePlay(section);
        runStartedService();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, settledState());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // the dashboard stays hidden: the station's own button pauses
        tapLivePlay(section);
        host.settle(2000);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        final Toolbar toolbar = (Toolbar) section.findViewById(R.id.toolbar);
        // The dashboard entry is the last item in the toolbar menu, and its title is checked
        // before it is selected.
        final MenuItem item = toolbar.getMenu().getItem(toolbar.getMenu().size() - 1);
        assertEquals(section.getString(R.string.audio_dashboard), String.valueOf(item.getTitle()));
        section.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        host.settle(3000);
        final AudioDashboardFragment dash = (AudioDashboardFragment) ((FragmentActivity) section)
                .getSupportFragmentManager().findFragmentById(R.id.audio_dash_frame);
        assertTrue(dash.isDashVisible());
    }

    @Test
    public void noisyEventPauses() throws Exception {
        tapLivePlay(openCategory(Paths.get("stubs/data"), "Listen"));
        runStartedService();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, settledState());
        // Whatever the broadcast makes the app start is handed to the service by deliverStarted
        // before the state is read.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.settle(1000);
        deliverStarted();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    @Test
    public void articleAudioPlaysItsEntriesInOrderAndSkipMovesOn() throws Exception {
        final ViewCategoryActivity news = (ViewCategoryActivity) openCategory(Paths.get("stubs/data"), null);
        ((ViewPager) news.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        host.settle(5000);
        final View cell = news.getVisibleFragment().get().getView().findViewById(R.id.audio_play_frame);
        AppHost.touch(cell);
        runStartedService();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, settledState());
        AppHost.touch(cell); // the cell stays tappable under the hidden dashboard
        // The second touch queues a start intent that has not yet been delivered.
        assertNotNull(shadowOf(app).peekNextStartedService());
        // Playing from the cell offers no skip to next.
        assertEquals(0, actions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT);

        // the article's own list of audio entries, as the app builds it from its media
        Subcategory local = null;
        // Keeps the last subcategory found for 10/102.
        for (Subcategory found : MlnUris.getSubcategory(MobileLocalNews.getContentRetriever(), new MlnNavUri("10", "102"))) {
            local = found;
        }
        // Reads that subcategory's feed cache-first and blocks for the first emitted list. For
        // article l3, it starts a playlist of the article's audio entries at index 0.
        for (Article article : MobileLocalNews.getContentRetriever().getContent(FeedPathProviders.augment(local),
                ContentWarden.CachePolicy.CACHE_FIRST).toList().toBlocking().first()) {
            if ("l3".equals(article.getGuid())) {
                app.startService(AudioService.newPlaylistIntent(app, PlayableAudioEntries.parseFromMediaItems(local,
                        article.getGuid(), article.getTitle(), article.getAuthor(), article.getMedia()), 0));
            }
        }
        deliverStarted();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, settledState());
        // With both skip bits masked, the first entry of the playlist offers only next, so the
        // result equals ACTION_SKIP_TO_NEXT.
        assertEquals(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, actions() & (PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        AudioService.skipToNext(app);
        deliverStarted();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, settledState());
        // After one skip, only previous is offered, so the second entry is the last one in this
        // playlist.
        assertEquals(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, actions() & (PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
    }

    @Test
    public void liveTabWithoutAudioShowsTheEmptyState() throws Exception {
        final Path data = AppHost.copyOfData();
        // Relabels the feed's audio entries as images so Listen has no audio. The section must
        // then show the content error and no stream view.
        AppHost.edit(data.resolve("apps/2924/feeds/audio.json"), "\"type\": \"audio\"", "\"type\": \"image\"");
        final Activity section = openCategory(data, "Listen");
        assertTrue(AppHost.visibleTexts(section).contains(section.getString(R.string.error_content_text)));
        assertNull(section.findViewById(R.id.streaming_audio_view));
    }

    /** What the system's session service does: a controller's commands reach the session's callback and the session's metadata its controllers (Robolectric's go nowhere). */
    @Implements(MediaSessionManager.class)
    public static class SessionService extends ShadowMediaSessionManager {
        /**
         * Returns a proxy session whose getController yields a hand-built controller. Both share
         * the listener list and a one-slot metadata array. Metadata set on the session is stored
         * for getMetadata and pushed to every registered controller callback.
         */
        @Implementation
        protected ISession createSession(final MediaSession.CallbackStub callback, final String tag, final Bundle info) {
            // Deep proxies give default answers for every call the handlers below do not take
            // over.
            final ISession session = ReflectionHelpers.createDeepProxy(ISession.class);
            final ISessionController none = ReflectionHelpers.createDeepProxy(ISessionController.class);
            final List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
            // A one-element array so both lambdas can share and replace the latest metadata.
            final MediaMetadata[] metadata = new MediaMetadata[1];
            final Object controller = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ISessionController.class}, (proxy, method, args) -> {
                if (method.getName().equals("registerCallback")) {
                    // The callback arrives as the second argument and is kept so that setMetadata
                    // can notify it.
                    listeners.add((ISessionControllerCallback) args[1]);
                    return null;
                }
                if (method.getName().equals("getMetadata")) {
                    return metadata[0];
                }
                if (method.getName().equals("sendMediaButton")) {
                    // A controller's media button becomes an ACTION_MEDIA_BUTTON intent carrying
                    // the key event. It is delivered to the session callback with this process's
                    // pid and uid.
                    callback.onMediaButtonFromController((String) args[0], Process.myPid(), Process.myUid(),
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                    return true;
                }
                // Any other call with arguments is matched, ignoring case, to a callback method
                // named "on" plus its name that takes two more parameters. The first argument
                // stays first, pid and uid are inserted, and the rest shift up by two. For
                // example, a call with one argument p maps to a three-parameter on-method called
                // with p, pid and uid.
                for (Method on : MediaSession.CallbackStub.class.getMethods()) {
                    if (args != null && on.getName().equalsIgnoreCase("on" + method.getName()) && on.getParameterCount() == args.length + 2) {
                        final Object[] forwarded = new Object[args.length + 2];
                        forwarded[0] = args[0];
                        forwarded[1] = Process.myPid();
                        forwarded[2] = Process.myUid();
                        System.arraycopy(args, 1, forwarded, 3, args.length - 1);
                        return on.invoke(callback, forwarded);
                    }
                }
                // Calls with no match, or with no arguments, go to the deep proxy for a default
                // answer.
                return method.invoke(none, args);
            });
            return (ISession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ISession.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("setMetadata")) {
                            metadata[0] = (MediaMetadata) args[0];
                            for (ISessionControllerCallback listener : listeners) {
                                listener.onMetadataChanged(metadata[0]);
                            }
                        }
                        // Every call except getController is forwarded to the deep proxy session,
                        // setMetadata included, after its listeners are told.
                        return method.getName().equals("getController") ? controller : method.invoke(session, args);
                    });
        }
    }

    @Test
    @Config(shadows = SessionService.class)
    public void notificationShowsTheTitleAndItsPauseAndTheMediaButtonPause() throws Exception {
        final Activity listen = openCategory(Paths.get("stubs/data"), "Listen");
        tapLivePlay(listen);
        runStartedService();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, settledState());
        // The foreground notification must carry the live stream's name as its title.
        assertEquals("KSTN Radio Live", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The content intent reopens the Listen section. The original is finished afterwards so
        // that host.running finds the section the notification opened.
        shadowOf(service.get()).getLastForegroundNotification().contentIntent.send();
        host.settle(10000);
        listen.finish();
        assertEquals("Listen", ((ViewCategoryActivity) host.running(ViewCategoryActivity.class.getName())).getCategoryName());
        // Sends each action titled PAUSE. contentEquals compares the title whatever its
        // CharSequence type.
        for (Notification.Action action : shadowOf(service.get()).getLastForegroundNotification().actions) {
            if ("PAUSE".contentEquals(action.title)) {
                action.actionIntent.send();
            }
        }
        host.settle(2000);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        // Resumes playback through AudioService.play, then delivers whatever the app started.
        AudioService.play(app);
        deliverStarted();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, settledState());
        // setPackage limits the media-button broadcast to this app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        host.settle(1000);
        deliverStarted();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    @Test
    @Config(shadows = SessionService.class)
    public void pauseFromAControllerWhileStoppedLeavesTheSessionStopped() throws Exception {
        tapLivePlay(openCategory(Paths.get("stubs/data"), "Listen"));
        runStartedService();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, settledState());
        // Stops through the controller and records that state. The stopped session must no longer
        // offer ACTION_STOP.
        session.getTransportControls().stop();
        host.settle(2000);
        final int stopped = state();
        assertEquals(0, actions() & PlaybackStateCompat.ACTION_STOP);
        // A pause while stopped must leave the state unchanged and still offer play.
        session.getTransportControls().pause();
        host.settle(2000);
        assertEquals(stopped, state());
        assertTrue((actions() & PlaybackStateCompat.ACTION_PLAY) != 0);
    }

    @Test
    public void audioBeforeALastItemWithoutEntryIsKept() {
        // Builds subcategory 102 under category 10 from JSON, with no server, so the parser can be
        // called directly.
        final Gson gson = new Gson();
        final Subcategory local = new BaseCategory(gson.fromJson("{\"id\": \"10\", \"name\": \"News\"}", CategoryData.class),
                Collections.singletonList(gson.fromJson("{\"id\": \"102\", \"name\": \"Local\"}", SubcategoryData.class)))
                .getSubcategories().get(0);
        final MediaEntry audio = gson.fromJson("{\"type\": \"audio\", \"url\": \"http://example.test/a.mp3\"}", MediaEntry.class);
        // An audio item followed by an image item with no entries. The audio's single entry must
        // survive, giving one entry with its URL.
        final List<PlayableAudioEntry> entries = PlayableAudioEntries.parseFromMediaItems(local, "g1", "Title", null, Arrays.asList(
                new MediaItem(MediaItem.MediaType.AUDIO, Collections.singletonList(audio)),
                new MediaItem(MediaItem.MediaType.IMAGE, Collections.<MediaEntry>emptyList())));
        assertEquals(1, entries.size());
        assertEquals("http://example.test/a.mp3", entries.get(0).audioUrl);
    }

    @Test
    public void playlistWithNoEntriesReportsError() throws Exception {
        final Path data = AppHost.copyOfData();
        // A PLS playlist declaring zero entries replaces the live m3u in the audio feed, so
        // playing must end in STATE_ERROR.
        Files.write(data.resolve("media/empty.pls"), "[playlist]\nNumberOfEntries=0\nVersion=2\n".getBytes(StandardCharsets.UTF_8));
        AppHost.edit(data.resolve("apps/2924/feeds/audio.json"), "media/live.m3u", "media/empty.pls");
        tapLivePlay(openCategory(data, "Listen"));
        runStartedService();
        assertEquals(PlaybackStateCompat.STATE_ERROR, settledState());
    }
}
