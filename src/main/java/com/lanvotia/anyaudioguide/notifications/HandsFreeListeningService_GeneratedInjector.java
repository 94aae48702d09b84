/*
 * Declares one method through which a component fills a HandsFreeListeningService's injected
 * fields.
 */
package com.lanvotia.anyaudioguide.notifications;

public interface HandsFreeListeningService_GeneratedInjector {
  void injectHandsFreeListeningService(HandsFreeListeningService service);
}
