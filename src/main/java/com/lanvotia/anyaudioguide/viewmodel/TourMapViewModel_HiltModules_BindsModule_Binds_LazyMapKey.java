/*
 * Exposes the TourMapViewModel class name as a string for a lazy class-keyed map entry.
 */
package com.lanvotia.anyaudioguide.viewmodel;

public final class TourMapViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TourMapViewModel keepFieldType;

  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.TourMapViewModel";
}
