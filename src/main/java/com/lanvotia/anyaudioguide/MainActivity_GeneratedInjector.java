package com.lanvotia.anyaudioguide;

/**
 * Hook the activity component uses to fill the fields of a MainActivity that already exists.
 */
public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
