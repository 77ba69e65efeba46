package app.ipc.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** In this package because the constructor and the binder a reader calls are package-private. */
@RunWith(RobolectricTestRunner.class)
public class ParcelableCallbackTest {
    private final List<Object[]> results = new ArrayList<>();

    /** The writing side: a subclass that receives results. */
    private ParcelableCallback owner() {
        Parcel blank = Parcel.obtain();
        blank.writeStrongBinder(null);
        blank.setDataPosition(0);
        return new ParcelableCallback(blank) {
            @Override
            protected void deliverResult(int resultCode, Bundle data) {
                results.add(new Object[]{resultCode, data});
            }
        };
    }

    private static ParcelableCallback readBack(Parcel p) {
        p.setDataPosition(0);
        return ParcelableCallback.CREATOR.createFromParcel(p);
    }

    @Test
    public void resultWrittenIntoAParcelComesBackToTheWriter() throws RemoteException {
        ParcelableCallback owner = owner();
        Parcel p = Parcel.obtain();
        owner.writeToParcel(p, 0);
        ParcelableCallback copy = readBack(p);

        Bundle data = new Bundle();
        data.putString("state", "done");
        copy.binder.send(7, data);

        assertEquals(1, results.size());
        assertEquals(7, results.get(0)[0]);
        assertEquals("done", ((Bundle) results.get(0)[1]).getString("state"));
        // A second write carries the same stub.
        Parcel again = Parcel.obtain();
        owner.writeToParcel(again, 0);
        again.setDataPosition(0);
        assertSame(owner.binder.asBinder(), again.readStrongBinder());
    }

    @Test
    public void resultCrossesATransactionAsFromAnotherProcess() throws RemoteException {
        ParcelableCallback owner = owner();
        Parcel local = Parcel.obtain();
        owner.writeToParcel(local, 0);
        local.setDataPosition(0);
        final android.os.IBinder stub = local.readStrongBinder();
        // A binder with no local interface, as the reading process sees the writer's stub.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
        Parcel p = Parcel.obtain();
        p.writeStrongBinder(remote);
        ParcelableCallback copy = readBack(p);

        Bundle data = new Bundle();
        data.putInt("count", 3);
        copy.binder.send(-1, data);
        copy.binder.send(0, null);

        assertEquals(2, results.size());
        assertEquals(-1, results.get(0)[0]);
        assertEquals(3, ((Bundle) results.get(0)[1]).getInt("count"));
        assertEquals(0, results.get(1)[0]);
        assertNull(results.get(1)[1]);
    }
}
