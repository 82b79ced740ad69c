// Stand-in for the Vybz marketplace backend and Supabase Auth (no real service): the endpoints the
// app calls (auth/v1/... and api/...), the MMG checkout page and the uploaded media.
package stub.backend

import java.time.Instant
import kotlin.math.ceil

@Suppress("UNCHECKED_CAST")
class Routes(private val s: Store, private val ttl: () -> Long) {

    fun handle(r: Req): Res {
        if (r.segs[0] == "auth") return auth(r)
        if (r.method == "GET" && r.segs[0] == "media" && r.segs.size > 1) {
            val m = s.media[r.path.substringAfter("media/")] ?: notFound("Media")
            return Res(200, m.type, m.bytes)
        }
        r.on("GET", "mmg/checkout/*")?.let { (id) ->
            val p = s.payments[id] ?: notFound("Transaction")
            return Res.html("<!doctype html><html><body><h1>MMG stand-in</h1><p>This is the MMG checkout stand-in of " +
                "the local Vybz backend; no real payment happens here.</p><p>Transaction $id: ${p["kind"]} of " +
                "\$${p["amount"]}, status ${p["status"]}.</p></body></html>")
        }
        if (r.segs[0] != "api") notFound("Route ${r.method} /${r.path}")
        val me = caller(r)
        val email = s.emailOf(me)
        val vendorOnly = !(r.path == "api/auth/profile" || r.path.startsWith("api/vendor/2fa/") ||
            r.path == "api/vendor/push-token" || r.path.startsWith("api/payment/") || r.path == "api/delivery/zone")
        if (vendorOnly && me["role"] != "vendor") fail(403, "forbidden", "Vendor account required")
        return Res.json(api(r, me, email))
    }

    // ── Supabase Auth ──

    private fun authError(code: Int, error: String, description: String): Nothing =
        throw ApiError(code, mapOf("error" to error, "error_description" to description))

    private fun auth(r: Req): Res {
        if (r.on("POST", "auth/v1/token") != null) {
            val b = r.json
            return when (r.query["grant_type"]) {
                "password" -> {
                    val email = b["email"].asText()?.trim().orEmpty()
                    val password = b["password"].asText().orEmpty()
                    if (email.isEmpty() || password.isEmpty()) authError(400, "validation_failed", "Email and password are required")
                    val a = s.account(email)
                    if (a == null || a["password"] != password) authError(400, "invalid_credentials", "Invalid login credentials")
                    Res.json(s.issue(email, ttl()))
                }
                "refresh_token" -> {
                    val token = b["refresh_token"].asText()?.trim().orEmpty()
                    if (token.isEmpty()) authError(400, "validation_failed", "refresh_token is required")
                    val old = s.byRefresh[token] ?: authError(400, "invalid_grant", "Invalid Refresh Token")
                    s.end(old)
                    Res.json(s.issue(old.email, ttl()))
                }
                else -> authError(400, "unsupported_grant_type", "grant_type must be password or refresh_token")
            }
        }
        if (r.on("POST", "auth/v1/logout") != null) {
            // The session's access expiry is not checked here, unlike Supabase, which rejects an
            // expired access token on logout.
            val session = r.bearer()?.let { s.byAccess[it] } ?: fail(401, "unauthorized", "Missing or expired token")
            // Only the calling session ends, while Supabase's logout by default (scope global)
            // signs out every session of the user.
            s.end(session)
            return Res.noContent()
        }
        notFound("Route ${r.method} /${r.path}")
    }

    private fun caller(r: Req): Obj {
        val session = r.bearer()?.let { s.byAccess[it] }
        if (session == null || session.accessExpiresAt <= Instant.now().epochSecond) {
            fail(401, "unauthorized", "Missing or expired token")
        }
        return s.account(session.email) ?: fail(401, "unauthorized", "Missing or expired token")
    }

    // ── Marketplace API ──

