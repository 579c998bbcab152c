/*
 * Converts CommandResponse to and from a JSON object with the keys command, headers, parameters
 * and body. Reading matches each key against a fixed option list and passes its value to the
 * adapter for that field's type. Only the fields that appeared are copied onto a new instance, and
 * unknown keys are skipped. Writing emits all four keys in a fixed order.
 */
package com.galdara.proxyserver.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CommandResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CommandResponse>() {
  /**
   * The index order here must match the when branches in fromJson: 0 is command, 1 is headers, 2
   * is parameters and 3 is body.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("command", "headers", "parameters", "body")

  /**
   * The nested adapters come from the Moshi instance passed in, so those adapters decide how each
   * nested value and a JSON null are handled.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "command")

  private val nullableHeadersAdapter: JsonAdapter<CommandResponse.Headers?> =
      moshi.adapter(CommandResponse.Headers::class.java, emptySet(), "headers")

  private val nullableParametersAdapter: JsonAdapter<CommandResponse.Parameters?> =
      moshi.adapter(CommandResponse.Parameters::class.java, emptySet(), "parameters")

  private val nullableBodyAdapter: JsonAdapter<CommandResponse.Body?> =
      moshi.adapter(CommandResponse.Body::class.java, emptySet(), "body")

  override fun fromJson(reader: JsonReader): CommandResponse {
    var command: String? = null
    var headers: CommandResponse.Headers? = null
    var parameters: CommandResponse.Parameters? = null
    var body: CommandResponse.Body? = null
    // The _set flags record which keys were seen, and an explicit JSON null still sets its flag.
    var command_set: Boolean = false
    var headers_set: Boolean = false
    var parameters_set: Boolean = false
    var body_set: Boolean = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          command = nullableStringAdapter.fromJson(reader)
          command_set = true
        }
        1 -> {
          headers = nullableHeadersAdapter.fromJson(reader)
          headers_set = true
        }
        2 -> {
          parameters = nullableParametersAdapter.fromJson(reader)
          parameters_set = true
        }
        3 -> {
          body = nullableBodyAdapter.fromJson(reader)
          body_set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val result = CommandResponse()
    // Fields missing from the JSON keep the defaults of a new CommandResponse, which are all null;
    // for example {"command":"x","extra":1} yields command "x" with the other three fields null.
    if (command_set) {
      result.command = command
    }
    if (headers_set) {
      result.headers = headers
    }
    if (parameters_set) {
      result.parameters = parameters
    }
    if (body_set) {
      result.body = body
    }
    return result
  }

  override fun toJson(writer: JsonWriter, value_: CommandResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Every key is written on each call, even when its field is null; the nested adapter decides
    // how that null is written.
    writer.name("command")
    nullableStringAdapter.toJson(writer, value_.command)
    writer.name("headers")
    nullableHeadersAdapter.toJson(writer, value_.headers)
    writer.name("parameters")
    nullableParametersAdapter.toJson(writer, value_.parameters)
    writer.name("body")
    nullableBodyAdapter.toJson(writer, value_.body)
    writer.endObject()
  }

  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("CommandResponse").append(')')
    }
}
