/*
 * Supplies the OkHttpClient from AppModule.INSTANCE.okHttp(). With no inputs, the factory itself
 * is one shared object returned by create(), yet each get() still calls the module method again.
 */
package pl.daltevo.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AppModule_OkHttpFactory implements Factory<OkHttpClient> {
  @Override
  public OkHttpClient get() {
    return okHttp();
  }

  public static AppModule_OkHttpFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static OkHttpClient okHttp() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.okHttp());
  }

  // INSTANCE is built the first time create() reads it. The JVM initializes a class only once, so
  // every create() call returns the same factory.
  private static final class InstanceHolder {
    private static final AppModule_OkHttpFactory INSTANCE = new AppModule_OkHttpFactory();
  }
}
