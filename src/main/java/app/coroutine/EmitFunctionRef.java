package app.coroutine;

import n5.q_2;

import o5.j_2;

final class EmitFunctionRef extends j_2 implements q_2 {
   public static final EmitFunctionRef INSTANCE = new EmitFunctionRef();

   EmitFunctionRef() {
      // Arity 3 matches the three arguments taken by i. The strings name the referenced emit
      // method.
      super(3, y5.d_2.class, "emit", "emit(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0);
   }

   @Override
   public Object i(Object collector, Object value, Object continuation) {
      // Arguments of any other type throw ClassCastException here.
      return this.invoke((y5.d_2) collector, value, (f5.d_2) continuation);
   }

   public final Object invoke(y5.d_2 flowCollector, Object value, f5.d_2 continuation) {
      return flowCollector.c(value, continuation);
   }
}
