/*
 * A Gson adapter for Date. serialize writes epoch millis, and deserialize tries millis first, so a
 * date written here reads back exactly. Text in the server pattern is parsed only when the value
 * is not a whole number.
 */
package app.fragment

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes a Date as epoch millis. Reads epoch millis (number or text) and the server's
 * "MMM d, yyyy hh:mm:ss aaa" text.
 */
class DateTypeAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
    override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(src.time)

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        val text = json.asString
        // Numeric text such as "1000" becomes Date(1000), and anything else falls through to the
        // text pattern.
        text.toLongOrNull()?.let { return Date(it) }
        try {
            // Locale.US keeps month names and AM/PM markers in English whatever the device locale.
            return SimpleDateFormat("MMM d, yyyy hh:mm:ss aaa", Locale.US).parse(text)!!
        } catch (e: ParseException) {
            // Text that matches neither form is rethrown as JsonParseException, carrying the text
            // and the cause.
            throw JsonParseException(text, e)
        }
    }
}
