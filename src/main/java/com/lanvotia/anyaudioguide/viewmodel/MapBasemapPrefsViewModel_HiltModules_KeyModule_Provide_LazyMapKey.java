package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the class name used as the lazy map key for the {@link dagger.multibindings.IntoMap}
 * binding of {@link MapBasemapPrefsViewModel}.
 */
public final class MapBasemapPrefsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match the BindsModule key name and MapBasemapPrefsViewModel's fully qualified name.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.MapBasemapPrefsViewModel";

  static MapBasemapPrefsViewModel keepFieldType;
}
