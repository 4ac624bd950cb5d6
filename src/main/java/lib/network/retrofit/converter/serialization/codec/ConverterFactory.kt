package lib.network.retrofit.converter.serialization.codec

import kotlinx.serialization.StringFormat
import okhttp3.MediaType
import retrofit2.Converter

/**
 * This will be used by Retrofit adaptation. This will convert based on the type of converter
 * (like JSON).
 *
 * @return  a converter factory for serialization with Retrofit
 */
fun StringFormat.asConverterFactory(contentType: MediaType): Converter.Factory {
    // Any StringFormat works here, JSON or otherwise; the media type is supplied separately.
    val adapter = SerializationAdapter.FormatAdapter(this)
    return SerializationConverterFactory(contentType, adapter)
}
