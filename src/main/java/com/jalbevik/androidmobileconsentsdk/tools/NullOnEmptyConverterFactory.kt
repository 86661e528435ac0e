package com.jalbevik.androidmobileconsentsdk.tools

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Converter factory that returns null for empty response bodies
 * instead of passing them to the next converter.
 */
class NullOnEmptyConverterFactory : Converter.Factory() {
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *> {
        // Skips this factory to get the next converter able to handle the type; if none can,
        // Retrofit fails when the service is created.
        val delegate: Converter<ResponseBody, Any?> =
            retrofit.nextResponseBodyConverter(this, type, annotations)

        // Relies on contentLength; a body of unknown length (-1), such as a chunked one, is still
        // passed to the delegate even when it turns out empty.
        return Converter<ResponseBody, Any?> { body ->
            if (body.contentLength() == 0L) null
            else delegate.convert(body)
        }
    }
}
