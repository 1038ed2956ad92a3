/*
 * Job that merges the mergeable nodes of an operation context. canExecute succeeds only when the
 * context is not cancelled and holds at least one MergeableEntry node. doExecute turns each such
 * node into a MergeRequest of its target and source. It passes those requests, with an SVN
 * environment, a callback factory and the options, to the operation factory's merge, and the
 * result goes to the result handler.
 */
package talvatra;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class MergeOperation extends Job {
    private final ResultHandler resultHandler;
    private final OperationFactory operationFactory;
    private final MergeOptions options;

    public static MergeOperation create(OperationFactory operationFactory, @NotNull Target target, ResultHandler resultHandler, MergeOptions options) {
        return new MergeOperation(operationFactory, target, resultHandler, options);
    }

    private MergeOperation(OperationFactory operationFactory, @NotNull Target target, ResultHandler resultHandler, MergeOptions options) {
        super(target);

        this.operationFactory = operationFactory;
        this.resultHandler = resultHandler;
        this.options = options;
        this.initialize();
    }

    protected boolean hasMergeableEntries(@NotNull OperationContext context) {
        // The nodes are collected again on each call, so the check reflects the context's nodes at
        // that moment and doExecute collects them anew.
        return !context.isCancelled() && collectEntries(context).size() > 0;
    }

    protected void executeMerge(@NotNull OperationContext context) {
        List mergeRequests = new ArrayList();
        List entries = collectEntries(context);
        Iterator iterator = entries.iterator();

        while(iterator.hasNext()) {
            MergeableEntry entry = (MergeableEntry)iterator.next();

            // Request order follows the order in which the context returns its nodes.
            mergeRequests.add(new MergeRequest(entry.getTarget(), entry.getSource()));
        }

        // Each merge result hands the dispose action of the factory to the callback wrapper
        this.resultHandler.handle(this.operationFactory.merge(mergeRequests, context.createSvnEnvironment(),
                (operation, items, previous, current, result) -> Callbacks.wrap(() -> {
                    // The callback factory ignores its five arguments; every callback it builds
                    // wraps the same dispose of the factory.
                    operationFactory.dispose();
                }, this.operationFactory), this.options));
    }

    private static List collectEntries(OperationContext context) {
        List entries = new ArrayList();
        Iterator iterator = context.getNodes(false).iterator();

        while(iterator.hasNext()) {
            Node node = (Node)iterator.next();

            if (node instanceof MergeableEntry) {
                entries.add(node);
            }
        }

        return entries;
    }

    @Override
    protected void doExecute(@NotNull Object context) {
        this.executeMerge((OperationContext)context);
    }

    @Override
    protected boolean canExecute(@NotNull Object context) {
        return this.hasMergeableEntries((OperationContext)context);
    }
}
