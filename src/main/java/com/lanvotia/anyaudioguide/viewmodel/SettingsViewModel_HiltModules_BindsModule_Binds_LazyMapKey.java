package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the lazy class key name of {@link SettingsViewModel} for the ViewModel multibinding.
 */
public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal SettingsViewModel's fully qualified name, matching the KeyModule key class.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel";

  static SettingsViewModel keepFieldType;
}
