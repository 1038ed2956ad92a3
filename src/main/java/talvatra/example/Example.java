/*
 * Command-line driver for three jobs. graph loads a path's revision graph, asks the repository for
 * each node's merge info, caches it and prints every node with where its revisions were merged.
 * merge loads the same graph, picks nodes by position, registers merge jobs on a Target and runs
 * them with a context that supplies those nodes. update reads the installation's major and build,
 * schedules a check due at once and fetches it with a listener that prints events and refuses the
 * licence and installation questions.
 */
package talvatra.example;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.apache.subversion.javahl.ISVNClient;
import org.apache.subversion.javahl.SVNClient;
import org.apache.subversion.javahl.SubversionException;
import org.apache.subversion.javahl.types.Mergeinfo;
import org.apache.subversion.javahl.types.Revision;

import com.miratra.q.io.IoContext;

import talvatra.Job;
import talvatra.MergeInfo;
import talvatra.MergeInfoCache;
import talvatra.MergeInfoProviders;
import talvatra.MergeInfoResolver;
import talvatra.MergeOperation;
import talvatra.MergeOptions;
import talvatra.Node;
import talvatra.OperationContext;
import talvatra.OperationFactory;
import talvatra.ProxySettings;
import talvatra.RevisionGraphLoader;
import talvatra.RevisionNode;
import talvatra.Target;
import talvatra.UpdateFailure;
import talvatra.UpdateListener;
import talvatra.UpdateManager;
import talvatra.UpdatePaths;
import talvatra.UpdateRequest;

