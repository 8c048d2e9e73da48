// Stand-in for the app's own server (FootballApi.serverUrl, default https://api.example), which can't be had:
// the api/rv2/ calls of app/api and UserManager, the gzipped data files of ArchiveDownloader (media/<name>.gz),
// and the PDFs and images the app's links point to. Test scope: JDK HttpServer on 127.0.0.1, a free port, state
// in memory. No mail is sent: the PIN it would mail is kept per email and read back with pinFor.
package stubs.server

import com.google.gson.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.*
import java.net.*
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.*
import java.util.zip.*

object ServerStandIn {
    private class User(val email: String, var terms: Boolean) {
        val profile = JsonObject()
        val devices = LinkedHashMap<String, JsonObject>()
        val reports = LinkedHashMap<String, JsonObject>() // uuid -> record, source, submitted
        val sessions = TreeMap<Int, JsonObject>()
        val favourites = TreeMap<Int, JsonObject>()
        val clubs = TreeMap<Int, JsonObject>()
        var subscription: Map<String, String>? = null
    }

    private var server: HttpServer? = null
    private var url = ""
    private val users = HashMap<String, User>()
    private val tokens = HashMap<String, Pair<String, String>>() // token -> email, app_id
    private val pins = HashMap<String, String>() // email -> PIN
    private val blobs = HashMap<String, ByteArray>() // path -> uploaded photo or club logo, report PDF
    private val media = HashMap<String, Pair<ByteArray, Long>>() // file name -> body set by a test, its time
    private var nextPk = 1

    /** Reports a user without subscription or free package may create; the next one gets 401. */
    @Volatile var reportLimit = 3

    /** Test hook: the HTTP status the next signed-in api call gets instead of its answer (e.g. 500); null answers it. */
    @Volatile var failNext: Int? = null

    /** Test hook: the call failNext waits for, e.g. "POST /api/rv2/gk_favourite/"; null: the next one. */
    @Volatile var failCall: String? = null

