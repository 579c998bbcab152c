/*
 * Reads and writes CommandResponse.Body as a JSON object with one key, password. The string value
 * goes through a String adapter from the Moshi instance, and any other key is skipped.
 */
package com.galdara.proxyserver.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CommandResponse_BodyJsonAdapter(moshi: Moshi) : JsonAdapter<CommandResponse.Body>() {
  private val options: JsonReader.Options = JsonReader.Options.of("password")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "password")

  override fun fromJson(reader: JsonReader): CommandResponse.Body {
    var password: String? = null
    var password_set: Boolean = false
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns 0 for password and -1 for any other key; the -1 branch must skip both
      // the name and its value so the reader lands on the next key.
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
    val result = CommandResponse.Body()
    // Without a password key, the new Body keeps its default null password.
    if (password_set) {
      result.password = password
    }
    return result
  }

  override fun toJson(writer: JsonWriter, value_: CommandResponse.Body?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("password")
    nullableStringAdapter.toJson(writer, value_.password)
    writer.endObject()
  }

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("CommandResponse.Body").append(')')
    }
}
