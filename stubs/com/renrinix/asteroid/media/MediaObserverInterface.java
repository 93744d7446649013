// Stand-in for the head unit's SDK: told of sources and playback.
package com.renrinix.asteroid.media;

import com.renrinix.asteroid.audio.service.Metadata;
import com.renrinix.asteroid.audio.service.PlayerInfo;
import com.renrinix.asteroid.audio.service.Source;

public interface MediaObserverInterface {
	void onCreatingSource(Source source);

	void onManagerDestroyed(Object manager);

	void onMetadataChanged(Metadata metadata, int mask);

	void onModeChanged(int mode, int mask);

	void onPlayerInfoChanged(PlayerInfo info, int mask);

	void onPlayerStatus(Source source, PlayerInfo info, Metadata metadata);

	void onPreparingSource(Source source);

	void onSourceChanged(Source source);

	void onSourceError(Source source);

	void onSourceReady(Source source);

	void onSourceRemoved(Source source);

	void onSourceUpdated(Source source);

	void onStateChanged(PlayerInfo info);

	void onTrackProgress(int position, int duration);
}
