package com.lanvotia.anyaudioguide.viewmodel;

/**
 * Holds the class name used as the lazy map key for the {@link dagger.multibindings.IntoMap}
 * binding of {@link ProfileHubViewModel}.
 */
public final class ProfileHubViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must stay equal to ProfileHubViewModel's fully qualified name. A rename or package move must
   * update it.
   */
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.ProfileHubViewModel";

  static ProfileHubViewModel keepFieldType;
}
