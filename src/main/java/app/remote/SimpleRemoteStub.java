package app.remote;

import app.base.BaseRemoteStub;

public abstract class SimpleRemoteStub extends BaseRemoteStub {

   protected SimpleRemoteStub() {
      // Every subclass passes 0 to BaseRemoteStub.
      super(0);
   }
}
