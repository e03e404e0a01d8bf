/*
 * Builds the Retrofit instance by passing a kotlinx Json and an OkHttpClient, each resolved from
 * its provider on every get(), to AppModule.INSTANCE.retrofit. The static retrofit method makes
 * the call and rejects a null result. AppModule_RouteApiFactory consumes Retrofit values through
 * its provider.
 */
package pl.daltevo.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AppModule_RetrofitFactory implements Factory<Retrofit> {
  private final Provider<Json> jsonProvider;

  private final Provider<OkHttpClient> clientProvider;

  public AppModule_RetrofitFactory(Provider<Json> jsonProvider,
      Provider<OkHttpClient> clientProvider) {
    this.jsonProvider = jsonProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public Retrofit get() {
    // The Json provider is asked before the client provider because arguments are evaluated left
    // to right, and neither result is cached here.
    return retrofit(jsonProvider.get(), clientProvider.get());
  }

  public static AppModule_RetrofitFactory create(Provider<Json> jsonProvider,
      Provider<OkHttpClient> clientProvider) {
    return new AppModule_RetrofitFactory(jsonProvider, clientProvider);
  }

  public static Retrofit retrofit(Json json, OkHttpClient client) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.retrofit(json, client));
  }
}
