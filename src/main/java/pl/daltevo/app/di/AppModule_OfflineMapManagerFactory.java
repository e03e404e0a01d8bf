/*
 * Produces an OfflineMapManager through AppModule.INSTANCE.offlineMapManager rather than through
 * the class constructor. It takes a Context, an OkHttpClient and an OfflineRouter from providers.
 * Each get() resolves all three and forwards them to the static offlineMapManager method, which
 * checks the result for null before returning it. Any reuse of the manager comes from the module
 * method or from the providers, not from this factory.
 */
package pl.daltevo.app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import pl.daltevo.app.data.repo.OfflineMapManager;
import pl.daltevo.app.data.repo.OfflineRouter;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AppModule_OfflineMapManagerFactory implements Factory<OfflineMapManager> {
  private final Provider<Context> ctxProvider;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<OfflineRouter> routerProvider;

  public AppModule_OfflineMapManagerFactory(Provider<Context> ctxProvider,
      Provider<OkHttpClient> clientProvider, Provider<OfflineRouter> routerProvider) {
    this.ctxProvider = ctxProvider;
    this.clientProvider = clientProvider;
    this.routerProvider = routerProvider;
  }

  @Override
  public OfflineMapManager get() {
    return offlineMapManager(ctxProvider.get(), clientProvider.get(), routerProvider.get());
  }

  public static AppModule_OfflineMapManagerFactory create(Provider<Context> ctxProvider,
      Provider<OkHttpClient> clientProvider, Provider<OfflineRouter> routerProvider) {
    return new AppModule_OfflineMapManagerFactory(ctxProvider, clientProvider, routerProvider);
  }

  public static OfflineMapManager offlineMapManager(Context ctx, OkHttpClient client,
      OfflineRouter router) {
    // If the module method returns null, the call fails here with a NullPointerException instead
    // of failing later inside a consumer.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.offlineMapManager(ctx, client, router));
  }
}
