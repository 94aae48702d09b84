package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the class name used as the lazy map key for the {@link dagger.multibindings.IntoMap}
 * binding of {@link ProfilePhotoViewModel}.
 */
public final class ProfilePhotoViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal ProfilePhotoViewModel's fully qualified name, since the map key is this string.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel";

  static ProfilePhotoViewModel keepFieldType;
}
