/*
 * Turns a Retrofit instance into the RouteApi service by calling AppModule.INSTANCE.routeApi with
 * whatever retrofitProvider returns. Each get() asks the provider again, so repeated calls share
 * one Retrofit only if that provider shares it.
 */
package pl.daltevo.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import pl.daltevo.app.data.api.RouteApi;

import retrofit2.Retrofit;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AppModule_RouteApiFactory implements Factory<RouteApi> {
  private final Provider<Retrofit> retrofitProvider;

  public AppModule_RouteApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public RouteApi get() {
    return routeApi(retrofitProvider.get());
  }

  public static AppModule_RouteApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_RouteApiFactory(retrofitProvider);
  }

  public static RouteApi routeApi(Retrofit retrofit) {
    // A null service from the module method causes a NullPointerException to be thrown here.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.routeApi(retrofit));
  }
}
