/*
 * Tests that the revision graph loader turns a real repository's log into nodes with indices, copy
 * sources and parents, and that the builder rejects a log lacking revisions. describe renders a
 * graph as one line per node, sorted by index, so a whole graph compares as one text block.
 */
package talvatra;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RevisionGraphTest {
    @TempDir
    Path dir;

    /**
     * One line a node by index: index, revision, path, copy source and parent.
     */
    static String describe(RevisionNode root) {
        // The flattened list is sorted in place here, so it must be mutable.
        List<RevisionNode> nodes = RevisionNode.flatten(root);
        nodes.sort(Comparator.comparingInt(RevisionNode::getIndex));
        return nodes.stream().map(node -> node.getIndex() + " " + node + (node.isCopied() ? " from " + node.getCopySource() : "")
                + (node.getParent() == null ? "" : " < " + node.getParent().getLocation())).collect(Collectors.joining("\n"));
    }

    @Test
    void buildsTheGraphsOfADirectoryAndOfAFileFromTheLog() throws Exception {
        // Revisions: r1 makes three folders, r2 and r3 change trunk a.txt, r4 copies trunk to b1,
        // r5 changes b1, r6 tags trunk as t1, r7 deletes b1.
        SvnRepository svn = new SvnRepository(dir);
        svn.mkdir("/trunk", "/branches", "/tags");
        svn.commit("/trunk/a.txt", "one");
        svn.commit("/trunk/a.txt", "two");
        svn.copy("/trunk", "/branches/b1");
        svn.commit("/branches/b1/a.txt", "three");
        svn.copy("/trunk", "/tags/t1");
        svn.delete("/branches/b1");

        // Indices run from newest to oldest. A copy's parent is the last node of its source path,
        // so t1, copied from trunk at r5, hangs under /trunk@3 where trunk last changed, while its
        // copy source keeps @5.
        assertEquals("""
                0 deleted 7 /branches/b1 < /branches/b1@5
                1 6 /tags/t1 from /trunk@5 < /trunk@3
                2 5 /branches/b1 < /branches/b1@4
                3 4 /branches/b1 from /trunk@3 < /trunk@3
                4 3 /trunk < /trunk@2
                5 2 /trunk < /trunk@1
                6 1 /trunk""", describe(RevisionGraphLoader.load(svn.client, svn.url, "/trunk", true)));
        // For the file no r1 node exists, because a.txt first appears in r2; otherwise the shape
        // matches the directory graph.
        assertEquals("""
                0 deleted 7 /branches/b1/a.txt < /branches/b1/a.txt@5
                1 6 /tags/t1/a.txt from /trunk/a.txt@5 < /trunk/a.txt@3
                2 5 /branches/b1/a.txt < /branches/b1/a.txt@4
                3 4 /branches/b1/a.txt from /trunk/a.txt@3 < /trunk/a.txt@3
                4 3 /trunk/a.txt < /trunk/a.txt@2
                5 2 /trunk/a.txt""", describe(RevisionGraphLoader.load(svn.client, svn.url, "/trunk/a.txt", false)));
    }

    @Test
    void failsWithoutTheRootRevisionOrWithoutAnyRevision() {
        RepositoryLocation root = new RepositoryLocation("file:///repo", RepositoryPath.fromString("/"));
        RepositoryLocation trunk = new RepositoryLocation("file:///repo", RepositoryPath.fromString("/trunk"));
        // Nothing has been fed to this builder, so building yields NoRevisionsException; an entry
        // for revision 2 with no changed paths gives MissingRevisionException.
        RevisionGraphBuilder builder = new RevisionGraphBuilder(root, trunk, new PathLocation(trunk, 1), true);
        assertThrows(NoRevisionsException.class, builder::buildRevisionGraph);
        assertThrows(MissingRevisionException.class, () -> builder.handleLogEntry(new LogEntry(2, Set.of())));
    }
}