    /** Starts once; returns the base URL and sets the system property "server.url" to it. */
    @Synchronized fun start(): String {
        if (server == null) server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/") { handle(it) }
            start()
            url = "http://127.0.0.1:${address.port}"
        }
        System.setProperty("server.url", url)
        return url
    }

    /** Forgets users, tokens, PINs, uploads and media set by tests; keeps running. */
    @Synchronized fun reset() {
        listOf(users, tokens, pins, blobs, media).forEach { it.clear() }
        reportLimit = 3
        failNext = null
        failCall = null
    }

    /** The last PIN "mailed" to this email, until it is used. */
    @Synchronized fun pinFor(email: String): String? = pins[email]

    /** Adds a user who has read the terms, with a device; freePackage is a SKU, e.g. "subs_optimum_yearly". Returns a token. */
    @Synchronized fun addUser(email: String, freePackage: String = "", appId: String = "stand-in"): String {
        user(email, "Coach", true).profile.addProperty("free_user_package", freePackage)
        return token(email, appId, "Stand-in device")
    }

    /** The fields of the last subscription PUT for this email, null after a DELETE. */
    @Synchronized fun subscriptionOf(email: String): Map<String, String>? = users[email]?.subscription

    /** Serves body as it is for media/<name>.gz (e.g. a bad archive); null goes back to the held file. */
    @Synchronized fun setMedia(name: String, body: ByteArray?) {
        if (body == null) media.remove(name) else media[name] = body to System.currentTimeMillis()
    }

    private fun user(email: String, name: String, terms: Boolean) =
        users.getOrPut(email) { User(email, terms).apply { profile.addProperty("email", email); profile.addProperty("name", name) } }

    private fun device(u: User, id: String, title: String?) {
        val d = u.devices.getOrPut(id) { obj("app_id" to id, "title" to (title ?: id)) }
        if (title != null) d.addProperty("title", title)
        d.addProperty("updated_at", date())
    }

    private fun token(email: String, appId: String, device: String?): String {
        device(users[email]!!, appId, device)
        return UUID.randomUUID().toString().replace("-", "").also { tokens[it] = email to appId }
    }

    private fun handle(ex: HttpExchange): Unit = synchronized(this) {
        try {
            val path = ex.requestURI.path
            val q = form(ex.requestURI.rawQuery) + form(String(ex.requestBody.readBytes()))
            val who = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Token ")]
            val u = who?.let { users[it.first] }
            when {
                ex.requestMethod == "GET" && path.startsWith("/media/") -> file(ex, path)
                path == "/api/rv2/login/" && ex.requestMethod == "GET" -> {
                    if (q["pin"].isNullOrBlank()) return reply(ex, 400, detail("A PIN is required."))
                    val email = pins.entries.firstOrNull { it.value == q["pin"] }?.key ?: return reply(ex, 401, detail("Invalid PIN."))
                    pins.remove(email)
                    val token = token(email, q["app_id"].orEmpty(), q["device"])
                    reply(ex, 200, obj("detail" to "Logged in.", "token" to token, "player_email" to email))
                }
                path == "/api/rv2/login/" -> {
                    val email = q["email"].orEmpty()
                    if (!email.matches(Regex("[\\w+%-]+(\\.[\\w+%-]+)*@[\\w-]+(\\.[\\w-]+)+"))) return reply(ex, 400, detail("Enter a valid email address."))
                    val agreed = q["terms_policy_agree"] == "true"
                    val nu = user(email, q["name"].orEmpty(), agreed).apply { terms = terms || agreed }
                    nu.profile.addProperty("termsPolicyAgree", nu.terms)
                    nu.profile.addProperty("marketingOptIn", q["marketing_opt_in"] == "true")
                    var pin: String
                    do pin = (100000..999999).random().toString() while (pin in pins.values)
                    pins[email] = pin
                    reply(ex, 200, detail("A login PIN has been sent to $email."))
                }
                path == "/api/rv2/user/" -> users[q["email"]]?.let { reply(ex, 200, obj("detail" to "User found.", "terms_read" to it.terms)) }
                    ?: reply(ex, 404, detail("No user with this email."))
                u == null -> reply(ex, 401, detail("Invalid token."))
                failNext != null && failCall in listOf(null, "${ex.requestMethod} $path") ->
                    reply(ex, failNext!!.also { failNext = null; failCall = null }, detail("Server error."))
                else -> api(ex, "${ex.requestMethod} $path", q, u, who.second)
            }
        } catch (e: Exception) {
            reply(ex, 500, detail(e.toString()))
        }
    }

    private fun api(ex: HttpExchange, call: String, q: Map<String, String>, u: User, appId: String) {
        val ok = { o: JsonObject -> reply(ex, 200, o) }
        val missing = { what: String -> reply(ex, 404, detail("No such $what.")) }
        when (call) {
            "GET /api/rv2/ping/" -> ok(detail("Token valid."))
            "PUT /api/rv2/devices/" -> { device(u, q["app_id"] ?: appId, null); ok(detail("Device registered.")) }
            "POST /api/rv2/devices/" -> {
                val id = q["app_id"]
                if (u.devices.remove(id) == null) return missing("device")
                tokens.values.removeIf { it.first == u.email && it.second == id }
                ok(detail("Device logged out."))
            }
            "GET /api/rv2/devices/" -> ok(obj("detail" to "Devices.", "devices" to array(u.devices.values)))
            "GET /api/rv2/gk_profile/" -> ok(obj("detail" to "Profile.", "profile" to u.profile))
            "PUT /api/rv2/gk_profile/" -> {
                for ((k, v) in q) when {
                    k == "dob" -> u.profile.addProperty(k, date(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(v)))
                    k != "photo" -> u.profile.addProperty(k, v)
                    v.isNotEmpty() -> u.profile.addProperty("photo_url", blob("/media/photos/${nextPk++}.jpg", v))
                }
                ok(obj("detail" to "Profile updated.", "profile" to u.profile))
            }
            "GET /api/rv2/report_index/" ->
                ok(obj("detail" to "Reports.", "report_list" to array(u.reports.values.filter { it["submitted"].asBoolean }.map { it["record"] })))
            "PUT /api/rv2/report_index/" -> {
                val r = u.reports[q["uuid"]]?.getAsJsonObject("record") ?: return missing("report")
                val email = q["player_email"].orEmpty()
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) return reply(ex, 400, detail("Enter a valid email."))
                r.addProperty("player_email", email)
                r.addProperty("updated_date", date())
                ok(obj("detail" to "Report sent to $email.", "record" to r))
            }
            "POST /api/rv2/report/" -> submit(ex, q, u)
            "GET /api/rv2/gk_session/" -> ok(obj("detail" to "Sessions.",
                "session_list" to array(u.sessions.map { (pk, s) -> obj("pk" to pk, "date" to s["updatedDate"], "delete" to false) })))
            "POST /api/rv2/gk_session/" -> {
                if (q["revision"] != "2") return reply(ex, 400, detail("Unsupported revision."))
                val out = LinkedHashMap<Int, JsonElement>() // sessions asked for, and the new ones with their pk
                for (e in arr(q["uploaded_sessions"])) {
                    val s = e.asJsonObject
                    var pk = s["pk"]?.asInt ?: -1
                    if (s["delete"]?.asBoolean == true) { u.sessions.remove(pk); continue }
                    if (pk < 0) { pk = nextPk++; s.addProperty("pk", pk); out[pk] = s } else nextPk = maxOf(nextPk, pk + 1)
                    u.sessions[pk] = s
                }
                for (e in arr(q["download_ids"])) e.asJsonObject["pk"].asInt.let { pk -> u.sessions[pk]?.let { out[pk] = it } }
                ok(obj("detail" to array(out.values)))
            }
            "GET /api/rv2/gk_favourite/" -> ok(obj("detail" to "Favourites.", "fav_drill_list" to array(u.favourites.values)))
            "POST /api/rv2/gk_favourite/" -> {
                for (e in arr(q["uploaded_ids"])) e.asJsonObject.let { f ->
                    if (f["delete"]?.asBoolean == true) u.favourites.remove(f["drill_pk"].asInt)
                    else u.favourites[f["drill_pk"].asInt] = f.apply { addProperty("new", false) }
                }
                ok(obj("detail" to array(arr(q["download_ids"]).mapNotNull { u.favourites[it.asJsonObject["drill_pk"].asInt] })))
            }
            "POST /api/rv2/gk_club/" -> {
                val pk = q["pk"]?.toIntOrNull()?.takeIf { it in u.clubs } ?: nextPk++
                val c = obj()
                q.forEach { (k, v) -> c.addProperty(k, v) }
                c.addProperty("pk", pk)
                val logo = q["logo"].orEmpty()
                if (logo.isNotEmpty() && !logo.startsWith("/")) c.addProperty("logo", blob("/media/clubs/$pk-${nextPk++}.png", logo))
                u.clubs[pk] = c
                ok(obj("detail" to "Club saved.", "club_pk" to pk))
            }
            "GET /api/rv2/gk_club/" -> ok(obj("detail" to "Clubs.", "clubs" to array(u.clubs.values)))
            "DELETE /api/rv2/gk_club/" -> if (u.clubs.remove(q["pk"]?.toIntOrNull()) == null) missing("club") else ok(detail("Club deleted."))
            "PUT /api/rv2/subscription/" -> { u.subscription = q; ok(detail("Subscription saved.")) }
            "DELETE /api/rv2/subscription/" -> { u.subscription = null; ok(detail("Subscription removed.")) }
            else -> { // GET <source_url>
                val source = if (call.startsWith("GET /api/rv2/report_source/")) u.reports[call.split("/").getOrNull(4)]?.get("source") else null
                if (source == null) missing("page") else reply(ex, 200, source.asJsonObject)
            }
        }
    }

    /** Stores the report (again under its result_uuid when it has one) and scores it from the posted questions. */
    private fun submit(ex: HttpExchange, q: Map<String, String>, u: User) {
        val src = JsonParser.parseString(q["report_source"] ?: "{}").asJsonObject
        val old = src["result_uuid"]?.takeIf { it.isJsonPrimitive }?.let { u.reports[it.asString] }?.getAsJsonObject("record")
        // The app names its tier in has_subscription (free users too); the server trusts only a subscription it was sent.
        if (old == null && u.subscription == null && u.profile["free_user_package"]?.asString.isNullOrBlank()
            && u.reports.size >= reportLimit) return reply(ex, 401, detail("You have reached the maximum number of reports."))
        val uuid = old?.get("uuid")?.asString ?: UUID.randomUUID().toString()
        // Score: per segment the mean of the question scores weighted by weight, per four corner the mean of its
        // segments, overall the mean of the corners.
        val segments = LinkedHashMap<Int, Pair<JsonObject, FloatArray>>()
        for (e in arr(q["questions"])) {
            val s = e.asJsonObject["segment_"]?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val sum = segments.getOrPut(s["pk"].asInt) { s.deepCopy() to FloatArray(2) }.second
            val weight = e.asJsonObject["weight"].asFloat
            sum[0] += e.asJsonObject["score"].asFloat * weight
            sum[1] += weight
        }
        val corners = LinkedHashMap<Int, MutableList<JsonObject>>()
        for ((s, sum) in segments.values) if (sum[1] > 0) {
            s.addProperty("score", sum[0] / sum[1])
            corners.getOrPut(s["four_corner"]?.asInt ?: 0) { mutableListOf() }.add(s)
        }
        val held = held("datas_gk_en_v001.json")?.getAsJsonArray("four_corners")?.associateBy { it.asJsonObject["pk"].asInt }.orEmpty()
        val fields = listOf("player_name", "player_email", "age_group", "position", "report_type")
        val lines = mutableListOf("Goalkeeper report", "Player: ${q["player_name"]} (${q["player_email"]})",
            fields.drop(2).joinToString(", ") { q[it].orEmpty() })
        val summary = JsonArray()
        for ((pk, list) in corners) {
            val fc = held[pk]?.asJsonObject?.deepCopy() ?: obj("pk" to pk)
            fc.addProperty("score", list.map { it["score"].asFloat }.average())
            val text = "${fc["title"]?.asString ?: "Corner $pk"}: ${"%.1f".format(fc["score"].asFloat)}"
            val diagram = list.joinToString("; ") { "${it["title"]?.asString}: ${"%.1f".format(it["score"].asFloat)}" }
            lines += listOf(text, "  $diagram")
            summary.add(obj("body_start_header" to fc["title"], "text" to text, "diagram_text" to diagram,
                "fourCorner" to fc, "segments" to array(list)))
        }
        val overall = summary.map { it.asJsonObject["fourCorner"].asJsonObject["score"].asFloat }.average().takeIf { !it.isNaN() } ?: 0.0
        val comment = src["comment"]?.takeIf { it.isJsonObject }?.asJsonObject?.get("text")
        val physio = src["playerPhysio"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        lines += "Overall score: ${"%.1f".format(overall)}"
        lines += "Comment: ${comment?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()}"
        val pdf = "/media/reports/$uuid.pdf"
        val record = obj("uuid" to uuid, "url" to pdf, "report_link" to pdf, "report_link_pdf" to pdf,
            "source_url" to "/api/rv2/report_source/$uuid/", "created_date" to (old?.get("created_date") ?: date()), "updated_date" to date())
        val profile = obj("overall_score" to overall, "body_shape" to physio["BODY_SHAPE"], "body_height" to physio["BODY_HEIGHT"])
        fields.forEach { record.addProperty(it, q[it]); profile.addProperty(it, q[it]) }
        src.add("question_records", arr(q["questions"]))
        src.addProperty("result_uuid", uuid)
        u.reports[uuid] = obj("record" to record, "source" to src, "submitted" to (src["submitted"]?.asBoolean == true))
        blobs[pdf] = pdf(lines)
        val result = obj("uuid" to uuid, "report_link" to pdf, "report_link_pdf" to pdf, "created_at" to date(),
            "profile" to profile, "summary" to summary, "comment" to comment)
        reply(ex, 200, obj("detail" to "Report created.", "report_result" to result))
    }

    /** media/<name>.gz archives, report and resource PDFs, uploaded images and the drills' diagrams. */
    private fun file(ex: HttpExchange, path: String) {
        val name = path.removePrefix("/media/")
        if (name.endsWith(".gz")) {
            val n = name.removeSuffix(".gz").substringAfterLast('/')
            val (body, time) = media[n] ?: held(n)?.let { json ->
                for (r in json.getAsJsonArray("resources") ?: JsonArray()) // a resource's file path is given as a full URL
                    r.asJsonObject.let { it.addProperty("file", url + it["file"].asString) }
                val gz = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(json.toString().toByteArray()) } }
                gz.toByteArray() to heldFile(n)!!.lastModified()
            } ?: return reply(ex, 404, detail("No such file."))
            val http = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
            val etag = MessageDigest.getInstance("SHA-1").digest(body).joinToString("") { "%02x".format(it) }
            return send(ex, 200, body, "application/gzip",
                "ETag" to "\"$etag\"", "Last-Modified" to http.format(Date(time)), "Cache-Control" to "no-cache")
        }
        val body = blobs[path]
            ?: held("res_gk_en_v001.json")?.getAsJsonArray("resources")?.map { it.asJsonObject }
                ?.firstOrNull { it["file"]?.asString == path }?.let { pdf(listOf(it["title"].asString, it["description"]?.asString.orEmpty())) }
            ?: png().takeIf { held("datas_gk_en_v001.json")?.getAsJsonArray("drills")?.any { it.asJsonObject["diagram"]?.asString == path } == true }
            ?: return reply(ex, 404, detail("No such file."))
        send(ex, 200, body, URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream")
    }

    /** A data file it holds: its own in stubs/server/, else the app's bundled asset. */
    private fun heldFile(name: String) = listOf("stubs/server/$name", "src/main/assets/$name").map(::File).firstOrNull { it.isFile }
    private fun held(name: String) = heldFile(name)?.let { JsonParser.parseString(it.readText()).asJsonObject }

    /** Keeps an uploaded base64 image under path; returns the path. */
    private fun blob(path: String, base64: String) = path.also { blobs[it] = Base64.getMimeDecoder().decode(base64) }

    /** A one-page PDF of the lines in Helvetica. */
    private fun pdf(lines: List<String>): ByteArray {
        val text = lines.joinToString(" T* ") { line ->
            val ascii = line.map { if (it.code in 32..126) it else '?' }.joinToString("")
            "(" + ascii.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj"
        }
        val stream = "BT /F1 12 Tf 16 TL 50 790 Td $text ET"
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length ${stream.length} >>\nstream\n$stream\nendstream")
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray(Charsets.US_ASCII)
    }

    /** A plain 64x64 green PNG. */
    private fun png(): ByteArray {
        val raw = ByteArrayOutputStream()
        repeat(64) { raw.write(0); repeat(64) { raw.write(0x4C); raw.write(0xAF); raw.write(0x50) } }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, bytes: ByteArray) {
            val typed = type.toByteArray() + bytes
            data.writeInt(bytes.size); data.write(typed); data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** Dates as the app's Gson reads them (FootballApi: "MMM d, yyyy hh:mm:ss aaa"). */
    private fun date(d: Date = Date()) = SimpleDateFormat("MMM d, yyyy hh:mm:ss aaa", Locale.US).format(d)
    private fun form(s: String?) = s.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { p -> p.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it.getOrElse(1) { "" } } }
    private fun arr(s: String?) = (s?.let { JsonParser.parseString(it) } as? JsonArray) ?: JsonArray()
    private fun array(items: Collection<JsonElement?>) = JsonArray().apply { items.forEach { add(it) } }
    private fun detail(s: String) = obj("detail" to s)
    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply {
        for ((k, v) in kv) when (v) {
            is JsonElement -> add(k, v); is String -> addProperty(k, v); is Number -> addProperty(k, v); is Boolean -> addProperty(k, v)
        }
    }

    private fun reply(ex: HttpExchange, code: Int, o: JsonObject) = send(ex, code, o.toString().toByteArray(), "application/json")
    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String, vararg headers: Pair<String, String>) {
        ex.responseHeaders.add("Content-Type", type)
        headers.forEach { ex.responseHeaders.add(it.first, it.second) }
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
