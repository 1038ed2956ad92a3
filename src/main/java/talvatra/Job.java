/*
 * Base for actions bound to a target: a subclass says when it applies and what it does, and
 * callers go through execute, which checks before it runs.
 */
package talvatra;

import org.jetbrains.annotations.NotNull;

/**
 * An action offered on a target, run on a context when it can be.
 */
public abstract class Job {
    private final Target target;

    protected Job(@NotNull Target target) {
        this.target = target;
    }

    /**
     * Registers the job on its target; subclasses call it once their fields are set.
     */
    protected void initialize() {
        target.register(this);
    }

    protected abstract boolean canExecute(@NotNull Object context);

    protected abstract void doExecute(@NotNull Object context);

    /**
     * Runs the job when it can run on the context, and tells whether it ran.
     */
    public final boolean execute(@NotNull Object context) {
        if (!canExecute(context)) {
            return false;
        }
        // doExecute is reached only after canExecute approved the same context.
        doExecute(context);
        return true;
    }
}
