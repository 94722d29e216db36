/*
 * Describes the race server's REST endpoints and holds the single Retrofit client that the screens
 * call through. The DTO classes are what Gson builds from responses and writes into JSON bodies,
 * and list endpoints wrap their items in a one-field response object. ApiClient starts on
 * DEFAULT_URL and swaps in a whole new CarrerasApi when setBaseUrl is called. Code that reads
 * ApiClient.api at call time therefore always uses the latest URL.
 */
package com.example.p1registro

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

// JSON field names are the property names.
data class CarreraDto(val idCarrera: Int, val tipoCarrera: String)
/**
 * orden is nullable, so a phase sent without an order deserialises with null instead of failing.
 */
data class FaseDto(val codigo: String, val nombre: String, val orden: Int?)
data class FasesResponse(val fases: List<FaseDto>)
/**
 * Both times default to null; with Gson's default settings null fields are left out of the posted
 * JSON, so only the time being recorded is sent.
 */
data class ResultadoDto(val dorsal: Int, val horaSalida: String? = null, val horaLlegada: String? = null)
data class ResultadosResponse(val resultados: List<ResultadoDto>)
data class InscritoDto(val dorsal: Int, val autorizado: Boolean)
data class InscritosResponse(val inscritos: List<InscritoDto>)
data class RallyPuntoDto(val nombre: String, val tipo: String)
data class PuntosResponse(val puntos: List<RallyPuntoDto>)

/**
 * Because these are suspend functions, a non-2xx reply throws retrofit2.HttpException and a
 * network failure throws an IOException, which is how callers tell the two apart.
 */
interface CarrerasApi {
    @GET("carreras/codigo/{codigo}")
    suspend fun getCarreraByCode(@Path("codigo") codigo: String): CarreraDto

    @GET("carreras/{id}/fases")
    suspend fun getFases(@Path("id") id: Int): FasesResponse

    // A null dorsal leaves the filter out of the query.
    @GET("carreras/{id}/fases/{codigoFase}/resultados")
    suspend fun getResultadosFase(
        @Path("id") id: Int,
        @Path("codigoFase") codigoFase: String,
        @Query("dorsal") dorsal: Int?
    ): ResultadosResponse

    /**
     * The body carries the dorsal plus either horaSalida or horaLlegada; guardarResultado ignores
     * the DTO that comes back.
     */
    @POST("carreras/{id}/fases/{codigoFase}/resultados")
    suspend fun postResultado(
        @Path("id") id: Int,
        @Path("codigoFase") codigoFase: String,
        @Body resultado: ResultadoDto
    ): ResultadoDto

    @GET("carreras/{id}/inscritos")
    suspend fun getInscritos(@Path("id") id: Int, @Query("dorsal") dorsal: Int?): InscritosResponse

    @GET("carreras/{id}/puntos")
    suspend fun getPuntos(@Path("id") id: Int): PuntosResponse
}

object ApiClient {
    const val DEFAULT_URL = "http://localhost:8000/"

    /**
     * Built when the object is first touched; private set means only setBaseUrl can replace it.
     */
    var api: CarrerasApi = crear(DEFAULT_URL)
        private set

    // Throws IllegalArgumentException for a URL that Retrofit refuses, and then keeps the old one.
    fun setBaseUrl(url: String) {
        api = crear(url)
    }

    /**
     * Each call builds a fresh Retrofit instance, so nothing from the previous base URL carries
     * over.
     */
    private fun crear(url: String): CarrerasApi = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(CarrerasApi::class.java)
}
