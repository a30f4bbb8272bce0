/*
 * Client side of a binder interface. createRequest or createRequestCopy obtains a parcel that
 * starts with the interface token, and the caller appends the arguments. transact or
 * transactWithReply then sends it as a blocking call and returns the reply. The request parcel is
 * recycled by the send call on every path, so callers must not touch it afterwards; the returned
 * reply belongs to the caller, who must recycle it.
 */
package billing;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy that sends transactions to a remote binder.
 */
public class BillingServiceProxy implements IInterface {
    // 1 when created for the billing service, 0 when created with an explicit descriptor
    public final int kind;
    public final IBinder remote;
    public final String descriptor;

    public BillingServiceProxy(IBinder remote, String descriptor) {
        this.kind = 0;
        this.remote = remote;
        this.descriptor = descriptor;
    }

    public BillingServiceProxy(IBinder remote) {
        this.kind = 1;
        this.remote = remote;
        this.descriptor = "com.android.vending.billing.IInAppBillingService";
    }

    public final IBinder asBinder() {
        switch (this.kind) {
            case 0:
                return this.remote;
            default:
                return this.remote;
        }
    }

    public Parcel transact(int code, Parcel request) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            // Flag 0 makes the call synchronous, so the reply is filled in before readException
            // rethrows any exception the remote side wrote into it.
            this.remote.transact(code, request, response, 0);
            response.readException();
            return response;
        } catch (RuntimeException e) {
            response.recycle();
            throw e;
        } finally {
            request.recycle();
        }
    }

    public Parcel transactWithReply(int code, Parcel request) throws RemoteException {
        Parcel response = Parcel.obtain();
        try {
            this.remote.transact(code, request, response, 0);
            response.readException();
            return response;
        } catch (RuntimeException e) {
            response.recycle();
            throw e;
        } finally {
            request.recycle();
        }
    }

    public Parcel createRequest() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(this.descriptor);
        return request;
    }

    public Parcel createRequestCopy() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(this.descriptor);
        return request;
    }
}
