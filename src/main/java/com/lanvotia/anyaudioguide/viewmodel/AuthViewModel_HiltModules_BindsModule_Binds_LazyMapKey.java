/*
 * Holds the class-name string under which BindsModule's AuthViewModel map entry is keyed.
 */
package com.lanvotia.anyaudioguide.viewmodel;

public final class AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.AuthViewModel";

  static AuthViewModel keepFieldType;
}
