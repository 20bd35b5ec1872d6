/*
 * Builds one shared Jackson mapper the first time Json is touched and hands it out, so every
 * reader and writer of the app's JSON applies the same rules; write is a shorthand over it.
 */
package com.altatix.client

import com.fasterxml.jackson.annotation.JsonInclude
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.jacksonMapperBuilder

/** The one JSON mapper of the app: Kotlin classes, unknown properties ignored, nulls left out. */
object Json {
    val mapper: JsonMapper = jacksonMapperBuilder()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .changeDefaultPropertyInclusion { it.withValueInclusion(JsonInclude.Include.NON_NULL) }
        .build()

    /** [value] as JSON text. */
    fun write(value: Any): String = mapper.writeValueAsString(value)
}
