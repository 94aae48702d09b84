/*
 * Stores the class-name string that keys BindsModule's CreateTourViewModel entry in the ViewModel
 * map.
 */
package com.lanvotia.anyaudioguide.viewmodel;

public final class CreateTourViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel";

  static CreateTourViewModel keepFieldType;
}
