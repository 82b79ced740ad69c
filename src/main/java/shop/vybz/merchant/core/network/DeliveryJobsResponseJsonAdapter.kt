package shop.vybz.merchant.core.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class DeliveryJobsResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DeliveryJobsResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("jobs")

  private val listOfApiDispatchBadgeAdapter: JsonAdapter<List<ApiDispatchBadge>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ApiDispatchBadge::class.java),
      emptySet(), "jobs")

  override fun toString(): String = "GeneratedJsonAdapter(${"DeliveryJobsResponse"})"

  override fun fromJson(reader: JsonReader): DeliveryJobsResponse {
    var jobs: List<ApiDispatchBadge> = emptyList()
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null is rejected; only a missing key gets the empty default.
        0 -> jobs = listOfApiDispatchBadgeAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("jobs", "jobs", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DeliveryJobsResponse(jobs = jobs)
  }

  override fun toJson(writer: JsonWriter, value_: DeliveryJobsResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("jobs")
    listOfApiDispatchBadgeAdapter.toJson(writer, value_.jobs)
    writer.endObject()
  }
}
