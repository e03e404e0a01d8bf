/*
 * Provides a SettingsStore by passing a Context from ctxProvider to
 * AppModule.INSTANCE.settingsStore. It follows the same two-step shape as the other module
 * factories: get() resolves the provider, and the static settingsStore method makes the module
 * call, so it can also be used without a provider.
 */
package pl.daltevo.app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import pl.daltevo.app.data.repo.SettingsStore;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AppModule_SettingsStoreFactory implements Factory<SettingsStore> {
  private final Provider<Context> ctxProvider;

  public AppModule_SettingsStoreFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public SettingsStore get() {
    return settingsStore(ctxProvider.get());
  }

  public static AppModule_SettingsStoreFactory create(Provider<Context> ctxProvider) {
    return new AppModule_SettingsStoreFactory(ctxProvider);
  }

  public static SettingsStore settingsStore(Context ctx) {
    // The null check makes a module method that returns null fail here with a
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.settingsStore(ctx));
  }
}
