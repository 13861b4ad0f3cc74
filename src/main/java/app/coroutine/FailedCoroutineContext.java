package app.coroutine;

import f5.g_2;

import n5.p_2;

// Keeps a failure next to the context it delegates to.
public final class FailedCoroutineContext implements g_2 {
   public final Throwable failure;
   private final g_2 delegate;

   public FailedCoroutineContext(Throwable failure, g_2 delegate) {
      this.failure = failure;
      this.delegate = delegate;
   }

   /**
    * All four members forward to delegate unchanged. failure is never consulted by them and is
    * read only through the public field.
    */
   @Override
   public g_2 A(g_2.c_2 key) {
      return this.delegate.A(key);
   }

   @Override
   public g_2 D(g_2 context) {
      return this.delegate.D(context);
   }

   @Override
   public g_2.b_2 a(g_2.c_2 key) {
      return this.delegate.a(key);
   }

   @Override
   public Object p(Object initial, p_2 operation) {
      return this.delegate.p(initial, operation);
   }
}
