/*
 * Assembles AppUpdateCoordinator from six providers: the context, downloader, store, APK
 * installer, in-app updater and logger. create only captures the providers. get resolves all six
 * in a fixed order on every call and passes them to newInstance, which invokes the constructor
 * with no caching, so two get calls give two coordinators.
 */
package com.lanvotia.anyaudioguide.data.update;

import android.content.Context;

import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppUpdateCoordinator_Factory implements Factory<AppUpdateCoordinator> {
  private final Provider<Context> contextProvider;

  private final Provider<AppUpdateDownloader> downloaderProvider;

  private final Provider<AppUpdateStore> storeProvider;

  private final Provider<ApkPackageInstaller> installerProvider;

  private final Provider<PlayInAppUpdater> playInAppUpdaterProvider;

  private final Provider<AppLogger> logProvider;

  private AppUpdateCoordinator_Factory(Provider<Context> contextProvider,
      Provider<AppUpdateDownloader> downloaderProvider, Provider<AppUpdateStore> storeProvider,
      Provider<ApkPackageInstaller> installerProvider,
      Provider<PlayInAppUpdater> playInAppUpdaterProvider, Provider<AppLogger> logProvider) {
    this.contextProvider = contextProvider;
    this.downloaderProvider = downloaderProvider;
    this.storeProvider = storeProvider;
    this.installerProvider = installerProvider;
    this.playInAppUpdaterProvider = playInAppUpdaterProvider;
    this.logProvider = logProvider;
  }

  @Override
  public AppUpdateCoordinator get() {
    // The downloader, store, installer and in-app updater each have their own factory in this
    // package. The Provider objects passed to create decide whether those come back shared or
    // freshly built on each call.
    return newInstance(contextProvider.get(), downloaderProvider.get(), storeProvider.get(), installerProvider.get(), playInAppUpdaterProvider.get(), logProvider.get());
  }

  public static AppUpdateCoordinator_Factory create(Provider<Context> contextProvider,
      Provider<AppUpdateDownloader> downloaderProvider, Provider<AppUpdateStore> storeProvider,
      Provider<ApkPackageInstaller> installerProvider,
      Provider<PlayInAppUpdater> playInAppUpdaterProvider, Provider<AppLogger> logProvider) {
    return new AppUpdateCoordinator_Factory(contextProvider, downloaderProvider, storeProvider, installerProvider, playInAppUpdaterProvider, logProvider);
  }

  /**
   * Can be called directly with collaborators that are already built, bypassing the providers; no
   * argument is checked for null here.
   */
  public static AppUpdateCoordinator newInstance(Context context, AppUpdateDownloader downloader,
      AppUpdateStore store, ApkPackageInstaller installer, PlayInAppUpdater playInAppUpdater,
      AppLogger log) {
    return new AppUpdateCoordinator(context, downloader, store, installer, playInAppUpdater, log);
  }
}
