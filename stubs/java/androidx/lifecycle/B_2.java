package androidx.lifecycle;

/** Stand-in for a LiveData (the lifecycle library is served only as AARs), a fragment of another library merged into this project: l sets the value, i posts it. */
public class B_2 {
    public volatile Object value;

    public void l(Object newValue) {
        value = newValue;
    }

    public void i(Object newValue) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> l(newValue));
    }
}
