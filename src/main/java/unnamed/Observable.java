/*
 * Notifies registered Visitor listeners once per enable. notifyListeners snapshots the list under
 * the lock and disables itself, then calls accept outside the lock, newest listener first, passing
 * this object rather than the event.
 */
package unnamed;

/**
 * 观察者模式 - 被观察者
 */
public class Observable {
	private boolean enabled = false;
	private ObjectList listeners;

	public Observable() {
		listeners = new ObjectList();
	}

	public synchronized void addListener(Visitor listener) {
		if (listener == null)
			throw new NullPointerException();
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public final synchronized void enable() {
		enabled = true;
	}

	public final synchronized void disable() {
		enabled = false;
	}

	public final void notifyListeners(Object event) {
		Object[] listeners;
		synchronized (this) {
			if (!enabled)
				return;
			listeners = this.listeners.toArray();
			disable();
		}
		for (int i = listeners.length - 1; i >= 0; i--) {
			((Visitor) listeners[i]).accept(this);
		}
	}

	public final void notifyChanged() {
		notifyListeners(null);
	}
}
