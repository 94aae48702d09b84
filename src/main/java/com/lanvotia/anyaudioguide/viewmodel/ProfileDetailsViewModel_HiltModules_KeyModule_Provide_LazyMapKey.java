package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the class name used as the lazy map key for the {@link dagger.multibindings.IntoMap}
 * binding of {@link ProfileDetailsViewModel}.
 */
public final class ProfileDetailsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match the BindsModule key name, since both entries describe the same view model class.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel";

  static ProfileDetailsViewModel keepFieldType;
}