    private fun api(r: Req, me: Obj, email: String): Map<String, Any?> {
        val b by lazy { r.json }
        r.on("GET", "api/auth/profile")?.let { return s.profile(me) }

        r.on("POST", "api/vendor/2fa/send")?.let {
            val purpose = b["purpose"].asText()?.takeIf { it.isNotBlank() } ?: badRequest("purpose is required")
            val code = s.sixDigits()
            s.codes[email] = Code(code, purpose, Instant.now().epochSecond + 600)
            s.outbox += Triple(email, purpose, code)
            StubBackend.log("2FA email to $email ($purpose): code $code")
            return mapOf("sent" to true, "ttl_minutes" to 10L)
        }
        r.on("POST", "api/vendor/2fa/verify")?.let {
            val given = b["code"].asText()?.trim()
            val current = s.codes[email]
            if (given.isNullOrEmpty() || current == null || current.code != given ||
                current.expiresAt <= Instant.now().epochSecond
            ) fail(401, "invalid_code", "Invalid or expired code")
            s.codes.remove(email)
            return mapOf("verified" to true, "user" to s.profile(me))
        }
        r.on("GET", "api/vendor/2fa/status")?.let { return mapOf("two_factor_enabled" to (me["two_factor_enabled"] == true)) }

        r.on("GET", "api/delivery/zone")?.let {
            val ring = (s.zone["polygon"] as List<List<Number>>).map { p -> p.map { it.toDouble() } }
            return mapOf("zone" to LinkedHashMap(s.zone).apply {
                put("polygon", ring)
                put("area_sq_miles", s.areaSqMiles(ring))
            })
        }

        // Catalogue
        r.on("GET", "api/products/categories")?.let { return mapOf("categories" to s.categories) }
        r.on("GET", "api/products/menu-option-suggestions")?.let { return suggestions(email) }
        r.on("GET", "api/products/vendor")?.let {
            val status = r.query["status"]?.takeIf { it.isNotBlank() }
            val list = s.owned(s.products, email).filter { status == null || it["status"] == status }
            return mapOf("products" to list.map(s::public))
        }
        r.on("POST", "api/products")?.let {
            if (b["name"].asText().isNullOrBlank()) badRequest("Product name is required")
            val p = linkedMapOf<String, Any?>("id" to s.newId(), "vendor" to email, "name" to null, "description" to "",
                "price" to 0L, "stock_count" to 0L, "status" to "active", "featured" to false,
                "tax_included" to false, "zero_rated" to false, "created_at" to nowIso())
            applyProduct(p, b)
            s.products += p
            return mapOf("product" to s.public(p), "message" to "Product created")
        }
        r.on("PUT", "api/products/*")?.let { (id) ->
            val p = ownProduct(email, id)
            applyProduct(p, b)
            return mapOf("product" to s.public(p), "message" to "Product updated")
        }
        r.on("DELETE", "api/products/*")?.let { (id) ->
            s.products.remove(ownProduct(email, id))
            return emptyMap()
        }

        // Uploads
        r.on("POST", "api/upload/image")?.let { return upload(r, video = false) }
        r.on("POST", "api/upload/video")?.let { return upload(r, video = true) }

        // Sales
        r.on("GET", "api/vendor/sales")?.let { return salesPage(r, email) }
        r.on("PUT", "api/vendor/sales/*/delivery-status")?.let { (id) ->
            val sale = s.owned(s.sales, email).firstOrNull { it["id"] == id.toLongOrNull() } ?: notFound("Sale")
            val status = b["delivery_status"].asText()?.trim()?.lowercase()
            if (status.isNullOrEmpty() || !status.matches(Regex("[a-z_]{1,40}"))) badRequest("delivery_status is required")
            sale["delivery_status"] = status
            if (b.containsKey("tracking_number")) sale["tracking_number"] = b["tracking_number"].asText()?.trim()?.ifEmpty { null }
            if (status == "delivered") finishOrderJobIfDelivered(email, sale["transaction_id"] as String)
            return mapOf("sale" to s.public(sale))
        }

        // Cancellation requests
        r.on("GET", "api/vendor/cancellation-requests")?.let {
            val status = r.query["status"]?.takeIf { it.isNotBlank() }
            val list = s.owned(s.cancellations, email).filter { status == null || it["status"] == status }
                .sortedByDescending { it["id"] as Long }.map(s::cancellationView)
            return mapOf("cancellation_requests" to list, "total" to list.size.toLong())
        }
        r.on("PUT", "api/vendor/cancellation-requests/*")?.let { (id) ->
            val c = s.owned(s.cancellations, email).firstOrNull { it["id"] == id.toLongOrNull() } ?: notFound("Cancellation request")
            val decision = b["decision"].asText()
            if (decision != "approved" && decision != "declined") badRequest("decision must be approved or declined")
            if (c["status"] != "open") fail(409, "already_resolved", "This request was already ${c["status"]}")
            c["status"] = decision
            c["vendor_note"] = b["note"].asText()?.trim()?.ifEmpty { null }
            c["resolved_at"] = nowIso()
            if (decision == "approved") s.sales.firstOrNull { it["id"] == c["sale_id"] }?.set("delivery_status", "cancelled")
            return mapOf("cancellation_request" to s.cancellationView(c),
                "message" to if (decision == "approved") "Cancellation approved — the order is cancelled." else "Cancellation declined.")
        }

        // Riders and delivery jobs
        r.on("GET", "api/vendor/riders")?.let { return riders(email, r.query["transaction_id"]) }
        r.on("GET", "api/vendor/delivery-jobs")?.let {
            val activeOnly = r.query["active"]?.lowercase() != "false"
            val list = s.owned(s.jobs, email).filter { !activeOnly || isActive(it) }.sortedByDescending { it["id"] as Long }
            return mapOf("jobs" to list.map(s::badge))
        }
        r.on("POST", "api/vendor/delivery-jobs")?.let { return orderJob(r, email, b) }
        r.on("POST", "api/vendor/carrier-jobs")?.let { return carrierJob(r, email, b) }
        r.on("POST", "api/vendor/delivery-jobs/*/cancel")?.let { (id) -> return cancelJob(email, id) }

        // Credit and payments
        r.on("GET", "api/vendor/credit")?.let { return s.creditView(email) }
        r.on("POST", "api/vendor/credit/topup")?.let {
            val amount = b["amount"].asLong("amount")
            if (amount == null || amount <= 0) badRequest("Amount must be a positive whole number")
            val p = s.newPayment(email, "topup", amount, null)
            return mapOf("checkout_url" to "${r.base}/mmg/checkout/${p["id"]}", "transaction_id" to p["id"], "amount" to amount)
        }
        r.on("GET", "api/payment/transaction-status/*")?.let { (id) ->
            val p = s.payments[id]?.takeIf { (it["vendor"] as String).equals(email, true) } ?: notFound("Transaction")
            return mapOf("status" to p["status"].toString(), "transaction_id" to id)
        }

        // Dispatch presets
        r.on("GET", "api/vendor/dispatch-presets")?.let {
            val list = s.owned(s.presets, email).sortedWith(compareByDescending<Obj> { it["updated_at"] as? String }.thenByDescending { it["id"] as Long })
            return mapOf("presets" to list.map(s::public))
        }
        r.on("POST", "api/vendor/dispatch-presets")?.let { return mapOf("preset" to s.public(upsertPreset(email, b))) }
        r.on("DELETE", "api/vendor/dispatch-presets/*")?.let { (id) ->
            val p = s.owned(s.presets, email).firstOrNull { it["id"] == id.toLongOrNull() } ?: notFound("Preset")
            s.presets.remove(p)
            return emptyMap()
        }

        // Push tokens
        r.on("POST", "api/vendor/push-token")?.let {
            s.pushTokens.getOrPut(email) { LinkedHashSet() } += pushToken(b)
            return mapOf("status" to "registered")
        }
        r.on("DELETE", "api/vendor/push-token")?.let {
            s.pushTokens[email]?.remove(pushToken(b))
            return mapOf("status" to "cleared")
        }
        notFound("Route ${r.method} /${r.path}")
    }

