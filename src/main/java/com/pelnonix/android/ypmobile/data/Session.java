/*
 * Base for session objects that notify registered listeners when a named property changes,
 * dispatching from the main looper thread.
 */
package com.pelnonix.android.ypmobile.data;

import android.os.Looper;

import com.pelnonix.android.data.DataBlob;
import com.pelnonix.android.task.Tasks;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class Session extends DataBlob {
  public static interface Listener {
    public void onSessionChanged(Session session, String property);
  }

  /**
   * The listeners are held in a HashSet, so adding the same listener twice registers it only once.
   */
  private final Set m_listeners = new HashSet();

  public void addListener(Listener listener) {
    m_listeners.add(listener);
  }

  protected void fireSessionChange(String property) {
    Runnable r = new NotifyRunner(property);
    // On the main looper thread, listeners run synchronously before fireSessionChange returns.
    // From any other thread, the notification is handed to Tasks.execUI instead.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      r.run();
    } else {
      Tasks.execUI(r);
    }
  }

  public void removeListener(Listener listener) {
    m_listeners.remove(listener);
  }

  private class NotifyRunner implements Runnable {
    private final String m_property;
    public NotifyRunner(String property) {
      m_property = property;
    }

    @Override
    public void run() {
      // iterate over a copy so listeners may unregister during notification
      for (Iterator i = new HashSet(m_listeners).iterator(); i.hasNext();) {
        Listener l = (Listener) i.next();
        l.onSessionChanged(Session.this, m_property);
      }
    }
  }
}
