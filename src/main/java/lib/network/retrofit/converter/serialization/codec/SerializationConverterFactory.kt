/*
 * Builds Retrofit converters that share one SerializationAdapter and content type, resolving a
 * kotlinx serializer from each reflected type; because both methods return non-null, later
 * converter factories are not consulted.
 */
package lib.network.retrofit.converter.serialization.codec

import java.lang.reflect.Type
import kotlinx.serialization.serializer
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * The factory to build the codec converters for Retrofit
 */
class SerializationConverterFactory(
    private val contentType: MediaType,
    private val serializer: SerializationAdapter
) : Converter.Factory() {

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody> {
        // serializer(type) throws for a type that has no serializer instead of returning null.
        val saver = serializer(type)
        return SerializationRequestConverter(contentType, saver, serializer)
    }

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> {
        val loader = serializer(type)
        return ResponseConverter(loader, serializer)
    }
}
