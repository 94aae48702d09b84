/*
 * Fills the store, downloader and log fields of an existing UpdateInstallReceiver rather than
 * constructing one. injectMembers resolves each provider and hands the value to the matching
 * static inject method, which assigns the field directly.
 */
package com.lanvotia.anyaudioguide.data.update;

import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class UpdateInstallReceiver_MembersInjector implements MembersInjector<UpdateInstallReceiver> {
  private final Provider<AppUpdateStore> storeProvider;

  private final Provider<AppUpdateDownloader> downloaderProvider;

  private final Provider<AppLogger> logProvider;

  private UpdateInstallReceiver_MembersInjector(Provider<AppUpdateStore> storeProvider,
      Provider<AppUpdateDownloader> downloaderProvider, Provider<AppLogger> logProvider) {
    this.storeProvider = storeProvider;
    this.downloaderProvider = downloaderProvider;
    this.logProvider = logProvider;
  }

  @Override
  public void injectMembers(UpdateInstallReceiver instance) {
    injectStore(instance, storeProvider.get());
    injectDownloader(instance, downloaderProvider.get());
    injectLog(instance, logProvider.get());
  }

  public static MembersInjector<UpdateInstallReceiver> create(Provider<AppUpdateStore> storeProvider,
      Provider<AppUpdateDownloader> downloaderProvider, Provider<AppLogger> logProvider) {
    return new UpdateInstallReceiver_MembersInjector(storeProvider, downloaderProvider, logProvider);
  }

  public static void injectStore(UpdateInstallReceiver instance, AppUpdateStore store) {
    // This class assigns the field directly, so it cannot be private in UpdateInstallReceiver;
    // making it private would break compilation here.
    instance.store = store;
  }

  public static void injectDownloader(UpdateInstallReceiver instance,
      AppUpdateDownloader downloader) {
    instance.downloader = downloader;
  }

  public static void injectLog(UpdateInstallReceiver instance, AppLogger log) {
    instance.log = log;
  }
}
