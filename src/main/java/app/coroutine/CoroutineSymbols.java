package app.coroutine;

import kotlinx.coroutines.internal.Symbol;

public abstract class CoroutineSymbols {
   public static final Symbol NULL_SYMBOL;
   public static final Symbol UNINITIALIZED_SYMBOL;
   public static final Symbol DONE_SYMBOL;

   static {
      // Symbols are told apart by identity, so compare them with == against these instances.
      NULL_SYMBOL = new Symbol("NULL");
      UNINITIALIZED_SYMBOL = new Symbol("UNINITIALIZED");
      DONE_SYMBOL = new Symbol("DONE");
   }
}
