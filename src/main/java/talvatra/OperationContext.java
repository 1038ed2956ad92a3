/*
 * Interface an operation reads while it runs: it polls isCancelled, asks for its nodes with or
 * without descendants, and creates its own Subversion client.
 */
package talvatra;

import java.util.List;

import org.apache.subversion.javahl.ISVNClient;
import org.jetbrains.annotations.NotNull;

/**
 * What an operation runs on, handed in by its caller: the chosen nodes and the Subversion client.
 */
public interface OperationContext {
    boolean isCancelled();

    /**
     * The chosen nodes; with recursive, their descendants too.
     */
    @NotNull
    List<? extends Node> getNodes(boolean recursive);

    /**
     * A client for this operation; whoever runs the operation disposes it.
     */
    @NotNull
    ISVNClient createSvnEnvironment();
}
