package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the class name used as the lazy map key for the {@link dagger.multibindings.IntoMap}
 * binding of {@link ProfileHubViewModel}.
 */
public final class ProfileHubViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Uses the same name as the BindsModule key, so both map entries refer to one class.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.ProfileHubViewModel";

  static ProfileHubViewModel keepFieldType;
}
