/*
 * Supplies AudioRecorder objects to Dagger and wires in ten dependencies: a Context, the logger,
 * the RecordingDingPlayer, the AppAudioFocusController, app settings, the AudioIoRouter,
 * BluetoothScoCapture, LiveSileroVadEngine, SherpaShortSttEngine and ShortSttPackManager. create()
 * stores one provider per dependency. get() resolves all of them and passes them to newInstance(),
 * which calls the constructor directly. The parameter order is the same in the private
 * constructor, create(), newInstance() and the AudioRecorder constructor call, so adding or moving
 * a dependency means changing all four together.
 */
package com.lanvotia.anyaudioguide.audio;

import android.content.Context;

import com.lanvotia.anyaudioguide.audio.shortstt.SherpaShortSttEngine;
import com.lanvotia.anyaudioguide.audio.shortstt.ShortSttPackManager;
import com.lanvotia.anyaudioguide.data.local.AppSettingsRepository;
import com.lanvotia.anyaudioguide.logging.AppLogger;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioRecorder_Factory implements Factory<AudioRecorder> {
  private final Provider<Context> contextProvider;

  private final Provider<AppLogger> logProvider;

  private final Provider<RecordingDingPlayer> dingPlayerProvider;

  private final Provider<AppAudioFocusController> appAudioFocusProvider;

  private final Provider<AppSettingsRepository> appSettingsProvider;

  private final Provider<AudioIoRouter> audioIoRouterProvider;

  private final Provider<BluetoothScoCapture> bluetoothScoCaptureProvider;

  private final Provider<LiveSileroVadEngine> sileroVadEngineProvider;

  private final Provider<SherpaShortSttEngine> sherpaEngineProvider;

  private final Provider<ShortSttPackManager> shortSttPackManagerProvider;

  /**
   * Private, so the only way in is create(). The providers are only stored and never queried here,
   * so nothing is resolved until get() runs.
   */
  private AudioRecorder_Factory(Provider<Context> contextProvider, Provider<AppLogger> logProvider,
      Provider<RecordingDingPlayer> dingPlayerProvider,
      Provider<AppAudioFocusController> appAudioFocusProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<AudioIoRouter> audioIoRouterProvider,
      Provider<BluetoothScoCapture> bluetoothScoCaptureProvider,
      Provider<LiveSileroVadEngine> sileroVadEngineProvider,
      Provider<SherpaShortSttEngine> sherpaEngineProvider,
      Provider<ShortSttPackManager> shortSttPackManagerProvider) {
    this.contextProvider = contextProvider;
    this.logProvider = logProvider;
    this.dingPlayerProvider = dingPlayerProvider;
    this.appAudioFocusProvider = appAudioFocusProvider;
    this.appSettingsProvider = appSettingsProvider;
    this.audioIoRouterProvider = audioIoRouterProvider;
    this.bluetoothScoCaptureProvider = bluetoothScoCaptureProvider;
    this.sileroVadEngineProvider = sileroVadEngineProvider;
    this.sherpaEngineProvider = sherpaEngineProvider;
    this.shortSttPackManagerProvider = shortSttPackManagerProvider;
  }

  @Override
  public AudioRecorder get() {
    // All ten providers are asked in argument order on each call, starting with the Context and
    // ending with the ShortSttPackManager. If any provider throws, the exception propagates and no
    // AudioRecorder is constructed.
    return newInstance(contextProvider.get(), logProvider.get(), dingPlayerProvider.get(), appAudioFocusProvider.get(), appSettingsProvider.get(), audioIoRouterProvider.get(), bluetoothScoCaptureProvider.get(), sileroVadEngineProvider.get(), sherpaEngineProvider.get(), shortSttPackManagerProvider.get());
  }

  public static AudioRecorder_Factory create(Provider<Context> contextProvider,
      Provider<AppLogger> logProvider, Provider<RecordingDingPlayer> dingPlayerProvider,
      Provider<AppAudioFocusController> appAudioFocusProvider,
      Provider<AppSettingsRepository> appSettingsProvider,
      Provider<AudioIoRouter> audioIoRouterProvider,
      Provider<BluetoothScoCapture> bluetoothScoCaptureProvider,
      Provider<LiveSileroVadEngine> sileroVadEngineProvider,
      Provider<SherpaShortSttEngine> sherpaEngineProvider,
      Provider<ShortSttPackManager> shortSttPackManagerProvider) {
    return new AudioRecorder_Factory(contextProvider, logProvider, dingPlayerProvider, appAudioFocusProvider, appSettingsProvider, audioIoRouterProvider, bluetoothScoCaptureProvider, sileroVadEngineProvider, sherpaEngineProvider, shortSttPackManagerProvider);
  }

  /**
   * Builds the recorder straight from ready values without providers. Every parameter has a
   * distinct type, so a misordered call fails to compile rather than wiring the wrong object.
   */
  public static AudioRecorder newInstance(Context context, AppLogger log,
      RecordingDingPlayer dingPlayer, AppAudioFocusController appAudioFocus,
      AppSettingsRepository appSettings, AudioIoRouter audioIoRouter,
      BluetoothScoCapture bluetoothScoCapture, LiveSileroVadEngine sileroVadEngine,
      SherpaShortSttEngine sherpaEngine, ShortSttPackManager shortSttPackManager) {
    return new AudioRecorder(context, log, dingPlayer, appAudioFocus, appSettings, audioIoRouter, bluetoothScoCapture, sileroVadEngine, sherpaEngine, shortSttPackManager);
  }
}