    // ── Catalogue ──

    private fun ownProduct(email: String, id: String): Obj =
        s.owned(s.products, email).firstOrNull { it["id"] == id.toLongOrNull() } ?: notFound("Product")

    private val days = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
    private val hhmm = Regex("([01]?\\d|2[0-3]):[0-5]\\d")

    /** Validates every known key of [body] first, then applies them all (unknown keys are ignored). */
    private fun applyProduct(p: Obj, body: Map<String, Any?>) {
        val staged = LinkedHashMap<String, Any?>()
        for ((k, v) in body) staged[k] = when (k) {
            "name" -> v.asText()?.trim()?.ifEmpty { null } ?: badRequest("Product name is required")
            "price" -> nonNegative(v.asLong(k) ?: badRequest("Price is required"), "Price can't be negative")
            "stock_count" -> nonNegative(v.asLong(k) ?: badRequest("Stock is required"), "Stock can't be negative")
            "sale_price", "half_price" -> v.asLong(k)?.let { nonNegative(it, "Price can't be negative") }
            "featured", "tax_included", "zero_rated" -> v.asBool(k)
            "description", "category", "brand", "product_number", "image_url", "menu_section" -> v.asText()
            "status" -> v.asText()?.trim()?.lowercase()?.takeIf { it.matches(Regex("[a-z_]{1,20}")) } ?: badRequest("Unknown status")
            "menu_days" -> v?.asList(k)?.map { it.asText()?.lowercase() }?.let { given ->
                given.firstOrNull { it !in days }?.let { badRequest("Unknown menu day: $it") }
                days.filter { it in given }
            }
            "menu_times" -> v?.asObj(k)?.let { t ->
                val start = t["start"].asText()?.trim()
                val end = t["end"].asText()?.trim()
                if (start == null || end == null || !start.matches(hhmm) || !end.matches(hhmm)) badRequest("Serving window needs a start and an end as HH:MM")
                mapOf("start" to start, "end" to end)
            }
            "menu_options" -> v?.asObj(k)?.let { o -> mapOf("serve_with" to dishOptions(o["serve_with"]), "sides" to dishOptions(o["sides"])) }
            else -> continue
        }
        p.putAll(staged)
    }

