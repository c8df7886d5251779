/*
 * Keeps a user's ordered list of channel configs, persisted through a UserChannelStore, alongside
 * an id-keyed cache of resolved channels. createManager is the only way to build one: it restores
 * the configs, resolves each id through a ChannelIdLookup with a cap on concurrent lookups, and
 * drops configs whose lookup failed or emitted nothing, before emitting the manager. Later
 * mutations replace the config list and cache with new immutable copies, and every config change
 * is written back to the store. The config list's order is the display order used by
 * getAllChannels, moveChannel and getIndexOfChannel.
 */
package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

public class GenericChannelManager<T extends ContentChannel> implements ChannelManager<T> {
    /**
     * Upper bound on concurrent lookups passed to flatMap.
     */
    private static final int MAX_DOWNLOADS = 5;
    public static final String TAG = GenericChannelManager.class.getSimpleName();

    private final UserChannelStore userChannelStore;
    /**
     * Ordered user configs; always an immutable list, replaced wholesale on each change.
     */
    private List<UserChannel> configs;
    /**
     * Resolved channels keyed by id; empty until loadCache runs.
     */
    private Map<String, T> cache;

    public static <R extends ContentChannel> Observable<GenericChannelManager<R>> createManager(
            final ChannelIdLookup<R> lookup,
            final UserChannelStore userChannels
    ) {
        // A failing lookup turns into an empty stream, so one bad id drops only that channel
        // instead of failing the whole manager.
        final Func1<UserChannel, Observable<R>> DOWNLOADER = new Func1<UserChannel, Observable<R>>() {
            @Override
            public Observable<R> call(UserChannel config) {
                return lookup.lookupChannelById(config.getChannelId())
                        .onErrorResumeNext(Observable.<R>empty());
            }
        };

        // Deferred so the store is read and the lookups run anew on each subscription, each
        // producing a separate manager.
        return Observable.defer(new Func0<Observable<GenericChannelManager<R>>>() {
            @Override
            public Observable<GenericChannelManager<R>> call() {
                final GenericChannelManager<R> manager = new GenericChannelManager<>(userChannels);
                // toMap emits only once every lookup has completed, so the manager is emitted
                // after all channels have been resolved; when two lookups yield the same id, the
                // later one replaces the earlier.
                return Observable.from(manager.getUserChannels())
                        .flatMap(DOWNLOADER, MAX_DOWNLOADS)
                        .toMap(new Func1<R, String>() {
                            @Override
                            public String call(R channel) {
                                return channel.getChannelId();
                            }
                        })
                        .doOnNext(new Action1<Map<String, R>>() {
                            @Override
                            public void call(Map<String, R> resolvedChannels) {
                                // Prunes configs and fills the cache before the manager reaches
                                // subscribers.
                                manager.loadCache(resolvedChannels);
                            }
                        })
                        .map(new Func1<Map<String, R>, GenericChannelManager<R>>() {
                            @Override
                            public GenericChannelManager<R> call(Map<String, R> resolvedChannels) {
                                return manager;
                            }
                        });
            }
        });
    }

    private GenericChannelManager(UserChannelStore store) {
        userChannelStore = store;
        // A null or empty result from the store leaves the manager with an empty list.
        List<UserChannel> configs = store.restoreUserChannels();
        if (configs != null && !configs.isEmpty()) {
            this.configs = ImmutableList.copyOf(configs);
        } else {
            this.configs = Collections.emptyList();
        }
        this.cache = Collections.emptyMap();
    }

    /**
     * Remove any configurations that do not have an associated channel. Store them in a map
     * according to their respective channel ids.
     * @param resolvedChannels All resolved channels that should have been downloaded. Any that
     *                         exist in configs but not in resolved are unused and will be discarded
     *                         from configs.
     */
    private void loadCache(Map<String, T> resolvedChannels) {
        ImmutableMap.Builder<String, T> cacheBuilder = ImmutableMap.builder();
        ImmutableList.Builder<UserChannel> configBuilder = ImmutableList.builder();
        // Walking configs keeps their order while dropping unresolved ids; for example, configs
        // [a, b, c] with resolved {a, c} leave configs [a, c]. Two configs with the same resolved
        // id make ImmutableMap build throw IllegalArgumentException.
        for (UserChannel config : configs) {
            String channelId = config.getChannelId();
            if (resolvedChannels.containsKey(channelId)) {
                configBuilder.add(config);
                cacheBuilder.put(channelId, resolvedChannels.get(channelId));
            }
        }
        // The pruned list is held in memory only and reaches the store on the next change that
        // saves.
        cache = cacheBuilder.build();
        configs = configBuilder.build();
    }

    /**
     * The in-memory list is replaced before saving, whatever boolean the store returns.
     */
    private void updateSavedConfigs(List<UserChannel> configs) {
        this.configs = ImmutableList.copyOf(configs);
        userChannelStore.saveUserChannels(configs);
    }

