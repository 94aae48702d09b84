/*
 * Declares one method that fills a GuidePlaybackService's injected fields.
 */
package com.lanvotia.anyaudioguide.audio;

public interface GuidePlaybackService_GeneratedInjector {
  void injectGuidePlaybackService(GuidePlaybackService guidePlaybackService);
}
