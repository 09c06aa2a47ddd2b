/*
 * Abstract base for a call run against an ApiConnection: each subclass fixes an int type when it
 * is built, runs through execute, declares the features it needs, and reports its results or
 * failures through the abstract hooks.
 */
package app.printer2;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import common.ApiFeature;
import tracking.ResultTracker;

public abstract class ApiCall {
    public final int type;

    public ApiCall(int type) {
        this.type = type;
    }

    public abstract void execute(ApiConnection connection) throws DeadObjectException;

    public abstract void notifyListeners(ResultTracker tracker, boolean flag);

    public abstract boolean checkFeature(ApiConnection connection);

    /**
     * Builds a Status with code 19 whose message is the exception's simple class name, a colon and
     * its localized message, e.g. "DeadObjectException: null" when the exception has no message.
     */
    public static Status toStatus(RemoteException remoteException) {
        return new Status(19, remoteException.getClass().getSimpleName() + ": " + remoteException.getLocalizedMessage());
    }

    public abstract void setFailure(Status status);

    public abstract ApiFeature[] getFeatures(ApiConnection connection);

    public abstract void onFailure(RuntimeException runtimeException);
}
