// Stand-in for the head unit's SDK: events of the car adapter.
package com.renrinix.asteroid.tools;

public interface MultiCCInterface {
	void onBeep(Integer beep);

	void onCarModel(MulticcAdapterInfo.ADAPTER_CAR_MODEL model);

	void onConnected();

	void onDectectionInProgress();

	void onDialRqst(String number);

	void onDisConnected();

	void onExit();

	void onIncompatibility();

	void onInterfaceType(MulticcAdapterInfo.ADAPTER_MODEL model);

	void onNotFound();

	void onParkingBreakChange(boolean engaged);

	void onParkingInfo(Integer i0, Integer i1, Integer i2, Integer i3, Integer i4, Integer i5,
			Integer i6, Integer i7);

	void onRearGearChange(boolean engaged);

	void onMultiCCDestroy();

	void onSpeedChange(int speed);

	void onUnikaHeadLightsChange(boolean on, int level);

	void onUpdateNeeded();

	void onUpdateProgress(int done, int total);

	void onUpdateStatus(MultiCC.ADAPTER_UPDATE_STATUS status);

	void onVersionInfo(Integer version);
}
