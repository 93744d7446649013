// Stand-in for the head unit's SDK: told when a manager is ready.
package com.renrinix.asteroid;

public interface ManagerObserverInterface {
	void onManagerReady(boolean isReady, Manager manager);
}
