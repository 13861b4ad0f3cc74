package app.coroutine;

import f5.d_2;
import f5.g_2;
import f5.h_2;

final class EmptyContinuation implements d_2 {
   /**
    * One shared instance. Results passed to h are discarded.
    */
   public static final EmptyContinuation INSTANCE = new EmptyContinuation();
   private static final g_2 emptyContext;

   static {
      emptyContext = h_2.i;
   }

   private EmptyContinuation() {
   }

   @Override
   public g_2 b() {
      return emptyContext;
   }

   @Override
   public void h(Object result) {
   }
}
