package app.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class ReceiverCompat extends androidx.core.content.a_2 {

   // Passes flag 2 on platforms that accept receiver flags.
   public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
      // Flag 2 is Context.RECEIVER_EXPORTED. Otherwise the two-argument overload registers with no
      // flags.
      return PlatformCheck.isSupported() ? context.registerReceiver(receiver, filter, PlatformCheck.isSupported() ? 2 : 0) : context.registerReceiver(receiver, filter);
   }
}
