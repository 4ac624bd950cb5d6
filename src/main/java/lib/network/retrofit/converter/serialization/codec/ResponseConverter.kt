/*
 * Turns a response body into a value of T by passing it, with the fixed deserialization strategy,
 * to the shared SerializationAdapter.
 */
package lib.network.retrofit.converter.serialization.codec

import java.io.IOException
import kotlinx.serialization.DeserializationStrategy
import okhttp3.ResponseBody
import retrofit2.Converter

/**
 * The response converter for a response json body
 */
internal class ResponseConverter<T : Any>(
    private val loader: DeserializationStrategy<T>,
    private val serializer: SerializationAdapter
) : Converter<ResponseBody, T> {
    @Throws(IOException::class)
    override fun convert(value: ResponseBody): T {
        // Read errors from decode propagate unchanged.
        return serializer.decode(loader, value)
    }
}
