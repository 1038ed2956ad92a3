/*
 * Keeps merge info per path revision in a synchronized map that may be backed by a file. The
 * constructor loads the file when it is a regular file. Each putMergeInfo rewrites the whole file
 * when its parent directory exists, so the file matches the map after every put. A key may map to
 * null; that null is stored, saved with a -1 marker and reported by hasNullMergeInfo, while
 * getMergeInfo returns null for such keys and for absent ones alike. I/O failures are logged and
 * not thrown.
 */
package talvatra;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.subversion.javahl.types.Mergeinfo;
import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MergeInfoCache implements MergeInfoSource {
    private static final Logger LOG = LoggerFactory.getInstance("talvatra.revisiongraph.mergeinfo.map");

    /**
     * Keys are PathRevision and values are MergeInfo or null; every public method holds the
     * instance lock while it touches the map.
     */
    private final Map mergeInfos;
    /**
     * Null for a purely in-memory cache, in which case nothing is read or written.
     */
    private final Path file;

    public MergeInfoCache(@Nullable Path file) {
        this.file = file;
        this.mergeInfos = new HashMap();

        // Entries read before a failed read stay in the map, so a truncated file yields a partial
        // cache rather than an empty one.
        readMergeInfo(file, mergeInfos);
    }

    @Override
    public synchronized MergeInfo getMergeInfo(PathRevision path) {
        return (MergeInfo)mergeInfos.get(path);
    }

    public synchronized boolean hasNullMergeInfo(@NotNull PathRevision path) {
        // Both checks are needed because get alone cannot tell a stored null from a missing key.
        return mergeInfos.containsKey(path) && mergeInfos.get(path) == null;
    }

    public synchronized void putMergeInfo(@NotNull final PathRevision path, @Nullable MergeInfo mergeInfo) {
        LOG.debug(() -> "Add merge info for " + path + ": " + mergeInfo);
        
        mergeInfos.put(path, mergeInfo);

        if (file != null && Files.isDirectory(file.getParent())) { // Save to disk only if the target directory exists
            writeMergeInfo(file, mergeInfos);
        }
    }

    public synchronized void clear() {
        // Clear map only if it is not backed by an existing file
        LOG.debug(() -> "Clear");

        if (file == null || !Files.isRegularFile(file)) {
            this.mergeInfos.clear();
        }
    }

    public synchronized boolean hasMergeInfo() {
        return this.mergeInfos.size() > 0;
    }

    public synchronized Set getMergeInfoKeys() {
        // A read-only view of the live key set, so later puts and clears show through it.
        return Collections.unmodifiableSet(this.mergeInfos.keySet());
    }

    private void writeMergeInfo(Path file, Map mergeInfos) {
        // Opening the stream truncates the file, so each save replaces the earlier contents.
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            // Keys here and merge paths below are written in sorted order, so the same map
            // produces the same bytes.
            List paths = CollectionUtils.sorted(mergeInfos.keySet(), PathRevisionComparator.INSTANCE);

            // Layout: the entry count, then per key its path as UTF, its revision as a long and a
            // merge-path count; per merge path its name as UTF and a range count; per range the
            // from and to revisions as longs and the inheritable flag.
            out.writeInt(paths.size());

            Iterator keys = paths.iterator();

            while (keys.hasNext()) {
                PathRevision path = (PathRevision)keys.next();

                out.writeUTF(path.getPath().getPath());
                out.writeLong(path.getRevision());

                MergeInfo mergeInfo = (MergeInfo)mergeInfos.get(path);

                if (mergeInfo == null) { // Write out special marker
                    out.writeInt(-1);
                }
                else {
                    List<String> mergePaths = new ArrayList(mergeInfo.getPaths());

                    Collections.sort(mergePaths);

                    out.writeInt(mergePaths.size());

                    Iterator mergePathIterator = mergePaths.iterator();

                    while (mergePathIterator.hasNext()) {
                        String mergePath = (String)mergePathIterator.next();

                        out.writeUTF(mergePath);

                        List ranges = mergeInfo.getRanges(mergePath);

                        out.writeInt(ranges.size());

                        Iterator r = ranges.iterator();

                        while (r.hasNext()) {
                            RevisionRange range = (RevisionRange)r.next();

                            // Both ends are cast to numbered revisions, so every range must hold
                            // numbered revisions.
                            out.writeLong(((Revision.Number)range.getFromRevision()).getNumber());
                            out.writeLong(((Revision.Number)range.getToRevision()).getNumber());
                            out.writeBoolean(range.isInheritable());
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private static void readMergeInfo(Path file, Map mergeInfos) {
        if (file != null && Files.isRegularFile(file)) {
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                // Reads back the layout that writeMergeInfo produces; a -1 where the merge-path
                // count belongs stands for a stored null.
                int count = in.readInt();

                for (int i = 0; i < count; ++i) {
                    String entity = in.readUTF();
                    long revision = in.readLong();
                    int pathCount = in.readInt();
                    PathRevision path = new PathRevision(RepositoryPath.fromString(entity), revision);
                    if (pathCount == -1) { // Special marker
                        mergeInfos.put(path, null);
                    }
                    else {
                        // Ranges are collected into the library's Mergeinfo and converted once
                        // every merge path of this key has been read.
                        Mergeinfo info = new Mergeinfo();

                        for (int j = 0; j < pathCount; ++j) {
                            String mergePath = in.readUTF();
                            int rangeCount = in.readInt();

                            for (int k = 0; k < rangeCount; ++k) {
                                long fromRevision = in.readLong();
                                long toRevision = in.readLong();
                                boolean inheritable = in.readBoolean();
                                info.addRevisionRange(mergePath, new RevisionRange(Revision.getInstance(fromRevision), Revision.getInstance(toRevision), inheritable));
                            }
                        }

                        mergeInfos.put(path, MergeInfo.fromMergeinfo(info));
                    }
                }
            }
            catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

}
