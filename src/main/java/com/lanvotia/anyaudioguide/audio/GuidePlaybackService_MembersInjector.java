/*
 * Sets the inlineAudioPlayer and log fields of an already constructed GuidePlaybackService.
 * injectMembers() resolves one value from each provider and writes it through the static inject
 * methods. Those methods assign the fields directly, so the fields must stay visible within this
 * package.
 */
package com.lanvotia.anyaudioguide.audio;

import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class GuidePlaybackService_MembersInjector implements MembersInjector<GuidePlaybackService> {
  private final Provider<InlineAudioPlayer> inlineAudioPlayerProvider;

  private final Provider<AppLogger> logProvider;

  private GuidePlaybackService_MembersInjector(
      Provider<InlineAudioPlayer> inlineAudioPlayerProvider, Provider<AppLogger> logProvider) {
    this.inlineAudioPlayerProvider = inlineAudioPlayerProvider;
    this.logProvider = logProvider;
  }

  @Override
  public void injectMembers(GuidePlaybackService instance) {
    // The player is assigned before the logger. Until injectMembers() returns, code in the service
    // must not rely on either field.
    injectInlineAudioPlayer(instance, inlineAudioPlayerProvider.get());
    injectLog(instance, logProvider.get());
  }

  public static MembersInjector<GuidePlaybackService> create(
      Provider<InlineAudioPlayer> inlineAudioPlayerProvider, Provider<AppLogger> logProvider) {
    return new GuidePlaybackService_MembersInjector(inlineAudioPlayerProvider, logProvider);
  }

  public static void injectInlineAudioPlayer(GuidePlaybackService instance,
      InlineAudioPlayer inlineAudioPlayer) {
    instance.inlineAudioPlayer = inlineAudioPlayer;
  }

  public static void injectLog(GuidePlaybackService instance, AppLogger log) {
    instance.log = log;
  }
}