/**
 * The caller's part of each job:
 * <pre>
 *   graph REPOSITORY_ROOT_URL PATH                        the path's revision graph and where its revisions were merged
 *   merge REPOSITORY_ROOT_URL PATH WORKING_COPY INDEX...  merges the graph's nodes of those indices into the working copy
 *   update URL                                            schedules and fetches an update of the installation the settings name
 * </pre>
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // The library logs through java.util.logging; the example prints only what it is told.
        java.util.logging.Logger.getLogger("").setLevel(Level.OFF);
        // Each job needs an exact argument count, except merge, which takes one or more indices;
        // any other form prints usage and exits with status 2.
        if (args.length == 3 && args[0].equals("graph")) {
            printGraph(args[1], args[2]);
        } else if (args.length >= 5 && args[0].equals("merge")) {
            merge(args);
        } else if (args.length == 2 && args[0].equals("update")) {
            update(new URL(args[1]));
        } else {
            System.err.println("Usage: graph URL PATH | merge URL PATH WORKING_COPY INDEX... | update URL");
            System.exit(2);
        }
    }

    /**
     * Puts each node's merge info, as the repository reports it, into the cache, keyed by
     * repository paths instead of URLs.
     */
    public static void fillMergeInfo(ISVNClient client, String rootUrl, RevisionNode root, MergeInfoCache cache) throws SubversionException {
        for (RevisionNode node : nodes(root)) {
            // Deleted nodes get no merge info query and so no cache entry.
            if (node.isDeleted()) {
                continue;
            }
            // The URL is the root URL plus the node's path, pegged at the node's revision.
            Mergeinfo reported = client.getMergeinfo(rootUrl + node.getLocation().getPath().getPath(), Revision.getInstance(node.getLocation().getRevision()));
            Mergeinfo byPath = new Mergeinfo();
            for (String url : reported == null ? List.<String>of() : reported.getPaths()) {
                // Cutting the root URL's length off each reported URL turns ROOT/branches/b1 into
                // /branches/b1, matching the graph's repository paths; each URL must start with
                // rootUrl exactly.
                byPath.addRevisions(url.substring(rootUrl.length()), reported.getRevisions(url));
            }
            // A null report is stored as null, which the cache keeps apart from a path revision it
            // never saw.
            cache.putMergeInfo(node.getLocation(), reported == null ? null : MergeInfo.fromMergeinfo(byPath));
        }
    }

    private static List<RevisionNode> nodes(RevisionNode root) {
        // A copy is sorted, so the flattened collection stays as it was, and positions in the
        // result follow node indices.
        List<RevisionNode> nodes = new ArrayList<>(RevisionNode.flatten(root));
        nodes.sort(Comparator.comparingInt(RevisionNode::getIndex));
        return nodes;
    }

    private static void printGraph(String rootUrl, String path) throws SubversionException {
        ISVNClient client = new SVNClient();
        RevisionNode root = RevisionGraphLoader.load(client, rootUrl, path, true);
        // Only the provider returned by getLocal is filled below; the other cache stays empty.
        MergeInfoProviders providers = new MergeInfoProviders(new MergeInfoCache(null), new MergeInfoCache(null));
        fillMergeInfo(client, rootUrl, root, providers.getLocal());
        List<RevisionNode> nodes = nodes(root);
        MergeInfoResolver resolver = new MergeInfoResolver(providers);
        // The resolver is given every node before any node is queried.
        resolver.setRevisions(nodes);
        for (RevisionNode node : nodes) {
            // A line reads like 0  r1  /trunk, with copy and deletion notes appended.
            System.out.println(node.getIndex() + "  r" + node.getLocation().getRevision() + "  " + node.getLocation().getPath()
                    + (node.isCopied() ? "  copied from " + node.getCopySource() : "") + (node.isDeleted() ? "  deleted" : ""));
            for (Object merged : resolver.findMergedRevisions(node)) {
                System.out.println("       merged into " + merged);
            }
        }
        client.dispose();
    }

    private static void merge(String[] args) throws SubversionException {
        ISVNClient client = new SVNClient();
        List<RevisionNode> all = nodes(RevisionGraphLoader.load(client, args[1], args[2], true));
        // This client is needed only for loading; the merge jobs get fresh clients from
        // createSvnEnvironment.
        client.dispose();
        List<Node> chosen = new ArrayList<>();
        for (int i = 4; i < args.length; i++) {
            // Each INDEX is a position in the index-sorted list; a non-number or out-of-range
            // value throws before any merge runs.
            chosen.add(all.get(Integer.parseInt(args[i])));
        }
        Target target = new Target();
        // The handler prints each merged target, its source when there is one, and the error
        // message when the result holds an error.
        MergeOperation.create(new OperationFactory(args[3], args[1]), target, result -> {
            result.merged().forEach(request -> System.out.println("merged " + request.target() + (request.source() == null ? "" : " from " + request.source())));
            if (result.error() != null) {
                System.out.println("failed: " + result.error().getMessage());
            }
        }, new MergeOptions(false, false));
        // Never cancelled, and returns the chosen nodes whatever the recursive flag.
        OperationContext context = new OperationContext() {
            public boolean isCancelled() {
                return false;
            }

            public List<Node> getNodes(boolean recursive) {
                return chosen;
            }

            public ISVNClient createSvnEnvironment() {
                // Returns a new client on each call.
                return new SVNClient();
            }
        };
        // Runs the jobs found on the target one after another on this thread, in registration
        // order.
        for (Job job : target.getJobs()) {
            job.execute(context);
        }
    }

    private static void update(URL url) throws Exception {
        // Runnable::run, passed as the third argument, runs each task it is handed directly in the
        // calling thread.
        UpdateManager manager = new UpdateManager(UpdatePaths.readInstallationInfo(UpdatePaths.getInstallationDirectory()), ProxySettings.NONE, Runnable::run,
                new IoContext(StandardCharsets.UTF_8));
        // A fetch time of now and no random seconds make the check due immediately.
        manager.schedule(new UpdateRequest(url, System.currentTimeMillis(), 0));
        manager.fetch(false, false, () -> false, new UpdateListener() {
            public void onFailure(UpdateFailure failure, String title, String details) {
                System.out.println(failure + ": " + title + " " + details);
            }

            public void onFetchStarted(String version, int buildNumber) {
                System.out.println("fetch of " + version + " (build " + buildNumber + ") started");
            }

            public void onUpgradeInstalled(String version, String major, int buildNumber, boolean installationUpgradeRequired) {
                System.out.println("installed " + version + " (build " + buildNumber + ")" + (installationUpgradeRequired ? ", needs an installation update" : ""));
            }

            public void onUpgradeResumed(String version, String major, int buildNumber) {
                System.out.println("resumed " + version + " (build " + buildNumber + ")");
            }

            // No licence is held here.
            public boolean isCoveredByLicense(String major, LocalDate releaseDate) {
                return false;
            }

            public boolean isInstallationUpgradeAllowed() {
                // Answering false means no installation update is permitted.
                return false;
            }
        }, null);
    }
}
