// Stand-in for the head unit's SDK: what a car adapter reports.
package com.renrinix.asteroid.tools;

public class MulticcAdapterInfo {
	public enum ADAPTER_CAR_MODEL { UNKNOWN, OTHER }

	public enum ADAPTER_MODEL { UNKNOWN, UNIKA }
}
