/*
 * Gets the SavedRouteDao from a RowerDatabase through AppModule.INSTANCE.savedRouteDao, with the
 * database taken from dbProvider on each get(). The database comes from whatever dbProvider
 * supplies, and nothing in this factory caches either the database or the DAO.
 */
package pl.daltevo.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import pl.daltevo.app.data.db.RowerDatabase;
import pl.daltevo.app.data.db.SavedRouteDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AppModule_SavedRouteDaoFactory implements Factory<SavedRouteDao> {
  private final Provider<RowerDatabase> dbProvider;

  public AppModule_SavedRouteDaoFactory(Provider<RowerDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SavedRouteDao get() {
    return savedRouteDao(dbProvider.get());
  }

  public static AppModule_SavedRouteDaoFactory create(Provider<RowerDatabase> dbProvider) {
    return new AppModule_SavedRouteDaoFactory(dbProvider);
  }

  public static SavedRouteDao savedRouteDao(RowerDatabase db) {
    // A null from the module method becomes a NullPointerException here, rather than a null DAO
    // reaching the code that injects it.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.savedRouteDao(db));
  }
}
