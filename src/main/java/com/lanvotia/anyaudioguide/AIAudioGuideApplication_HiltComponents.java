/*
 * Declares one Dagger component per Android scope and links each parent to its child through a
 * small builder module. Each builder module names the child as a subcomponent and binds the
 * child's Builder to Hilt's matching builder interface, so Hilt's managers can ask a parent for a
 * builder without knowing the concrete class. Application-wide modules sit on SingletonC. The
 * ViewModel KeyModules sit on ActivityRetainedC, while the matching BindsModules sit on
 * ViewModelC. So the set of known ViewModel keys lives in the retained scope, and the ViewModel
 * instances are built inside each ViewModel's own component. A new injected Android class or
 * ViewModel needs its injector or modules listed here too.
 */
package com.lanvotia.anyaudioguide;

import com.lanvotia.anyaudioguide.audio.GuidePlaybackService_GeneratedInjector;
import com.lanvotia.anyaudioguide.data.update.AppUpdateDownloadWorker;
import com.lanvotia.anyaudioguide.data.update.UpdateInstallReceiver_GeneratedInjector;
import com.lanvotia.anyaudioguide.di.AppModule;
import com.lanvotia.anyaudioguide.di.DatabaseModule;
import com.lanvotia.anyaudioguide.di.NetworkModule;
import com.lanvotia.anyaudioguide.notifications.BootCompletedReceiver_GeneratedInjector;
import com.lanvotia.anyaudioguide.notifications.GuidePipelineService_GeneratedInjector;
import com.lanvotia.anyaudioguide.notifications.GuideSessionActionReceiver_GeneratedInjector;
import com.lanvotia.anyaudioguide.notifications.HandsFreeListeningService_GeneratedInjector;
import com.lanvotia.anyaudioguide.notifications.TourReminderReceiver_GeneratedInjector;
import com.lanvotia.anyaudioguide.ui.components.CoachEntryPoint;
import com.lanvotia.anyaudioguide.ui.trip.DashboardEntryPoint;
import com.lanvotia.anyaudioguide.ui.update.AppUpdateViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.AccountViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.AllowanceViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.AudioIoViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.AuthViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.CreateTourViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.GuideViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.MapBasemapPrefsViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.ProfileDetailsViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.ProfileHubViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.ProfilePhotoViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.QuickStartViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.SafetyListViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.SettingsViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.SubscriptionViewModel_HiltModules;
import com.lanvotia.anyaudioguide.viewmodel.TourMapViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;
import dagger.hilt.migration.DisableInstallInCheck;

import javax.inject.Singleton;

/**
 * The component hierarchy of the app, as Hilt's root processor lays it out:
 * SingletonC > ActivityRetainedC > ActivityC > FragmentC > ViewWithFragmentC, ActivityC > ViewC,
 * ActivityRetainedC > ViewModelC, SingletonC > ServiceC. DaggerAIAudioGuideApplication_HiltComponents_SingletonC
 * extends each of these types. Each component implements the entry points and injectors
 * installed in it, so Hilt's managers and EntryPointAccessors can cast it to them.
 */
public final class AIAudioGuideApplication_HiltComponents {
  /**
   * Holder for the nested component and module types only; it is never instantiated.
   */
  private AIAudioGuideApplication_HiltComponents() {
  }

