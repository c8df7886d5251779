/*
 * Persists the ordered user channel records; restore may return null, which the manager treats as
 * empty.
 */
package com.obdaro.mlndata.channels;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface UserChannelStore {
    @Nullable List<UserChannel> restoreUserChannels();
    boolean saveUserChannels(List<UserChannel> configs);
}
