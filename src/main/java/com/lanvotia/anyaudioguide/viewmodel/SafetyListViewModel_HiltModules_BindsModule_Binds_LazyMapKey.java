package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the lazy class key name of {@link SafetyListViewModel} for the ViewModel multibinding.
 */
public final class SafetyListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal SafetyListViewModel's fully qualified name, matching the KeyModule key class.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.SafetyListViewModel";

  static SafetyListViewModel keepFieldType;
}
