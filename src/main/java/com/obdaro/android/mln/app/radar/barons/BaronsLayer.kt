/*
 * Turns layer entries from BaronsProductConfig into typed map layers and adds them to or removes
 * them from a WeatherMapExt. convert picks the layer kind from the code, and tryConvert logs any
 * failure and returns null instead. Equality and hashing depend only on class, label and code.
 */
package com.obdaro.android.mln.app.radar.barons

import com.bradanor.velocityweather.Map.TileProductLayer.TileProductLayer
import com.bradanor.velocityweather.Map.WeatherMapExt
import timber.log.Timber

sealed class BaronsLayer private constructor(val label: String, val code: String) {

    companion object {
        /**
         * Built once from every WeatherMapExt.Product and keyed by its code, so convert can
         * recognise built-in codes; if two products shared a code, the later one would win.
         */
        private val builtinMap: Map<String, WeatherMapExt.Product> =
                WeatherMapExt.Product.values().associateBy(WeatherMapExt.Product::getCode)

        /**
         * Catches any Throwable, including the checks in convert, so one malformed entry yields
         * null and can be skipped without failing the whole config.
         */
        @JvmStatic
        fun tryConvert(data: BaronsProductConfig.Data.Layer): BaronsLayer? {
            return try {
                convert(data)
            } catch (throwable: Throwable) {
                Timber.e(throwable, "Failed to parse barons layer %s", data)
                null
            }
        }

        @JvmStatic
        @Throws(Throwable::class)
        fun convert(data: BaronsProductConfig.Data.Layer): BaronsLayer? {
            if (data.code == null || data.label == null) {
                throw IllegalStateException("Unable to create barons layer without code and label")
            }
            // Order matters: the alert polygon code is checked first, then any built-in product
            // code, which ignores config, opacity, timestep and animate. Only unknown codes need
            // config and opacity, and they get a fixed zIndex of 1f.
            return if (data.code == PolygonLayer.CODE) {
                //Alert poly layer
                PolygonLayer(data.label)
            } else builtinMap[data.code]?.let { product ->
                //Builtin layer
                BuiltIn(data.label, data.code, product)
            } ?: run {
                //Tile Product Layer
                TileLayer(checkNotNull(data.label) { "Null label in barons layer data" },
                        checkNotNull(data.code) { "Null code in barons layer data" },
                        checkNotNull(data.config) { "Null config in barons layer data" },
                        checkNotNull(data.opacity) { "Null opacity in barons layer data" },
                        data.timestep,
                        data.animate,
                        1f)
            }
        }
    }

    class BuiltIn(name: String, code: String, val product: WeatherMapExt.Product) : BaronsLayer(name, code)
    class PolygonLayer(label: String) : BaronsLayer(label, CODE) {
        companion object {
            const val CODE = "alert-poly"
        }
    }

    class TileLayer(label: String,
                    code: String,
                    val config: String,
                    val opacity: Float,
                    val timestep: Float,
                    val animated: Boolean,
                    val zIndex: Float) : BaronsLayer(label, code)

    object NoLayer : BaronsLayer("No layer visible", "No layer visible")

    fun addLayer(mapExt: WeatherMapExt) {
        when (this) {
            is BuiltIn -> mapExt.addMapProduct(product, 1f)
            is PolygonLayer -> mapExt.nwsAlertPolygonsEnabled = true
            is TileLayer -> mapExt.addTileProduct(code, config, opacity, timestep, animated, zIndex)
            NoLayer -> Timber.d("Ignoring request to add NoLayer")
        }
    }

    /**
     * For a TileLayer, this removes every tile product layer whose productCode equals this code,
     * so tile layers that share a code are removed together.
     */
    fun removeLayer(mapExt: WeatherMapExt) {
        when (this) {
            is BuiltIn -> mapExt.removeMapProduct(product)
            is PolygonLayer -> mapExt.nwsAlertPolygonsEnabled = false
            is TileLayer -> mapExt.getLayersByType(TileProductLayer::class.java)
                .map { it as TileProductLayer }
                .filter { it.productCode == code }
                .forEach { mapExt.removeTileProduct(it) }
            NoLayer -> Timber.d("Ignoring request to remove NoLayer")
        }
    }

    /**
     * NoLayer's label equals its code, so the xor makes its hash 0.
     */
    override fun hashCode(): Int {
        return label.hashCode().xor(code.hashCode())
    }

    /**
     * The class check keeps a BuiltIn and a TileLayer with the same label and code unequal, even
     * though their hashes match.
     */
    override fun equals(other: Any?): Boolean {
        return other is BaronsLayer && other::class == this::class && other.label == label && other.code == code
    }
}
