package com.galdara.proxyserver.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class TopCommandJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TopCommand>() {
    private val options: JsonReader.Options

    private val nullableStringAdapter: JsonAdapter<String?>

    private val nullableBooleanAdapter: JsonAdapter<Boolean?>

    init {
        // Indices 0, 1 and 2 in fromJson follow this name order.
        options = JsonReader.Options.of("channel_id", "data", "close")
        nullableStringAdapter = moshi.adapter(
            String::class.java,
            emptySet(),
            "channelId"
        )
        nullableBooleanAdapter = moshi.adapter(
            Boolean::class.javaObjectType,
            emptySet(),
            "close"
        )
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(TopCommand)"
    }

    override fun fromJson(reader: JsonReader): TopCommand {
        var channelId: String? = null
        var channelIdSet = false
        var data: String? = null
        var dataSet = false
        var close: Boolean? = null
        var closeSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            // Returns -1 for a name not in options.
            when (reader.selectName(options)) {
                0 -> {
                    channelId = nullableStringAdapter.fromJson(reader)
                    channelIdSet = true

                }
                1 -> {
                    data = nullableStringAdapter.fromJson(reader)
                    dataSet = true
                }
                2 -> {
                    close = nullableBooleanAdapter.fromJson(reader)
                    closeSet = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Fields default to null, so an absent key and an explicit null give the same result.
        var result = TopCommand()
        if (channelIdSet) {
            result.channelId = channelId
        }
        if (dataSet) {
            result.data = data
        }
        if (closeSet) {
            result.close = close
        }
        return result
    }

    /**
     * The value must be non-null; nullable callers wrap this adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value: TopCommand?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All three names are written; whether a null value's key appears depends on the writer's
        // serializeNulls setting.
        writer.name("channel_id")
        nullableStringAdapter.toJson(writer, value.channelId)
        writer.name("data")
        nullableStringAdapter.toJson(writer, value.data)
        writer.name("close")
        nullableBooleanAdapter.toJson(writer, value.close)
        writer.endObject()
    }
}
