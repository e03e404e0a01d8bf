/*
 * Supplies OfflineRouter objects by passing a Context and an OkHttpClient from two providers to
 * the OfflineRouter constructor. create() wraps the providers once. Every get() asks both
 * providers again and builds a new router, so any reuse has to come from the providers themselves.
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
public final class OfflineRouter_Factory implements Factory<OfflineRouter> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> httpProvider;

  public OfflineRouter_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpProvider) {
    this.contextProvider = contextProvider;
    this.httpProvider = httpProvider;
  }

  @Override
  public OfflineRouter get() {
    return newInstance(contextProvider.get(), httpProvider.get());
  }

  public static OfflineRouter_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> httpProvider) {
    return new OfflineRouter_Factory(contextProvider, httpProvider);
  }

  // Lets callers that already hold both dependencies build a router without going through the
  // providers.
  public static OfflineRouter newInstance(Context context, OkHttpClient http) {
    return new OfflineRouter(context, http);
  }
}
