/*
 * Builds OfflineMapManager objects by calling its constructor with a Context, an OkHttpClient and
 * an OfflineRouter taken from three providers. The constructor only stores the providers. Each
 * get() resolves all three providers again and passes them to newInstance, so this factory caches
 * nothing and every call yields a new manager.
 */
package pl.daltevo.app.data.repo;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class OfflineMapManager_Factory implements Factory<OfflineMapManager> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpProvider;

  private final Provider<OfflineRouter> offlineRouterProvider;

  public OfflineMapManager_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpProvider, Provider<OfflineRouter> offlineRouterProvider) {
    this.contextProvider = contextProvider;
    this.httpProvider = httpProvider;
    this.offlineRouterProvider = offlineRouterProvider;
  }

  @Override
  public OfflineMapManager get() {
    // Java evaluates arguments left to right, so the context provider is asked first, then the
    // HTTP client provider, then the router provider.
    return newInstance(contextProvider.get(), httpProvider.get(), offlineRouterProvider.get());
  }

  public static OfflineMapManager_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpProvider, Provider<OfflineRouter> offlineRouterProvider) {
    return new OfflineMapManager_Factory(contextProvider, httpProvider, offlineRouterProvider);
  }

  public static OfflineMapManager newInstance(Context context, OkHttpClient http,
      OfflineRouter offlineRouter) {
    return new OfflineMapManager(context, http, offlineRouter);
  }
}
