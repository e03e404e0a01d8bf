/*
 * Assembles a RouteRepository from four dependencies: the remote RouteApi, the SavedRouteDao for
 * stored routes, a kotlinx Json instance and an OfflineRouter. The constructor only keeps the
 * providers. get() resolves all four in argument order and hands them to newInstance, which calls
 * the RouteRepository constructor directly with no null check. Each get() therefore produces a
 * separate repository object.
 */
package pl.daltevo.app.data.repo;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.serialization.json.Json;

import pl.daltevo.app.data.api.RouteApi;
import pl.daltevo.app.data.db.SavedRouteDao;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class RouteRepository_Factory implements Factory<RouteRepository> {
  private final Provider<RouteApi> apiProvider;

  private final Provider<SavedRouteDao> daoProvider;

  private final Provider<Json> jsonProvider;

  private final Provider<OfflineRouter> offlineRouterProvider;

  public RouteRepository_Factory(Provider<RouteApi> apiProvider, Provider<SavedRouteDao> daoProvider,
      Provider<Json> jsonProvider, Provider<OfflineRouter> offlineRouterProvider) {
    this.apiProvider = apiProvider;
    this.daoProvider = daoProvider;
    this.jsonProvider = jsonProvider;
    this.offlineRouterProvider = offlineRouterProvider;
  }

  @Override
  public RouteRepository get() {
    // Nothing here caches the OfflineRouter, so whether this repository shares a router with other
    // objects depends entirely on what offlineRouterProvider returns on each call.
    return newInstance(apiProvider.get(), daoProvider.get(), jsonProvider.get(), offlineRouterProvider.get());
  }

  public static RouteRepository_Factory create(Provider<RouteApi> apiProvider,
      Provider<SavedRouteDao> daoProvider, Provider<Json> jsonProvider,
      Provider<OfflineRouter> offlineRouterProvider) {
    return new RouteRepository_Factory(apiProvider, daoProvider, jsonProvider, offlineRouterProvider);
  }

  public static RouteRepository newInstance(RouteApi api, SavedRouteDao dao, Json json,
      OfflineRouter offlineRouter) {
    return new RouteRepository(api, dao, json, offlineRouter);
  }
}
