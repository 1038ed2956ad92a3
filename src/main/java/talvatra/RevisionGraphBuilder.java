/*
 * Turns a stream of log entries into a revision tree; it is a LogEntryHandler fed entries in
 * strictly ascending revision order. The first entry must be at the root location's revision, must
 * show the root being added, and creates the RevisionTreeBuilder. Within each entry, copied nodes
 * are added first, then modified and deleted ones. With includeModified, every tracked path
 * touched by the entry also gets a node. buildRevisionGraph is called afterwards to number the
 * nodes and return the root.
 */
package talvatra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RevisionGraphBuilder implements LogEntryHandler {
    private static final Logger LOG = LoggerFactory.getInstance("talvatra.revisiongraph.log");
    /**
     * Copy source paths read from preferences at class load; copies from them are not traced into
     * the tree.
     */
    private static final Set ignoredCopySources = new HashSet();
    private final RepositoryLocation fromLocation;
    private final RepositoryLocation toLocation;
    private final boolean includeModified;
    private final PathLocation rootLocation;
    private RevisionTreeBuilder graphBuilder;
    /**
     * Starts at -1 so that a first revision of zero or more passes the ascending check.
     */
    private long lastRevision;

    public RevisionGraphBuilder(@NotNull RepositoryLocation fromLocation, @NotNull RepositoryLocation toLocation, @NotNull PathLocation rootLocation, boolean includeModified) {
        this.lastRevision = -1L;
        this.fromLocation = fromLocation;
        this.toLocation = toLocation;
        this.includeModified = includeModified;
        this.rootLocation = rootLocation;
    }

    @Override
    public void handleLogEntry(final LogEntry entry) {
    	LOG.trace(() -> "Processing revision " + entry.getRevision() + " with " + entry.getChangedPaths().size() + " modified paths.");
    	
        // Rejects repeated or out-of-order entries.
        Assertions.isTrue(entry.getRevision() > this.lastRevision);
        this.lastRevision = entry.getRevision();
        LogEntryContext context = new LogEntryContext(entry, this.fromLocation);

        if (graphBuilder == null) {
            // With no tree yet, the entry must be the root's own revision; any other first
            // revision means the log did not reach it.
            if (context.getRevision() != this.rootLocation.getRevision()) {
                throw new MissingRevisionException();
            }

            PathChange rootTargetChange = findChangeForLocation(context, this.rootLocation.getRepository());
            PathLocation rootSourceLocation = new ChangeBuilder(context).findLocation(this.rootLocation.getRepository());
            // && binds tighter than ||, so any of four cases counts as the root being added:
            // revision 0, a change of type NONE, a replacement without copy source, or a source
            // location outside toLocation.
            boolean addedFromLocation = this.rootLocation.getRevision() == 0L || 
            		rootTargetChange != null && rootTargetChange.getType() == ChangeType.NONE || 
            		rootTargetChange != null && rootTargetChange.getType() == ChangeType.REPLACED && rootTargetChange.getCopyFrom() == null || 
            		rootSourceLocation != null && !this.toLocation.includes(rootSourceLocation.getRepository());

            Assertions.isTrue(addedFromLocation);
            RepositoryPath rootRepositoryPath = Assertions.notNull(this.rootLocation.getRepository().pathRelativeTo(this.fromLocation));
            // The root path is taken relative to fromLocation and must not be null.
            this.graphBuilder = new RevisionTreeBuilder(context, rootRepositoryPath);
        }

        // Both passes below walk the same order, the reverse of ChangeComparator's, because
        // changes is reversed in place after its copy was reversed.
        List changes = CollectionUtils.sorted(context.getChanges(), new ChangeComparator());
        List reversedChanges = new ArrayList(changes);
        Collections.reverse(reversedChanges);
        Iterator iterator = reversedChanges.iterator();

        PathChange change;
        ChangeType changeType;

        // Every addition and copying replacement of the entry is handled before any of its
        // modifications or deletions.
        while (iterator.hasNext()) {
            change = (PathChange)iterator.next();
            changeType = change.getType();

            if (changeType == ChangeType.ADDED || changeType == ChangeType.REPLACED && change.getCopyFrom() != null) {
                addCopiedNodes(change, context, this.graphBuilder);
            }
        }

        Collections.reverse(changes);
        iterator = changes.iterator();

        while (iterator.hasNext()) {
            change = (PathChange)iterator.next();
            changeType = change.getType();

            if (changeType == ChangeType.MODIFIED) {
                addModifiedNode(change, context, this.graphBuilder);
            }
            else if (changeType == ChangeType.DELETED) {
                addDeletedNode(change, context, this.graphBuilder);
            }
            else if (changeType == ChangeType.REPLACED && change.getCopyFrom() == null) {
                // A replacement without copy source is handled as a modification of the existing
                // path.
                addModifiedNode(change, context, this.graphBuilder);
            }
        }

        if (this.includeModified) {
            addAllModifiedNodes(context, this.graphBuilder);
        }

    }

    public RevisionNode buildRevisionGraph() {
        if (graphBuilder == null) {
            // No entry was ever handled, so there is no tree to return.
            throw new NoRevisionsException("No revisions have been found; maybe the '" + Settings.getLogLimitName() + "' should be extended?");
        }
        else {
            RevisionNode root = graphBuilder.getRoot();
            List nodes = RevisionNode.flatten(root);

            // Sorting by revision then path and reversing makes indices run from the newest node
            // down: nodes at revisions 3, 7 and 5 get indices 2, 0 and 1.
            Collections.sort(nodes, RevisionNodeComparator.INSTANCE);
            Collections.reverse(nodes);

            // Each call renumbers every node reachable from the root.
            for (int i = 0, size = nodes.size(); i < size; i++) {
                RevisionNode entry = (RevisionNode)nodes.get(i);
                entry.setIndex(i);
            }
            
            return root;
        }
    }

    private static void addModifiedNode(PathChange modifiedChange, @NotNull LogEntryContext context, RevisionTreeBuilder graph) {
        RepositoryPath changePath = modifiedChange.getPath();
        
        LOG.trace(() -> "   ... adding modified node for " + changePath);

        // Asks what the tree tracks for the path at the revision before this one.
        List revisions = graph.findRevisions(changePath, context.getRevision() - 1L);

        // An untracked path adds no node.
        if (revisions.isEmpty()) {
            return;
        }
        int count = 0;
        
        for (Iterator iterator = revisions.iterator(); iterator.hasNext(); ++count) {
            PathRevision revision = (PathRevision)iterator.next();
            
            // The first tracked revision at another path ends the method without the count check;
            // nodes already added stay.
            if (!revision.getPath().equals(modifiedChange.getPath())) {
                return;
            }
            graph.addNode(context, revision.getPath(), revision, null, false);
        }

        // count equals the number of revisions walked, so at most one tracked revision may match
        // the path.
        Assertions.isTrue(count <= 1);
    }

    private static void addDeletedNode(final PathChange change, LogEntryContext context, RevisionTreeBuilder graph) {
        LOG.trace(() -> "   ... adding deleted node for " + change.getPath());

        // A deletion must carry no copy source.
        Assertions.isTrue(change.getCopyFrom() == null);
        // Unlike a modification, the lookup uses the current revision, and each revision found
        // gets a node marked deleted.
        List revisions = graph.findRevisions(change.getPath(), context.getRevision());

        for (Iterator iterator = revisions.iterator(); iterator.hasNext();) {
            PathRevision revision = (PathRevision)iterator.next();
            
            graph.addNode(context, revision.getPath(), revision, null, true);
        }
    }

    private static void addCopiedNodes(PathChange copiedChange, LogEntryContext context, RevisionTreeBuilder graph) {
        RepositoryPath copySourcePath = Assertions.notNull(copiedChange.getCopySourcePath());

        // An ignored source adds no node, only an info log line.
        if (ignoredCopySources.contains(copySourcePath)) {
        	LOG.info("Ignore copy source '"  + copySourcePath + "' for entity '" + copiedChange.getEntity() + "@" + copiedChange.getRevision() + "'");
            return;
        }
        // Every revision tracked for the copy source at the copied-from revision gets its own
        // copied node.
        List copySourceRevisions = graph.findRevisions(copySourcePath, copiedChange.getCopyRevision());

        LOG.trace(() -> "   ... adding " + copySourceRevisions.size() + " copied nodes for " + copiedChange.getPath() + " (copied from " + copySourcePath + ")");

        for (Iterator iterator = copySourceRevisions.iterator(); iterator.hasNext();) {
            PathRevision sourceRevision = (PathRevision)iterator.next();
            
            // Each tracked source must be the copy source or lie below it, so that relativize
            // yields the source's part below the copy source.
            Assertions.isTrue(copySourcePath.startsWith(sourceRevision.getPath()));
            RepositoryPath relativePath = Assertions.notNull(sourceRevision.getPath().relativize(copySourcePath));
            // The new node sits at the copy target resolved with the relative part, and its parent
            // is the tracked source revision. Its copy source is the copy source path resolved the
            // same way, at the copied-from revision.
            graph.addNode(context, copiedChange.getPath().resolve(relativePath), sourceRevision, new PathRevision(copySourcePath.resolve(relativePath), 
            		copiedChange.getCopyRevision()), false);
        }

    }

    private static void addAllModifiedNodes(LogEntryContext context, RevisionTreeBuilder graph) {
        for (Iterator i = graph.getEntries().iterator(); i.hasNext();) {
            PathRevision entry = (PathRevision)i.next();

            List changes = context.getChanges();

            // Entries carrying this entry's revision are skipped, so no second node is made for
            // them.
            if (context.getRevision() == entry.getRevision()) {
                continue;
            }
            
            LOG.trace(() -> "   ... adding modified nodes for " + entry);

            for (Iterator changeIterator = changes.iterator(); changeIterator.hasNext();) {
                PathChange change = (PathChange)changeIterator.next();
                
                // The first change at or below the entry's path adds one node; the break keeps it
                // to one node per entry.
                if (entry.getPath().startsWith(change.getPath())) {
                    graph.addNode(context, entry.getPath(), entry, null, false);
                    break;
                }
            }
        }

    }

    @Nullable
    private static PathChange findChangeForLocation(LogEntryContext context, RepositoryLocation location) {
        // Returns the first change whose repository location equals the given one, or null when
        // none does.
        for (Iterator changes = context.getChanges().iterator(); changes.hasNext();) {
            PathChange change = (PathChange)changes.next();

            if (location.equals(change.getRepository())) {
                return change;
            }
        }

        return null;
    }

    static {
        // Each ';'-separated part of the preference becomes one ignored RepositoryPath.
        for (String source : Strings.split(Preferences.get("revisionGraph.copySourcesToIgnore", ""), ";", false)) {
            ignoredCopySources.add(RepositoryPath.fromString(source));
        }
    }

}