  @Module(subcomponents = ActivityRetainedC.class)
  @DisableInstallInCheck
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * Listed on ActivityRetainedC, so each ActivityC is built from the retained component of its
   * activity through ActivityComponentBuilderEntryPoint.
   */
  @Module(subcomponents = ActivityC.class)
  @DisableInstallInCheck
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * Listed on ActivityC; FragmentComponentManager reaches it through the
   * FragmentComponentBuilderEntryPoint that ActivityC implements.
   */
  @Module(subcomponents = FragmentC.class)
  @DisableInstallInCheck
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * Listed on SingletonC, so services hang directly off the application component rather than off
   * any activity.
   */
  @Module(subcomponents = ServiceC.class)
  @DisableInstallInCheck
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  /**
   * Listed on ActivityC, so a ViewC sees activity-scoped bindings but no fragment bindings.
   */
  @Module(subcomponents = ViewC.class)
  @DisableInstallInCheck
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * Listed on ActivityRetainedC, so a ViewModel's component outlives activity recreation just as
   * the retained component does.
   */
  @Module(subcomponents = ViewModelC.class)
  @DisableInstallInCheck
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * Listed on FragmentC, so views created inside a fragment get a component that also sees that
   * fragment's bindings.
   */
  @Module(subcomponents = ViewWithFragmentC.class)
  @DisableInstallInCheck
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  @Component(
      modules = {
          AppModule.class,
          ApplicationContextModule.class,
          DatabaseModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          NetworkModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements AIAudioGuideApplication_GeneratedInjector,
      AppUpdateDownloadWorker.Deps,
      UpdateInstallReceiver_GeneratedInjector,
      BootCompletedReceiver_GeneratedInjector,
      GuideSessionActionReceiver_GeneratedInjector,
      TourReminderReceiver_GeneratedInjector,
      CoachEntryPoint,
      DashboardEntryPoint,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements GuidePlaybackService_GeneratedInjector,
      GuidePipelineService_GeneratedInjector,
      HandsFreeListeningService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    /**
     * The builder interfaces add nothing. The setters each one needs, such as the service or
     * activity instance to bind, come from the Hilt builder interface it extends.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Subcomponent(
      modules = {
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          AccountViewModel_HiltModules.KeyModule.class,
          AllowanceViewModel_HiltModules.KeyModule.class,
          AppUpdateViewModel_HiltModules.KeyModule.class,
          AudioIoViewModel_HiltModules.KeyModule.class,
          AuthViewModel_HiltModules.KeyModule.class,
          CreateTourViewModel_HiltModules.KeyModule.class,
          GuideViewModel_HiltModules.KeyModule.class,
          MapBasemapPrefsViewModel_HiltModules.KeyModule.class,
          ProfileDetailsViewModel_HiltModules.KeyModule.class,
          ProfileHubViewModel_HiltModules.KeyModule.class,
          ProfilePhotoViewModel_HiltModules.KeyModule.class,
          QuickStartViewModel_HiltModules.KeyModule.class,
          SafetyListViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          SubscriptionViewModel_HiltModules.KeyModule.class,
          TourMapViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Built once for each ViewModel created. HiltViewModelFactory reads the ViewModel provider map
   * from this component through ViewModelFactoriesEntryPoint, and each BindsModule adds one entry
   * to that map.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          AccountViewModel_HiltModules.BindsModule.class,
          AllowanceViewModel_HiltModules.BindsModule.class,
          AppUpdateViewModel_HiltModules.BindsModule.class,
          AudioIoViewModel_HiltModules.BindsModule.class,
          AuthViewModel_HiltModules.BindsModule.class,
          CreateTourViewModel_HiltModules.BindsModule.class,
          GuideViewModel_HiltModules.BindsModule.class,
          MapBasemapPrefsViewModel_HiltModules.BindsModule.class,
          ProfileDetailsViewModel_HiltModules.BindsModule.class,
          ProfileHubViewModel_HiltModules.BindsModule.class,
          ProfilePhotoViewModel_HiltModules.BindsModule.class,
          QuickStartViewModel_HiltModules.BindsModule.class,
          SafetyListViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          SubscriptionViewModel_HiltModules.BindsModule.class,
          TourMapViewModel_HiltModules.BindsModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * MainActivity_GeneratedInjector is the only activity injector on this component, so
   * MainActivity is the only activity it can inject. DefaultViewModelFactories.ActivityEntryPoint
   * is what Hilt_MainActivity.getDefaultViewModelProviderFactory needs from this component.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Has no modules; a view injected here sees activity and singleton bindings only.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Exposes the fragment ViewModel factory entry point and the builder for ViewWithFragmentC; no
   * fragment injectors are listed here.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }
}
