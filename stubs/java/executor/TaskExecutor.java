package executor;

/** Stand-in for another SDK's task executor, a fragment of another library merged into this project: the called member only. */
public interface TaskExecutor {
    void execute(Runnable task);
}
