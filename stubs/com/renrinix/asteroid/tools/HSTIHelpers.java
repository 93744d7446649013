// Stand-in for the head unit's SDK: reads the answers of HSTI commands.
package com.renrinix.asteroid.tools;

import com.renrinix.hsti.generated.Command;
import com.renrinix.hsti.generated.Event;

public class HSTIHelpers {
	/** The answer of the synchronous command just sent if its event id is eventId, else null. */
	public static Event getEventType(int eventId, Command cmd) {
		Event answer = cmd == null ? null : cmd.getAnswer();
		return answer != null && answer.getId() == eventId ? answer : null;
	}
}
