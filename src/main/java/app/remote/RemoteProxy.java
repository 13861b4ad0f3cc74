package app.remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base for client-side proxies. Every request parcel starts with the descriptor token, and the
 * transact helpers recycle the request parcel they are given.
 */
public abstract class RemoteProxy implements IInterface {
   private final IBinder binder;
   private final String descriptor;

   protected RemoteProxy(IBinder binder, String descriptor) {
      this.binder = binder;
      this.descriptor = descriptor;
   }

   /**
    * Writes the interface token first so the receiving stub's enforceInterface accepts it. The
    * caller appends arguments and must not reuse the parcel after a transact call.
    */
   protected final Parcel obtainRequestParcel() {
      Parcel data = Parcel.obtain();
      data.writeInterfaceToken(this.descriptor);
      return data;
   }

   @Override
   public final IBinder asBinder() {
      return this.binder;
   }

   // Always sends transaction code 2; the returned reply is left for the caller to recycle.
   protected final Parcel transactForResult(int code, Parcel data) throws RemoteException {
      Parcel reply = Parcel.obtain();

      try {
         this.binder.transact(2, data, reply, 0);
         reply.readException();
      } catch (RuntimeException e) {
         // A runtime failure frees the reply here, because the caller never receives it.
         reply.recycle();
         throw e;
      } finally {
         data.recycle();
      }

      return reply;
   }

   protected final void transact(int code, Parcel data) throws RemoteException {
      Parcel reply = Parcel.obtain();

      try {
         this.binder.transact(code, data, reply, 0);
         reply.readException();
      } finally {
         data.recycle();
         reply.recycle();
      }
   }

   // One-way call with transaction code 1; no reply is read.
   protected final void transactOneway(int code, Parcel data) {
      try {
         try {
            // Flag 1 is IBinder.FLAG_ONEWAY, so there is no reply parcel.
            this.binder.transact(1, data, (Parcel)null, 1);
         } finally {
            data.recycle();
         }
      } catch (Throwable thrown) {
         // Any checked exception from transact, such as RemoteException, propagates unchanged.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
