/*
 * Applies merge requests to one working copy through a Subversion client and reports the outcome
 * to a MergeCallback. It keeps every client it was given so that dispose can release them
 * together. merge holds this object's lock only while adding to the client list, so the merges
 * themselves run unlocked.
 */
package talvatra;

import java.util.ArrayList;
import java.util.List;

import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.ISVNClient;
import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;
import org.jetbrains.annotations.NotNull;

/**
 * Runs Subversion operations on one working copy of the repository at the given root URL.
 */
public class OperationFactory {
    private final String workingCopy;
    private final String repositoryRootUrl;
    private final List<ISVNClient> clients = new ArrayList<>();

    public OperationFactory(@NotNull String workingCopy, @NotNull String repositoryRootUrl) {
        this.workingCopy = workingCopy;
        // Trailing slashes are stripped so that appending a path that starts with / does not
        // double it; a root ending in "//" loses both.
        this.repositoryRootUrl = repositoryRootUrl.replaceAll("/+$", "");
    }

    /**
     * Merges the requests in order into the working copy, each on the target's path pegged at the
     * target's revision, stopping at the first that fails; then calls the callback and runs what it
     * returns.
     */
    public MergeResult merge(@NotNull List<MergeRequest> requests, @NotNull ISVNClient client, @NotNull MergeCallback callback, @NotNull MergeOptions options) {
        synchronized (this) {
            clients.add(client);
        }
        List<MergeRequest> merged = new ArrayList<>();
        ClientException error = null;
        for (MergeRequest request : requests) {
            PathRevision target = request.target();
            // Without a source, the range starts one revision before the target: revision 42 gives
            // 41..42, which by Subversion's range rule merges revision 42 alone.
            long from = request.source() == null ? target.getRevision() - 1 : request.source().getRevision();
            try {
                client.merge(repositoryRootUrl + target.getPath().getPath(), Revision.getInstance(target.getRevision()),
                        List.of(new RevisionRange(Revision.getInstance(from), Revision.getInstance(target.getRevision()))),
                        workingCopy, false, Depth.infinity, false, false, options.dryRun(), options.recordOnly());
            } catch (ClientException e) {
                error = e;
                // Stops at the first failure; later requests are neither tried nor listed in
                // merged.
                break;
            }
            merged.add(request);
        }
        MergeResult result = new MergeResult(merged, error);
        // previous is always 0 here, and the Runnable that the callback returns runs on this
        // thread before merge returns.
        callback.merged(this, requests, 0, merged.size(), result).run();
        return result;
    }

    /**
     * Disposes the clients the merges were given.
     */
    public synchronized void dispose() {
        clients.forEach(ISVNClient::dispose);
        clients.clear();
    }
}
