/*
 * Fills the commands and log fields of a GuideSessionActionReceiver from Dagger providers. The
 * create method stores one provider for GuideSessionRemoteCommands and one for AppLogger. The
 * injectMembers method takes one value from each and writes it through a static setter.
 */
package com.lanvotia.anyaudioguide.notifications;

import com.lanvotia.anyaudioguide.data.engage.GuideSessionRemoteCommands;
import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class GuideSessionActionReceiver_MembersInjector implements MembersInjector<GuideSessionActionReceiver> {
  private final Provider<GuideSessionRemoteCommands> commandsProvider;

  private final Provider<AppLogger> logProvider;

  private GuideSessionActionReceiver_MembersInjector(
      Provider<GuideSessionRemoteCommands> commandsProvider, Provider<AppLogger> logProvider) {
    this.commandsProvider = commandsProvider;
    this.logProvider = logProvider;
  }

  public static MembersInjector<GuideSessionActionReceiver> create(
      Provider<GuideSessionRemoteCommands> commandsProvider, Provider<AppLogger> logProvider) {
    return new GuideSessionActionReceiver_MembersInjector(commandsProvider, logProvider);
  }

  @Override
  public void injectMembers(GuideSessionActionReceiver instance) {
    injectCommands(instance, commandsProvider.get());
    injectLog(instance, logProvider.get());
  }

  /**
   * Can be called on its own to give a receiver a specific commands object.
   */
  public static void injectCommands(GuideSessionActionReceiver instance,
      GuideSessionRemoteCommands commands) {
    instance.commands = commands;
  }

  public static void injectLog(GuideSessionActionReceiver instance, AppLogger log) {
    instance.log = log;
  }
}
