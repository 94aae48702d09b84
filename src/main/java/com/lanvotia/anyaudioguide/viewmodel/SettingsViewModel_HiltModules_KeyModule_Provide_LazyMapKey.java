package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the lazy class key name of {@link SettingsViewModel} for the ViewModel multibinding.
 */
public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Same string as the BindsModule key class; both must follow SettingsViewModel's name.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel";

  static SettingsViewModel keepFieldType;
}
