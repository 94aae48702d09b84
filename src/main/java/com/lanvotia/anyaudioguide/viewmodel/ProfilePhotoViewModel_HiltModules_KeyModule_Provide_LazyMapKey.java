package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the class name used as the lazy map key for the {@link dagger.multibindings.IntoMap}
 * binding of {@link ProfilePhotoViewModel}.
 */
public final class ProfilePhotoViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match the BindsModule key name, since both entries describe ProfilePhotoViewModel.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel";

  static ProfilePhotoViewModel keepFieldType;
}
