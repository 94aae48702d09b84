package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the class name used as the lazy map key for the {@link dagger.multibindings.IntoMap}
 * binding of {@link ProfileDetailsViewModel}.
 */
public final class ProfileDetailsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal ProfileDetailsViewModel's fully qualified name, since lookups in the lazy-keyed map
   * use this string.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel";

  static ProfileDetailsViewModel keepFieldType;
}
