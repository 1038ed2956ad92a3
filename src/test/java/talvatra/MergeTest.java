/*
 * Tests merging chosen branch revisions into a trunk working copy, and finding where they were
 * later merged, against a real Subversion repository built in each test's folder. The setup makes
 * a branch with two changes and checks out trunk separately. node() picks a revision from a
 * freshly loaded trunk graph, and mergeJob() registers a merge whose first job runs against a
 * hand-made context. Every MergeResult handed to the callback lands in results, which the
 * assertions inspect afterwards.
 */
package talvatra;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.subversion.javahl.ISVNClient;
import org.apache.subversion.javahl.SVNClient;
import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.Revision;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import talvatra.example.Example;

class MergeTest {
    @TempDir
    Path dir;
    SvnRepository svn;
    Path trunk;
    /**
     * Filled by the results::add callback given to MergeOperation.create; JUnit's default
     * lifecycle makes a new instance per test, so it starts empty each time.
     */
    List<MergeResult> results = new ArrayList<>();

    /**
     * Revisions made here: r1 creates /trunk and /branches, r2 adds trunk a.txt, r3 copies trunk
     * to b1, r4 adds a line to b1's a.txt, r5 adds b1's b.txt.
     */
    @BeforeEach
    void makeBranchWithTwoChanges() throws Exception {
        svn = new SvnRepository(dir);
        svn.mkdir("/trunk", "/branches");
        svn.commit("/trunk/a.txt", "one\n");
        svn.copy("/trunk", "/branches/b1");
        svn.commit("/branches/b1/a.txt", "one\ntwo\n");
        svn.commit("/branches/b1/b.txt", "new\n");
        trunk = dir.resolve("trunk");
        // This checkout lives in dir/trunk, apart from the root working copy SvnRepository commits
        // through, so merges touch only this one.
        svn.client.checkout(svn.url + "/trunk", trunk.toString(), Revision.HEAD, Revision.HEAD, Depth.infinity, false, false);
    }

    /**
     * Reloads the whole graph on every call, so two calls return different node objects; an
     * unknown location fails the test with an AssertionError naming it.
     */
    RevisionNode node(String location) throws Exception {
        for (Object node : RevisionNode.flatten(RevisionGraphLoader.load(svn.client, svn.url, "/trunk", true))) {
            if (((RevisionNode) node).getLocation().toString().equals(location)) {
                return (RevisionNode) node;
            }
        }
        throw new AssertionError(location);
    }

    /**
     * Returns the target that MergeOperation.create filled with jobs; the merge works on the trunk
     * checkout through the repository URL.
     */
    Target mergeJob() {
        Target target = new Target();
        MergeOperation.create(new OperationFactory(trunk.toString(), svn.url), target, results::add, new MergeOptions(false, false));
        return target;
    }

    /**
     * The same node list is returned whatever the recursive flag, and each environment request
     * gets a new SVNClient.
     */
    static OperationContext context(boolean cancelled, List<? extends Node> nodes) {
        return new OperationContext() {
            public boolean isCancelled() {
                return cancelled;
            }

            public List<? extends Node> getNodes(boolean recursive) {
                return nodes;
            }

            public ISVNClient createSvnEnvironment() {
                return new SVNClient();
            }
        };
    }

    @Test
    void mergesAChosenBranchRevisionIntoTheWorkingCopy() throws Exception {
        // Revision 4 only changes a.txt on the branch, so merging it must bring the added line but
        // not b.txt, which came in r5.
        RevisionNode change = node("/branches/b1@4");
        assertTrue(mergeJob().getJobs().get(0).execute(context(false, List.of(change))));

        assertEquals("one\ntwo\n", Files.readString(trunk.resolve("a.txt")));
        assertFalse(Files.exists(trunk.resolve("b.txt")));
        assertEquals(List.of(new MergeRequest(change.getTarget(), change.getSource())), results.get(0).merged());
        assertNull(results.get(0).error());
    }

    @Test
    void mergesNothingWhenCancelledOrWithoutMergeableNodes() throws Exception {
        // The same job runs twice, once cancelled and once with a bare Node that is not a
        // RevisionNode; neither run may change trunk or report a result.
        Job job = mergeJob().getJobs().get(0);
        assertFalse(job.execute(context(true, List.of(node("/branches/b1@4")))));
        assertFalse(job.execute(context(false, List.of(new Node() {
        }))));
        assertEquals("one\n", Files.readString(trunk.resolve("a.txt")));
        assertTrue(results.isEmpty());
    }

    @Test
    void findsWhereBranchRevisionsWereMerged() throws Exception {
        // Merging r4 and r5 and committing the trunk checkout makes revision 6 the merge commit.
        mergeJob().getJobs().get(0).execute(context(false, List.of(node("/branches/b1@4"), node("/branches/b1@5"))));
        svn.client.commit(Set.of(trunk.toString()), Depth.infinity, false, false, null, Map.of(), items -> "merge", null);

        RevisionNode root = RevisionGraphLoader.load(svn.client, svn.url, "/trunk", true);
        MergeInfoProviders providers = new MergeInfoProviders(new MergeInfoCache(null), new MergeInfoCache(null));
        Example.fillMergeInfo(svn.client, svn.url, root, providers.getLocal());
        MergeInfoResolver resolver = new MergeInfoResolver(providers);
        resolver.setRevisions(RevisionNode.flatten(root));

        // Both merged branch revisions must map to trunk at r6, while r3, the copy that made the
        // branch, was never merged and maps to nothing.
        List<PathRevision> mergedInto = List.of(new PathRevision(RepositoryPath.fromString("/trunk"), 6));
        assertEquals(mergedInto, resolver.findMergedRevisions(node("/branches/b1@4")));
        assertEquals(mergedInto, resolver.findMergedRevisions(node("/branches/b1@5")));
        assertEquals(List.of(), resolver.findMergedRevisions(node("/branches/b1@3")));
    }
}
