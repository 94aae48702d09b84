/*
 * Holds the class-name string under which KeyModule's marker entry for AuthViewModel is keyed.
 */
package com.lanvotia.anyaudioguide.viewmodel;

public final class AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.AuthViewModel";

  static AuthViewModel keepFieldType;
}
