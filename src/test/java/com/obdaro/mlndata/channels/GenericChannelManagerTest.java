/*
 * Tests GenericChannelManager over an in-memory UserChannelStore and a lookup that fails for one
 * id. setUp seeds four saved channels, one of them unresolvable, and builds a manager from them.
 * The tests check which channels survive, their order and push flags, that moves and removals
 * reach the store and come back in a second manager, and how setChannelConfig adds or replaces.
 */
package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.users.UserChannelConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rx.Observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GenericChannelManagerTest {

    /**
     * JUnit makes a new test object for each method, so this list starts empty before setUp fills
     * it.
     */
    private final List<UserChannel> saved = new ArrayList<>();
    private final UserChannelStore store = new UserChannelStore() {
        @Override
        public List<UserChannel> restoreUserChannels() {
            // Returns a copy, so changes the manager makes to the returned list reach saved only
            // through saveUserChannels.
            return new ArrayList<>(saved);
        }

        @Override
        public boolean saveUserChannels(final List<UserChannel> configs) {
            saved.clear();
            saved.addAll(configs);
            return true;
        }
    };
    // "gone" is stored but no longer known to the lookup
    private final ChannelIdLookup<ContentChannel> lookup = new ChannelIdLookup<ContentChannel>() {
        @Override
        public Observable<ContentChannel> lookupChannelById(final String channelId) {
            // Gives an error, not an empty result, for "gone"; any other id resolves to a channel
            // whose id and name are both that id.
            return "gone".equals(channelId) ? Observable.<ContentChannel>error(new IllegalStateException())
                    : Observable.just(channel(channelId));
        }
    };

    private GenericChannelManager<ContentChannel> manager;

    @Before
    public void setUp() {
        saved.addAll(Arrays.asList(user("a", true), user("gone", false), user("b", false), user("c", false)));
        manager = GenericChannelManager.createManager(lookup, store).toBlocking().single();
    }

    @Test
    public void dropsUnresolvedChannelsAndKeepsOrder() {
        assertFalse(manager.isChannelCached("gone"));
        assertEquals(Arrays.asList("a", "b", "c"), ids(manager.getAllChannels()));
        // c was fourth in the store but sits at index 2 once gone is dropped.
        assertEquals(2, manager.getIndexOfChannel("c"));
        assertTrue(manager.getConfig("a").isUserPush());
    }

    @Test
    public void moveAndRemovePersist() {
        // Moving c to 0 gives c, a, b, and removing b leaves c, a; the store already holds that
        // list below, with no save call from the test.
        manager.moveChannel("c", 0);
        manager.removeChannel("b");
        assertEquals(Arrays.asList("c", "a"), ids(manager.getAllChannels()));
        assertEquals(Arrays.asList("c", "a"), userIds(saved));
        GenericChannelManager<ContentChannel> relaunched = GenericChannelManager.createManager(lookup, store).toBlocking().single();
        assertEquals(Arrays.asList("c", "a"), ids(relaunched.getAllChannels()));
    }

    @Test
    public void setChannelConfigAppendsNewAndReplacesExisting() {
        // d is new, so it is appended at index 3; a already exists, so its config is replaced and
        // it stays at index 0.
        manager.setChannelConfig(channel("d"), UserChannelConfig.DEFAULT);
        manager.setChannelConfig(channel("a"), manager.getConfig("a").newBuilder().setUserPush(false).build());
        assertEquals(3, manager.getIndexOfChannel("d"));
        assertEquals(0, manager.getIndexOfChannel("a"));
        assertFalse(manager.getConfig("a").isUserPush());
    }

    /**
     * gone was dropped while the manager was built, so it counts as unmanaged and removing it
     * throws.
     */
    @Test(expected = IllegalArgumentException.class)
    public void removingUnmanagedChannelFails() {
        manager.removeChannel("gone");
    }

    private static UserChannel user(final String id, final boolean push) {
        return new UserChannel(id, "WEATHER", new UserChannelConfig.Builder().setUserPush(push).build());
    }

    private static List<String> ids(final List<ContentChannel> channels) {
        List<String> ids = new ArrayList<>();
        for (ContentChannel channel : channels) {
            ids.add(channel.getChannelId());
        }
        return ids;
    }

    private static List<String> userIds(final List<UserChannel> channels) {
        List<String> ids = new ArrayList<>();
        for (UserChannel channel : channels) {
            ids.add(channel.getChannelId());
        }
        return ids;
    }

    /**
     * The channel type is always WEATHER, push is disabled and the feed is null.
     */
    private static ContentChannel channel(final String id) {
        return new ContentChannel() {
            @Override
            public ChannelType getType() {
                return ChannelType.WEATHER;
            }

            @Override
            public String getName() {
                return id;
            }

            @Override
            public String getChannelId() {
                return id;
            }

            @Override
            public boolean isPushEnabled() {
                return false;
            }

            @Override
            public String getChannelFeed() {
                return null;
            }
        };
    }
}
