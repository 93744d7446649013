// Stand-in for the head unit's SDK: a listener of host system events.
package com.renrinix.hsti;

import com.renrinix.hsti.router.GenericSystemEvt;

public interface SysListener {
	void onSysEvt(GenericSystemEvt event);
}
