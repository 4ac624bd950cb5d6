package lib.network.retrofit.converter.serialization.codec

import java.io.IOException
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

/**
 * This class will convert between a JSON string and the KotlinX counterpart using the KotlinX
 * serialization library
 */
sealed class SerializationAdapter {
    /**
     * This will convert the body of the [ResponseBody] to the type of [T]
     *
     * @param loader    the serializer used to convert the JSON
     * @param body      the [ResponseBody] received from RetroFit with the JSON string
     * @return a counterpart of type [T] to the [body] parameter
     * @throws IOException if the body cannot be read
     */
    @Throws(IOException::class)
    abstract fun <T : Any> decode(loader: DeserializationStrategy<T>, body: ResponseBody): T

    /**
     * This will convert the [value] to a request body
     *
     * @param contentType   the type of json that will be used (like "application/json")
     * @param saver         the serializer to convert the object to json
     * @param value         the object to be converted
     * @return the request body holding the encoded string
     */
    abstract fun <T : Any> encode(contentType: MediaType, saver: SerializationStrategy<T>, value: T): RequestBody

    /**
     * Adapter for text formats: bodies are handled as whole strings rather than streamed.
     */
    class FormatAdapter(private val format: StringFormat) : SerializationAdapter() {
        @Throws(IOException::class)
        override fun <T : Any> decode(loader: DeserializationStrategy<T>, body: ResponseBody): T {
            // string() reads the entire body into memory and closes it, so the body cannot be read
            // again afterwards.
            return format.decodeFromString(loader, body.string())
        }

        override fun <T : Any> encode(contentType: MediaType, saver: SerializationStrategy<T>, value: T): RequestBody {
            // OkHttp encodes the string with the charset from contentType, or UTF-8 when none is
            // given.
            return RequestBody.create(contentType, format.encodeToString(saver, value))
        }
    }
}
