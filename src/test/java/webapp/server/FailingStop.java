package webapp.server;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

/** A context listener of the server's class path that makes the context's stop throw. */
public class FailingStop implements LifecycleListener {
  @Override
  public void lifecycleEvent(LifecycleEvent event) {
    if (Lifecycle.STOP_EVENT.equals(event.getType())) {
      throw new IllegalStateException("stop fails on purpose");
    }
  }
}