    private fun nonNegative(v: Long, message: String): Long = if (v < 0) badRequest(message) else v

    private fun dishOptions(v: Any?): List<Map<String, Any?>> = (v?.asList("menu_options") ?: emptyList()).map { o ->
        val m = o.asObj("menu_options")
        listOf("name", "description", "image_url", "r2_key").associateWith { m[it].asText() }
    }

    private fun suggestions(email: String): Map<String, Any?> {
        val seeded = s.suggestions[email]
        fun merged(key: String): List<Map<String, Any?>> {
            val fromDishes = s.owned(s.products, email).flatMap { ((it["menu_options"] as? Map<*, *>)?.get(key) as? List<Map<String, Any?>>).orEmpty() }
            return ((seeded?.get(key) as? List<Map<String, Any?>>).orEmpty() + fromDishes)
                .filter { !(it["name"] as? String).isNullOrBlank() }
                .distinctBy { (it["name"] as String).trim().lowercase() }
        }
        return mapOf("serve_with" to merged("serve_with"), "sides" to merged("sides"))
    }

    private fun upload(r: Req, video: Boolean): Map<String, Any?> {
        val parts = parseMultipart(r.headers["content-type"], r.body)
        val file = parts.firstOrNull { it.name == "file" } ?: badRequest("A file part is required")
        if (file.data.isEmpty()) badRequest("The file is empty")
        val kind = parts.firstOrNull { it.name == "kind" }?.data?.toString(Charsets.UTF_8)?.trim()?.ifEmpty { null } ?: "product"
        val ext = file.fileName?.substringAfterLast('.', "")?.lowercase()?.filter { it.isLetterOrDigit() }?.ifEmpty { null }
            ?: if (video) "mp4" else "jpg"
        val key = if (video) "videos/${s.newId()}.$ext" else "images/${kind.filter { it.isLetterOrDigit() || it == '-' }}/${s.newId()}.$ext"
        s.media[key] = Media(Store.contentTypeFor(key, file.contentType), file.data)
        val url = "${r.base}/media/$key"
        return if (video) mapOf("video_url" to url, "key" to key) else mapOf("image_url" to url, "key" to key)
    }

    // ── Sales ──

    private fun salesPage(r: Req, email: String): Map<String, Any?> {
        val page = (r.query["page"]?.let { it.toIntOrNull() ?: badRequest("page must be a number") } ?: 1).coerceAtLeast(1)
        val perPage = (r.query["per_page"]?.let { it.toIntOrNull() ?: badRequest("per_page must be a number") } ?: 20).coerceIn(1, 100)
        val filter = r.query["delivery_status"]?.takeIf { it.isNotBlank() }
        val all = s.owned(s.sales, email)
        val matching = all.filter { filter == null || it["delivery_status"] == filter }.sortedByDescending { it["id"] as Long }
        val delivered = all.filter { it["delivery_status"] == "delivered" }
        fun sum(key: String) = delivered.sumOf { (it[key] as? Number)?.toLong() ?: 0L }
        return linkedMapOf(
            "sales" to matching.drop((page - 1) * perPage).take(perPage).map(s::public),
            "total" to matching.size.toLong(),
            "pages" to maxOf(1L, ceil(matching.size / perPage.toDouble()).toLong()),
            "current_page" to page.toLong(),
            "delivery_statuses" to all.mapNotNull { it["delivery_status"] as? String }.distinct().sorted(),
            "summary" to linkedMapOf(
                "total_sales_amount" to sum("total"), "subtotal" to sum("subtotal"), "tax" to sum("tax_amount"),
                "delivery" to sum("delivery_fee"),
                "total_transactions" to delivered.map { it["transaction_id"] }.distinct().size.toLong(),
            ),
        )
    }

