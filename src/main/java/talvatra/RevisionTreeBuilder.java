/*
 * Grows a tree of revision nodes from a root node and indexes them two ways: by path, as lists in
 * the order nodes were added, and by path revision, to find a new node's parent. The path lists
 * are read as if ordered, so nodes of one path must be added in ascending revision order.
 */
package talvatra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Grows the revision tree and tracks the nodes of each path in ascending revision order.
 */
final class RevisionTreeBuilder {
    private final RevisionNode root;
    /**
     * Linked, so paths are visited in the order they were first tracked.
     */
    private final Map<RepositoryPath, List<RevisionNode>> tracked = new LinkedHashMap<>();
    /**
     * A later node with the same path revision replaces the earlier one here.
     */
    private final Map<PathRevision, RevisionNode> nodes = new HashMap<>();

    RevisionTreeBuilder(@NotNull LogEntryContext context, @NotNull RepositoryPath rootPath) {
        this.root = new RevisionNode(context, rootPath, null, null, false, false);
        // Tracking the root makes its location usable as a parent in addNode.
        track(root);
    }

    @NotNull
    RevisionNode getRoot() {
        return root;
    }

    /**
     * The newest node of each tracked path that is not deleted, in a list of its own.
     */
    @NotNull
    List<PathRevision> getEntries() {
        List<PathRevision> entries = new ArrayList<>();
        for (List<RevisionNode> pathNodes : tracked.values()) {
            RevisionNode newest = pathNodes.get(pathNodes.size() - 1);
            if (!newest.isDeleted()) {
                entries.add(newest.getLocation());
            }
        }
        return entries;
    }

    /**
     * For each tracked path at or below the path, the path itself first, its newest node at or
     * before the revision, unless that node is a deletion.
     */
    @NotNull
    List<PathRevision> findRevisions(@NotNull RepositoryPath path, long revision) {
        List<PathRevision> revisions = new ArrayList<>();
        PathRevision own = findRevision(path, revision);
        if (own != null) {
            revisions.add(own);
        }
        for (RepositoryPath trackedPath : tracked.keySet()) {
            // Adds only tracked paths strictly below the path, after the path's own entry;
            // path.startsWith is true when the tracked path is at or below it.
            PathRevision found = trackedPath.equals(path) || !path.startsWith(trackedPath) ? null : findRevision(trackedPath, revision);
            if (found != null) {
                revisions.add(found);
            }
        }
        return revisions;
    }

    void addNode(@NotNull LogEntryContext context, @NotNull RepositoryPath path, @NotNull PathRevision parent, @Nullable PathRevision copySource, boolean deleted) {
        // The parent must already be tracked, either as the root or as an earlier added node.
        RevisionNode parentNode = Assertions.notNull(nodes.get(parent));
        RevisionNode node = new RevisionNode(context, path, copySource, parentNode, deleted, copySource != null);
        parentNode.addChild(node);
        track(node);
    }

    @Nullable
    private PathRevision findRevision(RepositoryPath path, long revision) {
        RevisionNode newest = null;
        // Scans the whole list. With nodes at r3, r7 (deleted) and r9, revision 8 picks r7 and
        // gives null, while revision 10 gives r9.
        for (RevisionNode node : tracked.getOrDefault(path, List.of())) {
            if (node.getLocation().getRevision() <= revision) {
                newest = node;
            }
        }
        return newest == null || newest.isDeleted() ? null : newest.getLocation();
    }

    private void track(RevisionNode node) {
        tracked.computeIfAbsent(node.getLocation().getPath(), path -> new ArrayList<>()).add(node);
        nodes.put(node.getLocation(), node);
    }
}
