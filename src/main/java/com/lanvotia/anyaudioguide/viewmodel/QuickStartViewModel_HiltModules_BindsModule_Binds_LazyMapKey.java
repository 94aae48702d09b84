package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the class name used as the lazy map key for the {@link dagger.multibindings.IntoMap}
 * binding of {@link QuickStartViewModel}.
 */
public final class QuickStartViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal QuickStartViewModel's fully qualified name, since lookups in the lazy-keyed map use
   * this string.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.QuickStartViewModel";

  static QuickStartViewModel keepFieldType;
}
