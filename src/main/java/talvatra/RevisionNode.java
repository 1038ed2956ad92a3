/*
 * One node of the revision tree: a path at the revision of its log entry, with its parent, an
 * optional copy source, deleted and copied flags, and children added by the tree builder. As a
 * MergeableEntry it offers its location as target and its copy source or parent location as
 * source. flatten lists a subtree breadth-first, and setIndex stores the position that the graph
 * builder assigns after sorting.
 */
package talvatra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RevisionNode implements MergeableEntry {
    private final LogEntryContext revisionInfo;
    private final PathRevision location;
    private final PathRevision copySource;
    private final RevisionNode parent;
    private final boolean deleted;
    private final boolean copied;
    private int index;
    /**
     * Created on the first addChild; null means no children.
     */
    private List children;
    /**
     * Smallest revision among children on this node's own path; stays Long.MAX_VALUE until such a
     * child is added.
     */
    private long earliestCopyRevision;

    public static List flatten(@NotNull RevisionNode node) {
        List result = new ArrayList();
        List queue = new LinkedList();

        // Breadth-first: the queue takes children at the end and yields from the front, so the
        // root comes first and each level precedes the next.
        for (queue.add(node); queue.size() > 0; ) {
            RevisionNode entry = (RevisionNode)queue.remove(0);

            result.add(entry);
            Iterator childIterator = entry.getChildren().iterator();

            while (childIterator.hasNext()) {
                queue.add(childIterator.next());
            }
        }

        return result;
    }

    public RevisionNode(@NotNull LogEntryContext revisionInfo, @NotNull RepositoryPath location, PathRevision copySource, RevisionNode parent, boolean deleted,
                        boolean copied) {
        this.revisionInfo = revisionInfo;
        this.copySource = copySource;
        this.parent = parent;
        this.deleted = deleted;
        this.copied = copied;
        // The revision is taken from the log entry, so location and revisionInfo always agree.
        this.location = new PathRevision(location, revisionInfo.getRevision());
        this.earliestCopyRevision = Long.MAX_VALUE;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        
        if (this.deleted) {
            buf.append("deleted ");
        }
        // Formats as an optional "deleted " prefix, then the revision, a space and the path.
        buf.append(this.location.getRevision());
        buf.append(" ");
        buf.append(this.location.getPath());
        
        return buf.toString();
    }

    @NotNull
    public LogEntryContext getRevisionInfo() {
        return this.revisionInfo;
    }

    @NotNull
    public List getChildren() {
        if (this.children == null) {
            return Collections.emptyList();
        }
        else {
            // A read-only view, so children can be added only through addChild.
            return Collections.unmodifiableList(this.children);
        }
    }

    @NotNull
    public PathRevision getLocation() {
        return this.location;
    }

    @Nullable
    public PathRevision getCopySource() {
    	
        return this.copySource;
    }

    @Nullable
    public RevisionNode getParent() {
    	
        return this.parent;
    }

    public boolean isDeleted() {
    	
        return this.deleted;
    }

    public boolean isCopied() {
    	
        return this.copied;
    }

    void addChild(@NotNull RevisionNode child) {
        if (this.children == null) {
            this.children = new ArrayList(2);
        }

        this.children.add(child);
        // Example: children on the same path at revisions 12 and 9 leave 9; children on other
        // paths leave the value unchanged.
        if (child.location.getPath().equals(this.location.getPath())) {
            this.earliestCopyRevision = Math.min(this.earliestCopyRevision, child.location.getRevision());
        }
    }

    @NotNull
    @Override
    public PathRevision getTarget() {
        return this.location;
    }

    /**
     * The copy source when copied, else the parent's location; null for the root.
     */
    @Nullable
    @Override
    public PathRevision getSource() {
        return this.copied ? this.copySource : this.parent == null ? null : this.parent.location;
    }

    public int getIndex() {
    	
        return this.index;
    }

    void setIndex(int index) {
    	
        this.index = index;
    }

}
