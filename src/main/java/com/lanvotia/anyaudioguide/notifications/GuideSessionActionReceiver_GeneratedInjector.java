package com.lanvotia.anyaudioguide.notifications;

/**
 * Implemented by the component so the platform-created action receiver gets its fields set.
 */
public interface GuideSessionActionReceiver_GeneratedInjector {
  void injectGuideSessionActionReceiver(GuideSessionActionReceiver broadcastReceiver);
}
