/*
 * Obtains OfflineRouter instances from AppModule.INSTANCE.offlineRouter, passing it a Context and
 * an OkHttpClient resolved from the providers on each get(). The static offlineRouter method holds
 * both the module call and the null check. The provider path and direct callers therefore get the
 * same behaviour.
 */
package pl.daltevo.app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import pl.daltevo.app.data.repo.OfflineRouter;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AppModule_OfflineRouterFactory implements Factory<OfflineRouter> {
  private final Provider<Context> ctxProvider;

  private final Provider<OkHttpClient> clientProvider;

  public AppModule_OfflineRouterFactory(Provider<Context> ctxProvider,
      Provider<OkHttpClient> clientProvider) {
    this.ctxProvider = ctxProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public OfflineRouter get() {
    return offlineRouter(ctxProvider.get(), clientProvider.get());
  }

  public static AppModule_OfflineRouterFactory create(Provider<Context> ctxProvider,
      Provider<OkHttpClient> clientProvider) {
    return new AppModule_OfflineRouterFactory(ctxProvider, clientProvider);
  }

  public static OfflineRouter offlineRouter(Context ctx, OkHttpClient client) {
    // A module method that returns null makes this throw a NullPointerException at injection time,
    // rather than handing null to whatever depends on the router.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.offlineRouter(ctx, client));
  }
}
