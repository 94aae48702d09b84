package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the lazy class key name of {@link SafetyListViewModel} for the ViewModel multibinding.
 */
public final class SafetyListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Same string as the BindsModule key class; both must follow SafetyListViewModel's name.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.SafetyListViewModel";

  static SafetyListViewModel keepFieldType;
}
