package lib.network.retrofit.converter.serialization.codec

import kotlinx.serialization.SerializationStrategy
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Converter

/**
 * The request converter for the body of the request for the use by Retrofit
 */
internal class SerializationRequestConverter<T : Any>(
    private val contentType: MediaType,
    private val saver: SerializationStrategy<T>,
    private val serializer: SerializationAdapter
) : Converter<T, RequestBody> {
    /**
     * The whole value is encoded into one string in memory before it is sent.
     */
    override fun convert(value: T): RequestBody {
        return serializer.encode(contentType, saver, value)
    }
}
