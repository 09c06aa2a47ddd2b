package futures;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.Executor;

/** Stand-in for a futures library's list future, a fragment of another library merged into this project: the called members only. */
public final class ListFuture {
    public final List<ListenableFuture> futures;

    public ListFuture(List<ListenableFuture> futures, boolean allMustSucceed, Executor executor) {
        this.futures = futures;
    }

    /**
     * The listener is never run here, unlike a ListenableFuture, which runs it on the executor
     * once the future completes.
     */
    public void addListener(Runnable listener, Executor executor) {
    }
}
