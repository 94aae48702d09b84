/*
 * Declares one method through which a component fills a GuidePipelineService's injected fields.
 */
package com.lanvotia.anyaudioguide.notifications;

public interface GuidePipelineService_GeneratedInjector {
  void injectGuidePipelineService(GuidePipelineService service);
}
