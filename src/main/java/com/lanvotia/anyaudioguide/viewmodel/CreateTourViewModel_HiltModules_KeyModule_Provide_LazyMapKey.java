/*
 * Stores the class-name string that keys KeyModule's marker entry for CreateTourViewModel in the
 * map.
 */
package com.lanvotia.anyaudioguide.viewmodel;

public final class CreateTourViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel";

  static CreateTourViewModel keepFieldType;
}
