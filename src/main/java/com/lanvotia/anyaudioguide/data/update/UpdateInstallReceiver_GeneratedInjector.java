/*
 * Declares a single method for filling an UpdateInstallReceiver's injected fields.
 */
package com.lanvotia.anyaudioguide.data.update;

public interface UpdateInstallReceiver_GeneratedInjector {
  void injectUpdateInstallReceiver(UpdateInstallReceiver updateInstallReceiver);
}