    private fun finishOrderJobIfDelivered(email: String, tx: String) {
        if (s.owned(s.sales, email).filter { it["transaction_id"] == tx }.all { it["delivery_status"] == "delivered" }) {
            s.owned(s.jobs, email).filter { it["transaction_id"] == tx && isActive(it) }.forEach { it["status"] = "delivered" }
        }
    }

    // ── Riders and jobs ──

    private fun isActive(j: Map<String, Any?>) = j["status"] !in setOf("cancelled", "delivered", "failed")

    private fun riders(email: String, tx: String?): Map<String, Any?> {
        val ship = tx?.takeIf { it.isNotBlank() }?.let { t ->
            s.owned(s.sales, email).filter { it["transaction_id"] == t }
                .mapNotNull { it["shipping"] as? Map<String, Any?> }.firstOrNull { it["lat"] is Number && it["lng"] is Number }
        }
        val list = s.riders.map { rider ->
            val dist = ship?.let {
                s.milesBetween((rider["lat"] as Number).toDouble(), (rider["lng"] as Number).toDouble(),
                    (it["lat"] as Number).toDouble(), (it["lng"] as Number).toDouble())
            }
            linkedMapOf<String, Any?>(
                "id" to rider["id"], "name" to rider["name"],
                "active_jobs" to s.jobs.count { it["assigned_courier_user_id"] == rider["id"] && isActive(it) }.toLong(),
                "distance_miles" to dist?.let { Math.round(it * 100) / 100.0 }, "suggested" to false,
            )
        }.let { l -> if (ship == null) l else l.sortedBy { it["distance_miles"] as Double } }
        if (ship != null) list.firstOrNull()?.set("suggested", true)
        return mapOf("riders" to list)
    }

    private fun rider(b: Map<String, Any?>): Obj {
        val id = b["courier_user_id"].asLong("courier_user_id") ?: badRequest("Choose a rider (courier_user_id)")
        return s.riders.firstOrNull { it["id"] == id } ?: notFound("Rider")
    }

    private fun orderJob(r: Req, email: String, b: Map<String, Any?>): Map<String, Any?> {
        val tx = b["transaction_id"].asText()?.trim()?.ifEmpty { null } ?: badRequest("transaction_id is required")
        val lines = s.owned(s.sales, email).filter { it["transaction_id"] == tx }
        if (lines.isEmpty()) notFound("Order")
        if (lines.all { it["delivery_status"] == "cancelled" }) badRequest("This order was cancelled")
        if (s.owned(s.jobs, email).any { it["transaction_id"] == tx && isActive(it) }) {
            fail(409, "already_dispatched", "This order already has an active delivery")
        }
        val rider = rider(b)
        val ship = lines.mapNotNull { it["shipping"] as? Map<String, Any?> }.firstOrNull { it["lat"] is Number }
        val lat = b["drop_lat"].asDouble("drop_lat") ?: (ship?.get("lat") as? Number)?.toDouble()
        val lng = b["drop_lng"].asDouble("drop_lng") ?: (ship?.get("lng") as? Number)?.toDouble()
        if (lat == null || lng == null) badRequest("A drop location is required for this order")
        val items = lines.sumOf { (it["quantity"] as Number).toLong() }
        val job = linkedMapOf<String, Any?>(
            "kind" to "order", "transaction_id" to tx, "drop_mode" to (b["drop_mode"].asText()?.ifBlank { null } ?: "pin"),
            "drop_lat" to lat, "drop_lng" to lng,
            "item_description" to lines.joinToString(", ") { "${it["quantity"]}× ${it["product_name"]}" },
            "item_count" to items, "assigned_courier_user_id" to rider["id"], "note" to b["note"].asText(),
        )
        return createJob(r, email, job, items, b)
    }

