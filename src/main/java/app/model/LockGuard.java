/*
 * Wraps a Lock for try-with-resources: acquire locks and returns this guard, and close unlocks it.
 */
package app.model;

import java.util.concurrent.locks.Lock;

public class LockGuard implements AutoCloseable {

  private Lock lock;

  public LockGuard(Lock lock) {
    this.lock = lock;
  }

  public LockGuard acquire() {
    lock.lock();
    return this;
  }

  @Override
  public void close() {
    lock.unlock();
  }

}
