package app.coroutine;

import n5.q_2;

import o5.v_2;

public abstract class EmitterHolder {
   // The collector's emit method as a three-argument function.
   private static final q_2 emitter = (q_2) v_2.a(EmitFunctionRef.INSTANCE, 3);

   /**
    * Built once when the class loads. Every call returns that same instance.
    */
   public static final q_2 getEmitter() {
      return emitter;
   }
}
