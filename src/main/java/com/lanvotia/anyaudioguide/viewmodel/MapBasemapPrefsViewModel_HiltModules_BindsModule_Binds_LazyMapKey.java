package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the class name used as the lazy map key for the {@link dagger.multibindings.IntoMap}
 * binding of {@link MapBasemapPrefsViewModel}.
 */
public final class MapBasemapPrefsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal MapBasemapPrefsViewModel's fully qualified name, since the map key is this string.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.MapBasemapPrefsViewModel";

  static MapBasemapPrefsViewModel keepFieldType;
}
