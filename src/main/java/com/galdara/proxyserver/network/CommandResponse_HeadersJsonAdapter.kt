/*
 * Maps CommandResponse.Headers to and from a JSON object whose only recognized key is password.
 * Other keys are read past and dropped, so they are lost if the object is written back.
 */
package com.galdara.proxyserver.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CommandResponse_HeadersJsonAdapter(moshi: Moshi) : JsonAdapter<CommandResponse.Headers>() {
  private val options: JsonReader.Options = JsonReader.Options.of("password")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "password")

  override fun fromJson(reader: JsonReader): CommandResponse.Headers {
    var password: String? = null
    var password_set: Boolean = false
    reader.beginObject()
    while (reader.hasNext()) {
      // Index 0 is the single option, password; -1 means the name matched nothing, so the name is
      // skipped along with its value.
      when (reader.selectName(options)) {
        0 -> {
          password = nullableStringAdapter.fromJson(reader)
          password_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val result = CommandResponse.Headers()
    // For {} the loop never runs, and the returned Headers has a null password.
    if (password_set) {
      result.password = password
    }
    return result
  }

  override fun toJson(writer: JsonWriter, value_: CommandResponse.Headers?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // The password key is written even when its value is null.
    writer.name("password")
    nullableStringAdapter.toJson(writer, value_.password)
    writer.endObject()
  }

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("CommandResponse.Headers").append(')')
    }
}
