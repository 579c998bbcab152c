/*
 * Converts CommandResponse.Parameters to and from JSON with the keys value and channel_id. value
 * is an Int that may be missing but must not come back null from its adapter, while channel_id is
 * a nullable string. Unknown keys are skipped.
 */
package com.galdara.proxyserver.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CommandResponse_ParametersJsonAdapter(moshi: Moshi) :
    JsonAdapter<CommandResponse.Parameters>() {
  private val options: JsonReader.Options = JsonReader.Options.of("value", "channel_id")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "value")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "channel_id")

  override fun fromJson(reader: JsonReader): CommandResponse.Parameters {
    // value_ starts as null so that a missing value key can be told apart from a real 0.
    var value_: Int? = null
    var channel_id: String? = null
    var channel_id_set: Boolean = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A null result from the Int adapter stops parsing with an error that names the value
          // property.
          value_ = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value",
              reader)
        }
        1 -> {
          channel_id = nullableStringAdapter.fromJson(reader)
          channel_id_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val result = CommandResponse.Parameters()
    // A missing value keeps the default 0: {"channel_id":"a"} gives value 0 and channel_id "a",
    // while {"value":5} gives 5 and a null channel_id.
    result.value = value_ ?: result.value
    if (channel_id_set) {
      result.channel_id = channel_id
    }
    return result
  }

  override fun toJson(writer: JsonWriter, value_: CommandResponse.Parameters?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("value")
    // value is a non-null Int, so it is always written as a number.
    intAdapter.toJson(writer, value_.value)
    writer.name("channel_id")
    nullableStringAdapter.toJson(writer, value_.channel_id)
    writer.endObject()
  }

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("CommandResponse.Parameters").append(')')
    }
}
