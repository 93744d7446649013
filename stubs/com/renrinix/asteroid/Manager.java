// Stand-in for the head unit's SDK: a manager that becomes ready.
package com.renrinix.asteroid;

import java.util.ArrayList;

public abstract class Manager {
	private final ArrayList<ManagerObserverInterface> mObservers = new ArrayList<ManagerObserverInterface>();
	private volatile boolean mReady;

	public synchronized void addManagerObserver(ManagerObserverInterface observer) {
		if (!mObservers.contains(observer)) {
			mObservers.add(observer);
		}
	}

	public synchronized void deleteManagerObserver(ManagerObserverInterface observer) {
		mObservers.remove(observer);
	}

	public boolean isManagerReady() {
		return mReady;
	}

	protected void setManagerReady(boolean ready) {
		mReady = ready;
		ManagerObserverInterface[] observers;
		synchronized (this) {
			observers = mObservers.toArray(new ManagerObserverInterface[0]);
		}
		for (ManagerObserverInterface o : observers) {
			o.onManagerReady(ready, this);
		}
	}
}
