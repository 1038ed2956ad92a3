/*
 * Loads a path's revision graph in two log passes. The first pass finds the revision where the
 * path begins. The second streams the root's later log entries into a RevisionGraphBuilder, which
 * then builds the graph.
 */
package talvatra;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.ISVNClient;
import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;
import org.jetbrains.annotations.NotNull;

/**
 * Builds the revision graph of a repository path from the repository's log.
 */
public final class RevisionGraphLoader {
    private RevisionGraphLoader() {
    }

    /**
     * The graph starts at the path's first revision, where it was created or copied; from there
     * the repository root's log, bounded by the log limit preference, grows it.
     *
     * @return the graph's root node
     */
    @NotNull
    public static RevisionNode load(@NotNull ISVNClient client, @NotNull String repositoryRootUrl, @NotNull String path, boolean includeModified) throws ClientException {
        // Trailing slashes are removed so that appending a path, which always starts with a slash,
        // gives a single separator.
        String rootUrl = repositoryRootUrl.replaceAll("/+$", "");
        RepositoryLocation from = new RepositoryLocation(rootUrl, RepositoryPath.fromString("/"));
        RepositoryLocation to = new RepositoryLocation(rootUrl, RepositoryPath.fromString(path));

        List<Long> pathRevisions = new ArrayList<>();
        // The path's own log runs from HEAD down to 0 and stops at a copy, so the last revision
        // collected is the oldest: the one where the path was created or copied. An empty log
        // falls back to 0.
        client.logMessages(rootUrl + to.path().getPath(), Revision.HEAD, List.of(new RevisionRange(Revision.HEAD, Revision.getInstance(0))),
                true, false, false, Set.of(), 0, (changes, revision, properties, hasChildren) -> pathRevisions.add(revision));
        long firstRevision = pathRevisions.isEmpty() ? 0 : pathRevisions.get(pathRevisions.size() - 1);

        RevisionGraphBuilder builder = new RevisionGraphBuilder(from, to, new PathLocation(to, firstRevision), includeModified);
        // A non-numeric preference makes parseLong throw NumberFormatException.
        long limit = Long.parseLong(Preferences.get(Settings.getLogLimitName(), "0"));
        // Ascending from the first revision and with changed paths reported, so the builder sees
        // entries in revision order.
        client.logMessages(rootUrl, Revision.HEAD, List.of(new RevisionRange(Revision.getInstance(firstRevision), Revision.HEAD)),
                false, true, false, Set.of(), limit, (changes, revision, properties, hasChildren) -> builder.handleLogEntry(new LogEntry(revision, changes)));
        return builder.buildRevisionGraph();
    }
}
