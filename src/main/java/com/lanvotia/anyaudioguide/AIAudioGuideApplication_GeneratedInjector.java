package com.lanvotia.anyaudioguide;

/**
 * Hook the application component uses to fill the application's fields.
 */
public interface AIAudioGuideApplication_GeneratedInjector {
  void injectAIAudioGuideApplication(AIAudioGuideApplication aIAudioGuideApplication);
}
