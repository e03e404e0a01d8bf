/*
 * Provides the RowerDatabase by delegating to AppModule.INSTANCE.database with a Context from
 * ctxProvider. get() resolves the context on every call and routes it through the static database
 * method, which callers can also use without a provider.
 */
package pl.daltevo.app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import pl.daltevo.app.data.db.RowerDatabase;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AppModule_DatabaseFactory implements Factory<RowerDatabase> {
  private final Provider<Context> ctxProvider;

  public AppModule_DatabaseFactory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public RowerDatabase get() {
    return database(ctxProvider.get());
  }

  public static AppModule_DatabaseFactory create(Provider<Context> ctxProvider) {
    return new AppModule_DatabaseFactory(ctxProvider);
  }

  public static RowerDatabase database(Context ctx) {
    // checkNotNullFromProvides turns a null result from the module method into a
    // NullPointerException here, so consumers never receive a null database.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.database(ctx));
  }
}
