package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the lazy class key name of {@link QuickStartViewModel} for the ViewModel multibinding.
 */
public final class QuickStartViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Typed field keeps QuickStartViewModel referenced, since the key itself is only a string.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.QuickStartViewModel";

  static QuickStartViewModel keepFieldType;
}
