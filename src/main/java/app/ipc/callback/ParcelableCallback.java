package app.ipc.callback;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

/**
 * Carries a callback across processes as a binder. The side that writes it into a parcel owns the
 * stub and receives results. The side that reads it only holds a proxy.
 */
@SuppressLint("BanParcelableUsage")
public class ParcelableCallback implements Parcelable {

    IResultReceiver binder;

    /**
     * Always null, so send calls deliverResult directly on the binder thread that delivered
     * the call, not on any looper.
     */
    final Handler handler = null;

    /**
     * Does nothing by default. Subclasses override it to receive results. A copy rebuilt through
     * CREATOR is the base class, so only the writing side's override runs.
     */
    protected void deliverResult(int resultCode, Bundle data) {}

    /**
     * Wraps the received binder as a proxy. Calling send on it runs in the process that wrote
     * the parcel.
     */
    ParcelableCallback(Parcel in) {
        binder = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }

    public static final Parcelable.Creator<ParcelableCallback> CREATOR = new Creator<ParcelableCallback>() {
        @Override
        public ParcelableCallback createFromParcel(Parcel in) {
            return new ParcelableCallback(in);
        }

        @Override
        public ParcelableCallback[] newArray(int size) {
            return new ParcelableCallback[size];
        }
    };

    /**
     * No file descriptors are written, only a binder.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Locks so that concurrent writes create a single stub, and every parcel carries the same
        // binder.
        synchronized (this) {
            // Lazily create a local stub so the receiving side can call back into this process.
            if (binder == null) {
                binder = new CallbackStub();
            }
            dest.writeStrongBinder(binder.asBinder());
        }
    }

    /**
     * Runs in the writing process when the remote side reports a result.
     */
    class CallbackStub extends IResultReceiver.Stub {

        @Override
        public void send(final int resultCode, final Bundle data) {
            if (handler != null) {
                handler.post(new DeliverTask(resultCode, data));
            } else {
                deliverResult(resultCode, data);
            }
        }
    }

    class DeliverTask implements Runnable {
        final int resultCode;
        final Bundle resultData;

        DeliverTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        public void run() {
            deliverResult(resultCode, resultData);
        }
    }
}
