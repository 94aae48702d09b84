/*
 * Pairs the lazy map key with the view model's class name as a string; keepFieldType is typed as
 * that view model.
 */
package com.lanvotia.anyaudioguide.ui.update;

public final class AppUpdateViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AppUpdateViewModel keepFieldType;

  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.ui.update.AppUpdateViewModel";
}
