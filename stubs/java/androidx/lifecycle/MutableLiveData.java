package androidx.lifecycle;

/** Stand-in for a LiveData (the lifecycle library is served only as AARs), a fragment of another library merged into this project: setValue sets the value, postValue posts it. */
public class MutableLiveData {
    public volatile Object value;

    /**
     * No main-thread check and no observers here, unlike LiveData, which throws off the main
     * thread and notifies active observers.
     */
    public void setValue(Object newValue) {
        value = newValue;
    }

    public void postValue(Object newValue) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> setValue(newValue));
    }
}
