package G;

/** Stand-in for a futures library's list future, a fragment of another library merged into this project: the called members only. */
public final class j_2 {
    public final java.util.List futures;

    public j_2(java.util.List futures, boolean allMustSucceed, java.util.concurrent.Executor executor) {
        this.futures = futures;
    }

    public void b(C.c_2 callback, java.util.concurrent.Executor executor) {
    }
}
