/*
 * Declares one method through which a component fills a TourReminderReceiver's injected fields.
 */
package com.lanvotia.anyaudioguide.notifications;

public interface TourReminderReceiver_GeneratedInjector {
  void injectTourReminderReceiver(TourReminderReceiver broadcastReceiver);
}
