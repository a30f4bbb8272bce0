/*
 * Server side of a binder interface. The constructor registers this object under the descriptor,
 * and onTransact checks the interface token of each user-range call before handing it to
 * dispatchTransaction, which subclasses override; the base version handles nothing and returns
 * false.
 */
package billing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BillingServiceStub extends Binder implements IInterface {
    public BillingServiceStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    public final IBinder asBinder() {
        return this;
    }

    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // codes above the user range are handled by Binder itself first
        if (code > 0xffffff) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // Throws SecurityException when the token the caller wrote with writeInterfaceToken
            // differs from this descriptor.
            data.enforceInterface(this.getInterfaceDescriptor());
        }
        return this.dispatchTransaction(code, data, reply, flags);
    }

    public boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        return false;
    }
}
