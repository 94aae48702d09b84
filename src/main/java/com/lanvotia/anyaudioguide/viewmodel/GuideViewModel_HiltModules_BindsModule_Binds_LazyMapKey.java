/*
 * Holds the class-name string behind BindsModule's lazy map key and keeps GuideViewModel
 * referenced through a typed field.
 */
package com.lanvotia.anyaudioguide.viewmodel;

public final class GuideViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.GuideViewModel";

  static GuideViewModel keepFieldType;
}
