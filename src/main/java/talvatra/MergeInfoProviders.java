/*
 * Pairs the local and the remote MergeInfoCache so both travel as one argument; neither may be
 * null.
 */
package talvatra;

import org.jetbrains.annotations.NotNull;

/**
 * The two merge info caches a resolver reads: the local one and the remote one.
 */
public final class MergeInfoProviders {
    private final MergeInfoCache local;
    private final MergeInfoCache remote;

    public MergeInfoProviders(@NotNull MergeInfoCache local, @NotNull MergeInfoCache remote) {
        this.local = local;
        this.remote = remote;
    }

    @NotNull
    public MergeInfoCache getLocal() {
        return local;
    }

    @NotNull
    public MergeInfoCache getRemote() {
        return remote;
    }
}