    @Override
    public void setChannelConfig(T channel, UserChannelConfig config) {
        // Upsert the given channel into the cache
        Preconditions.checkState(cache != null,
                "Unable to setChannels before the cache has been loaded");

        String channelId = channel.getChannelId();
        // The cache is copied into a new immutable map, so a map obtained earlier is never
        // modified.
        HashMap<String, T> modifyCache = new HashMap<>(cache);
        modifyCache.put(channelId, channel);
        cache = ImmutableMap.copyOf(modifyCache);

        // Render the channel config
        UserChannel userChannel = new UserChannel(channelId, channel.getType().toString(), config);

        // Upsert the configs
        int configIndex = Iterables.indexOf(ImmutableList.copyOf(configs),
                getIdPredicate(channelId));
        List<UserChannel> configUpdate;
        // A new id is appended to the end of the order, while an existing one is replaced at the
        // same index so its position is kept; the stored type is the enum constant name, such as
        // "WEATHER", not the wire code.
        if (configIndex < 0) {
            configUpdate = new ImmutableList.Builder<UserChannel>().addAll(configs).add(userChannel)
                    .build();
        } else {
            ArrayList<UserChannel> modifyConfig = new ArrayList<>(configs);
            modifyConfig.remove(configIndex);
            modifyConfig.add(configIndex, userChannel);
            configUpdate = modifyConfig;
        }
        updateSavedConfigs(configUpdate);
    }

    @Override
    public void moveChannel(String channelId, int position) {
        Preconditions.checkArgument(isChannelCached(channelId),
                "Unable to move channel that hasn't been added");
        // The position is checked against the current size; with three configs, only positions
        // below 3 pass.
        Preconditions.checkArgument(position < configs.size(),
                "New location is too large for given configs");

        int index = Iterables.indexOf(ImmutableList.copyOf(configs), getIdPredicate(channelId));
        Preconditions.checkState(index > -1, "Channel found in cache but not in user channels: " + channelId);
        ArrayList<UserChannel> modifiable = new ArrayList<>(configs);
        // The element is removed first and then inserted into the shorter list, so moving index 0
        // to position 2 in [a, b, c] gives [b, c, a].
        UserChannel mobileChannel = modifiable.remove(index);
        modifiable.add(position, mobileChannel);
        updateSavedConfigs(modifiable);
    }

    @Override
    public void removeChannel(@NotNull String channelId) {
        Preconditions.checkState(cache != null,
                "Unable to remove channel before cache has been loaded");
        // An id that is not cached throws IllegalArgumentException before anything changes.
        Preconditions.checkArgument(isChannelCached(channelId));

        int index = Iterables.indexOf(ImmutableList.copyOf(configs), getIdPredicate(channelId));
        Preconditions.checkState(index > -1, "Channel found in cache but not in user channels: " + channelId);
        // The config list is updated and saved before the cache entry is removed.
        ArrayList<UserChannel> modifyConfig = new ArrayList<>(configs);
        modifyConfig.remove(index);
        updateSavedConfigs(modifyConfig);

        HashMap<String, T> modifyChannel = new HashMap<>(cache);
        modifyChannel.remove(channelId);
        cache = ImmutableMap.copyOf(modifyChannel);
    }

    @Override
    public UserChannelConfig getConfig(@NotNull String channelId) {
        Preconditions.checkArgument(isChannelCached(channelId),
                "No config is known for channel id " + channelId);
        UserChannelConfig result = null;
        // Linear scan in display order that stops at the first matching id.
        for (UserChannel search : configs) {
            if (channelId.equals(search.getChannelId())) {
                result = search.getConfig();
                break;
            }
        }

        // Also throws NullPointerException when the matching record holds a null config.
        Preconditions.checkNotNull(result,
                "Channel was cached but the UserChannel was not stored, channelId = " + channelId);

        return result;
    }

    private List<UserChannel> getUserChannels() {
        // Returns a snapshot, so createManager iterates a fixed list even though loadCache later
        // replaces configs.
        return ImmutableList.copyOf(configs);
    }

    @Override
    public boolean isChannelCached(@NotNull String channelId) {
        Preconditions.checkState(cache != null,
                "Unable to use channel cache before its been loaded");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(channelId),
                "null or empty channel ids aren't permitted in channel cache");
        // The id must be non-empty, otherwise IllegalArgumentException is thrown.
        return cache.containsKey(channelId);
    }

    @Override
    public T getChannel(@NotNull String channelId) {
        Preconditions.checkArgument(isChannelCached(channelId),
                "Unable to retrieve uncached channel");
        return cache.get(channelId);
    }

    @Override
    public List<T> getAllChannels() {
        Preconditions.checkState(cache != null,
                "Unable to use channel cache before its been loaded");
        ImmutableList.Builder<T> builder = ImmutableList.builder();
        // The order follows configs, not the map, and a config with no cached channel throws
        // NullPointerException.
        for (UserChannel config : configs) {
            String channelId = config.getChannelId();
            T channel = cache.get(channelId);
            Preconditions.checkNotNull(channel,
                    "Unable to find channel in cache, channel id = " + channelId);
            builder.add(channel);
        }
        return builder.build();
    }

    @Override
    public int getIndexOfChannel(String channelId) {
        Preconditions.checkState(isChannelCached(channelId),
                "Unable to retrieve index of unmanaged channel " + channelId);
        // Relies on UserChannel.equals comparing only ids, so a probe with null type and null
        // config finds the stored record's position.
        return configs.indexOf(new UserChannel(channelId, null, null));
    }

    /**
     * Builds a Guava predicate for Iterables.indexOf that matches a record by its id.
     */
    private Predicate<UserChannel> getIdPredicate(final String channelId) {
        return new Predicate<UserChannel>() {
            @Override
            public boolean apply(UserChannel input) {
                return input.getChannelId().equals(channelId);
            }
        };
    }

}
