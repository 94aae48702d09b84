/*
 * Pairs the lazy map key with the view model's class name as a string; keepFieldType is typed as
 * that view model.
 */
package com.lanvotia.anyaudioguide.viewmodel;

public final class AllowanceViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AllowanceViewModel keepFieldType;

  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.AllowanceViewModel";
}