    private fun carrierJob(r: Req, email: String, b: Map<String, Any?>): Map<String, Any?> {
        val lat = b["drop_lat"].asDouble("drop_lat")
        val lng = b["drop_lng"].asDouble("drop_lng")
        if (lat == null || lng == null) badRequest("Pick a drop location (drop_lat and drop_lng)")
        val what = b["item_description"].asText()?.trim()?.ifEmpty { null } ?: badRequest("Describe what the rider is carrying")
        val items = b["item_count"].asLong("item_count") ?: 1L
        if (items < 1) badRequest("item_count must be at least 1")
        val rider = rider(b)
        val job = linkedMapOf<String, Any?>(
            "kind" to "carrier", "drop_mode" to "pin", "drop_lat" to lat, "drop_lng" to lng, "item_description" to what,
            "item_count" to items, "drop_label" to b["drop_label"].asText(), "drop_phone" to b["drop_phone"].asText(),
            "drop_address" to b["drop_address"].asText(), "assigned_courier_user_id" to rider["id"], "note" to b["note"].asText(),
        )
        return createJob(r, email, job, items, b)
    }

    /** Charges rate × items from credit (dispatching at once) or opens an MMG payment for it. */
    private fun createJob(r: Req, email: String, job: Obj, items: Long, b: Map<String, Any?>): Map<String, Any?> {
        val method = b["payment_method"].asText()?.trim()?.lowercase()?.ifEmpty { null } ?: "credit"
        if (method != "credit" && method != "mmg") badRequest("payment_method must be credit or mmg")
        val credit = s.creditOf(email)
        val fee = (credit["rate"] as Number).toLong() * items
        val id = s.newId()
        job.putAll(mapOf("id" to id, "vendor" to email, "fee_amount" to fee, "payment_method" to method, "created_at" to nowIso()))
        val out = linkedMapOf<String, Any?>("id" to id)
        if (method == "credit") {
            if ((credit["balance"] as Number).toLong() < fee) {
                throw ApiError(400, mapOf("error" to "insufficient_credit",
                    "error_description" to "Not enough delivery credit — top up or pay over MMG."))
            }
            s.ledger(email, -fee, "dispatch")
            job["status"] = "dispatched"
            job["dispatched_at"] = nowIso()
        } else {
            val p = s.newPayment(email, "dispatch", fee, id)
            job["status"] = "pending_payment"
            job["payment_transaction_id"] = p["id"]
            out["transaction_id"] = p["id"]
            out["checkout_url"] = "${r.base}/mmg/checkout/${p["id"]}"
        }
        s.jobs += job
        out["status"] = job["status"]
        out["fee_amount"] = fee
        return out
    }

    private fun cancelJob(email: String, id: String): Map<String, Any?> {
        val job = s.owned(s.jobs, email).firstOrNull { it["id"] == id.toLongOrNull() } ?: notFound("Delivery job")
        when (job["status"]) {
            "cancelled" -> {}
            "delivered", "failed" -> badRequest("This delivery is already ${job["status"]}")
            "pending_payment" -> {
                s.payments[job["payment_transaction_id"]]?.takeIf { it["status"] == "pending" }?.set("status", "cancelled")
                job["status"] = "cancelled"
            }
            else -> {
                if (job["payment_method"] == "credit") s.ledger(email, (job["fee_amount"] as Number).toLong(), "refund")
                job["status"] = "cancelled"
            }
        }
        return mapOf("id" to job["id"], "status" to job["status"])
    }

    // ── Presets and push ──

    private fun upsertPreset(email: String, b: Map<String, Any?>): Obj {
        val name = b["name"].asText()?.trim()?.ifEmpty { null } ?: badRequest("Preset name is required")
        val lat = b["drop_lat"].asDouble("drop_lat")
        val lng = b["drop_lng"].asDouble("drop_lng")
        if (lat == null || lng == null) badRequest("A preset needs drop_lat and drop_lng")
        val now = nowIso()
        val p = s.owned(s.presets, email).firstOrNull { (it["name"] as String).equals(name, ignoreCase = true) }
            ?: linkedMapOf<String, Any?>("id" to s.newId(), "vendor" to email, "created_at" to now).also { s.presets += it }
        p["name"] = name
        p["drop_lat"] = lat
        p["drop_lng"] = lng
        for (k in listOf("drop_label", "drop_phone", "drop_address", "item_description", "note")) {
            p[k] = b[k].asText()?.trim()?.ifEmpty { null }
        }
        p["updated_at"] = now
        return p
    }

    private fun pushToken(b: Map<String, Any?>): String =
        b["token"].asText()?.trim()?.ifEmpty { null } ?: badRequest("token is required")
}
