/*
 * Exposes the SubscriptionViewModel class name as a string for a lazy class-keyed map entry.
 */
package com.lanvotia.anyaudioguide.viewmodel;

public final class SubscriptionViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SubscriptionViewModel keepFieldType;

  public static String lazyClassKeyName = "com.lanvotia.anyaudioguide.viewmodel.SubscriptionViewModel";
}
