package app.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * attachInterface makes queryLocalInterface return this object to callers in the same process.
 */
public abstract class RemoteStub extends Binder implements IInterface {
   protected RemoteStub(String descriptor) {
      this.attachInterface(this, descriptor);
   }

   @Override
   public final IBinder asBinder() {
      return this;
   }

   protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);

   @Override
   public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Codes above 16777215 are system transactions that Binder may handle itself.
      if (code <= 16777215) {
         data.enforceInterface(this.getInterfaceDescriptor());
      } else if (super.onTransact(code, data, reply, flags)) {
         return true;
      }

      // System codes that the superclass does not handle reach dispatchTransaction without an
      // interface check.
      return this.dispatchTransaction(code, data, reply, flags);
   }
}
