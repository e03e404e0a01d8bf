/*
 * Declares the Hilt singletons for the app. One Json and one OkHttpClient are shared by Retrofit,
 * the route API and the offline map and router classes. Hilt builds each provider's parameters
 * first, so OfflineRouter exists before OfflineMapManager even though it is declared later. The
 * settings store and the database get the application context rather than an activity context.
 */
package pl.daltevo.app.di

import android.content.Context
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import pl.daltevo.app.data.api.RouteApi
import pl.daltevo.app.data.db.RowerDatabase
import pl.daltevo.app.data.db.SavedRouteDao
import pl.daltevo.app.data.repo.OfflineMapManager
import pl.daltevo.app.data.repo.OfflineRouter
import pl.daltevo.app.data.repo.SettingsStore
import retrofit2.Retrofit

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides @Singleton
    fun json(): Json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    @Provides @Singleton
    fun okHttp(): OkHttpClient = OkHttpClient.Builder()
        .readTimeout(180, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .build()

    @Provides @Singleton
    fun retrofit(json: Json, client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl((System.getProperty("rower.host") ?: "https://routes.example") + "/")
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    @Provides @Singleton
    fun routeApi(retrofit: Retrofit): RouteApi = retrofit.create(RouteApi::class.java)

    @Provides @Singleton
    fun offlineMapManager(@ApplicationContext ctx: Context, client: OkHttpClient, router: OfflineRouter): OfflineMapManager =
        OfflineMapManager(ctx, client, router)

    @Provides @Singleton
    fun offlineRouter(@ApplicationContext ctx: Context, client: OkHttpClient): OfflineRouter = OfflineRouter(ctx, client)

    @Provides @Singleton
    fun settingsStore(@ApplicationContext ctx: Context): SettingsStore = SettingsStore(ctx)

    @Provides @Singleton
    fun database(@ApplicationContext ctx: Context): RowerDatabase = RowerDatabase.build(ctx)

    /**
     * The DAO comes from the single database instance above, so it shares that database's
     * connection.
     */
    @Provides @Singleton
    fun savedRouteDao(db: RowerDatabase): SavedRouteDao = db.savedRoutes()
}
