/*
 * Declares one method through which a component fills a BootCompletedReceiver's injected fields.
 */
package com.lanvotia.anyaudioguide.notifications;

public interface BootCompletedReceiver_GeneratedInjector {
  void injectBootCompletedReceiver(BootCompletedReceiver broadcastReceiver);
}
