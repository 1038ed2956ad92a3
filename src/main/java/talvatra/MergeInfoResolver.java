/*
 * Builds combined merge info for the entries handed to setRevisions, drawing on the local and
 * remote caches of the provider. Results live in an in-memory MergeInfoCache. setRevisions and
 * invalidate drop it, and the next getCachedMergeInfo or findMergedRevisions rebuilds it from the
 * pending entries. The static helpers do the combining. resolveMergeInfo adds the info cached for
 * the most recently merged source path. collectRevisionKeys turns each range end into a path
 * revision. mergeAllSources folds in the cached info for those keys.
 */
package talvatra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MergeInfoResolver {
    private final MergeInfoProviders mergeInfoProvider;
    private final List pendingEntries;
    private MergeInfoCache cache;

    @Nullable
    public static MergeInfo resolveMergeInfo(MergeInfoSource cache, MergeInfo localInfo, MergeInfo remoteInfo) {
        // Null or empty local info returns remoteInfo unchanged; otherwise the path with the
        // highest to-revision is looked up at that revision.
        if (localInfo != null && localInfo.pathCount() > 0) {
            String path = (String)Collections.max(localInfo.getPaths(), new MergeInfoPathComparator(localInfo));
            long revision = MergeInfoPathComparator.maxToRevision(localInfo.getRanges(path));
            PathRevision sourcePath = new PathRevision(RepositoryPath.fromString(path), revision);
            MergeInfo source = cache.getMergeInfo(sourcePath);

            // A cache miss also returns remoteInfo alone.
            return source == null ? remoteInfo : MergeInfo.merge(source, remoteInfo);
        }
        else {
            return remoteInfo;
        }
    }

    public static Set collectRevisionKeys(MergeInfo mergeInfo) {
        if (mergeInfo == null) {
            // Null input gives an empty, immutable set.
            return Collections.emptySet();
        }
        else {
            Set keys = new HashSet();

            for(Iterator paths = mergeInfo.getPaths().iterator(); paths.hasNext(); ) {
                String path = (String)paths.next();
                List ranges = mergeInfo.getRanges(path);

                if (ranges == null) {
                    continue;
                }

                RepositoryPath entity = RepositoryPath.fromString(path);

                for(Iterator r = ranges.iterator(); r.hasNext(); ) {
                    RevisionRange range = (RevisionRange)r.next();

                    // Only the to-revision of each range becomes a key, and the set drops
                    // duplicates, so two ranges of one path ending at the same revision yield one
                    // key.
                    keys.add(new PathRevision(entity, ((Revision.Number)range.getToRevision()).getNumber()));
                }
            }

            return keys;
        }
    }

    @Nullable
    public static MergeInfo mergeAllSources(MergeInfoSource cache, MergeInfo mergeInfo, Set referencedPaths) {
        for (Iterator i = referencedPaths.iterator(); i.hasNext();) {
            PathRevision ref = (PathRevision)i.next();
            MergeInfo source = cache.getMergeInfo(ref);

            if (source != null) {
                // Keys with no cached info are skipped; each hit is merged in with the source as
                // first argument, in the set's iteration order.
                mergeInfo = MergeInfo.merge(source, mergeInfo);
            }
        }

        return mergeInfo;
    }

    public MergeInfoResolver(MergeInfoProviders mergeInfoProvider) {
        this.mergeInfoProvider = mergeInfoProvider;
        this.pendingEntries = new ArrayList();
        this.cache = new MergeInfoCache(null);
    }

    public synchronized void setRevisions(List entries) {
        this.pendingEntries.clear();
        this.pendingEntries.addAll(entries);
        // Dropping the cache makes the next query rebuild it from the new entries.
        this.cache = null;
    }

    public synchronized void invalidate() {
        this.cache = null;
    }

    @Nullable
    public synchronized MergeInfo getCachedMergeInfo(PathRevision entry) {
        if (this.cache == null) {
            // Lazy rebuild; both query methods need a cache before reading it.
            this.rebuildCache();
        }

        return this.cache.getMergeInfo(entry);
    }

    @NotNull
    public synchronized List findMergedRevisions(MergeableEntry entry) {
        if (this.cache == null) {
            this.rebuildCache();
        }

        Set revisions = new HashSet();
        Iterator keys = this.cache.getMergeInfoKeys().iterator();

        while (keys.hasNext()) {
            PathRevision revision = (PathRevision)keys.next();
            MergeInfo mergeInfo = this.cache.getMergeInfo(revision);
            // A key is kept when the ranges it records for the entry's target path include the
            // target revision; the kept keys are returned sorted by PathRevisionComparator.
            List ranges = mergeInfo.getRanges(entry.getTarget().getPath().getPath());

            if (ranges != null && MergeInfo.containsRevision(entry.getTarget().getRevision(), ranges)) {
                revisions.add(revision);
            }
        }

        return CollectionUtils.sorted(revisions, PathRevisionComparator.INSTANCE);
    }

    @Nullable
    public synchronized MergeInfo getCurrentMergeInfo(PathRevision path) {
        return this.mergeInfoProvider.getLocal().getMergeInfo(path);
    }

    @Nullable
    public synchronized MergeInfo getAlternativeMergeInfo(PathRevision path) {
        return this.mergeInfoProvider.getRemote().getMergeInfo(path);
    }

    private void rebuildCache() {
        // A fresh cache, so no result of an earlier rebuild remains.
        this.cache = new MergeInfoCache(null);
        final MergeInfoCache local = this.mergeInfoProvider.getLocal();
        final MergeInfoCache remote = this.mergeInfoProvider.getRemote();
        Iterator entries = this.pendingEntries.iterator();
        while(entries.hasNext()) {
            final MergeableEntry entry = (MergeableEntry)entries.next();
            final PathRevision path = entry.getTarget();
            MergeInfo localMergeInfo = local.getMergeInfo(path);
            // Entries without local info at their target are skipped and get no key. For the
            // others, the source's local info is merged with the target's. That result is resolved
            // against the remote target info merged with it. Then the local info of every range
            // end it references is folded in.
            if (localMergeInfo != null) {
                MergeInfo localSourceMergeInfo = local.getMergeInfo(entry.getSource());
                MergeInfo merged = MergeInfo.merge(localSourceMergeInfo, localMergeInfo);
                MergeInfo resolved = resolveMergeInfo(local, merged, MergeInfo.merge(remote.getMergeInfo(path), merged));
                MergeInfo allMergeInfo = mergeAllSources(local, resolved, collectRevisionKeys(resolved));

                this.cache.putMergeInfo(path, allMergeInfo);
            }
        }

    }
}
