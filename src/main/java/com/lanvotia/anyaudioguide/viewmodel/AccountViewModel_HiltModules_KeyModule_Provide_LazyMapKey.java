/*
 * Pairs the lazy map key with the view model's class name as a string; keepFieldType is typed as
 * that view model.
 */
package com.lanvotia.anyaudioguide.viewmodel;

public final class AccountViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static AccountViewModel keepFieldType;

  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.AccountViewModel";
}
