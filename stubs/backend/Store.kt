// Stand-in for the Vybz marketplace backend and Supabase Auth (no real service): the in-memory
// state, seeded from stubs/backend/seed.json, and the domain rules the handlers share.
package stub.backend

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class Session(val email: String, val access: String, val refresh: String, val accessExpiresAt: Long)
class Code(val code: String, val purpose: String, val expiresAt: Long)
class Media(val type: String, val bytes: ByteArray)

@Suppress("UNCHECKED_CAST")
class Store(seedText: String) {
    val accounts = ArrayList<Obj>()
    val products = ArrayList<Obj>()
    val sales = ArrayList<Obj>()
    val cancellations = ArrayList<Obj>()
    val riders = ArrayList<Obj>()
    val jobs = ArrayList<Obj>()
    val presets = ArrayList<Obj>()
    val categories = ArrayList<Obj>()
    val credit = HashMap<String, Obj>() // by vendor email: balance, rate, entries
    val suggestions = HashMap<String, Obj>() // by vendor email: serve_with, sides
    val zone: Obj
    val media = HashMap<String, Media>()
    val payments = LinkedHashMap<String, Obj>() // insertion order = oldest first
    val pushTokens = HashMap<String, MutableSet<String>>()
    val byAccess = HashMap<String, Session>()
    val byRefresh = HashMap<String, Session>()
    val codes = HashMap<String, Code>()
    val outbox = ArrayList<Triple<String, String, String>>() // email, purpose, code
    private var seq = 10_000L
    private val random = SecureRandom()

    init {
        val seed = normalizeNumbers(Json.parse(seedText)) as Map<String, Any?>
        fun list(key: String) = (seed[key] as? List<Any?>).orEmpty().map { it as Obj }
        accounts += list("accounts")
        products += list("products")
        sales += list("sales")
        cancellations += list("cancellation_requests")
        riders += list("riders")
        jobs += list("delivery_jobs")
        presets += list("dispatch_presets")
        categories += list("categories")
        list("credit").forEach { credit[(it.remove("vendor") as String).lowercase()] = it }
        list("menu_option_suggestions").forEach { suggestions[(it.remove("vendor") as String).lowercase()] = it }
        zone = seed["zone"] as Obj
        (seed["media"] as? Map<String, Any?>).orEmpty().forEach { (key, b64) ->
            media[key] = Media(contentTypeFor(key, null), Base64.getDecoder().decode(b64 as String))
        }
        val ids = listOf(accounts, products, sales, cancellations, riders, jobs, presets).flatten() +
            credit.values.flatMap { it["entries"] as List<Obj> }
        seq = maxOf(seq, ids.maxOf { (it["id"] as Number).toLong() })
    }

    fun newId(): Long = ++seq
    fun token(prefix: String): String = prefix + List(24) { "0123456789abcdefghijklmnopqrstuvwxyz"[random.nextInt(36)] }.joinToString("")
    fun sixDigits(): String = "%06d".format(random.nextInt(1_000_000))

    fun account(email: String): Obj? = accounts.firstOrNull { (it["email"] as String).equals(email.trim(), ignoreCase = true) }
    fun emailOf(a: Map<String, Any?>) = (a["email"] as String).lowercase()
    fun owned(list: List<Obj>, email: String) = list.filter { (it["vendor"] as? String).equals(email, ignoreCase = true) }

    // ── Sessions ──

    fun issue(email: String, ttl: Long): Map<String, Any?> {
        val now = Instant.now().epochSecond
        // The tokens here are random opaque strings, while Supabase Auth issues a signed JWT as
        // the access token. The returned user also carries only id, email and aud, whereas
        // Supabase's user object also has role, metadata and timestamps.
        val s = Session(email.lowercase(), token("at_"), token("rt_"), now + ttl)
        byAccess[s.access] = s
        byRefresh[s.refresh] = s
        val a = account(email)!!
        return mapOf(
            "access_token" to s.access, "refresh_token" to s.refresh, "token_type" to "bearer",
            "expires_in" to ttl, "expires_at" to s.accessExpiresAt,
            "user" to mapOf("id" to a["id"].toString(), "email" to a["email"], "aud" to "authenticated"),
        )
    }

    fun end(s: Session) {
        byAccess.remove(s.access)
        byRefresh.remove(s.refresh)
    }

    // ── Public views ──

    fun profile(a: Map<String, Any?>): Obj = LinkedHashMap(a).apply { remove("password") }
    fun public(o: Map<String, Any?>): Obj = LinkedHashMap(o).apply { remove("vendor") }

    fun cancellationView(c: Obj): Obj = public(c).apply {
        val sale = sales.firstOrNull { it["id"] == c["sale_id"] }
        if (sale != null) {
            putIfAbsent("product_name", sale["product_name"])
            putIfAbsent("customer_name", (sale["shipping"] as? Map<*, *>)?.get("full_name"))
        }
    }

    fun badge(j: Obj): Obj = LinkedHashMap<String, Any?>().apply {
        for (k in listOf("id", "kind", "transaction_id", "drop_mode", "status", "drop_lat", "drop_lng",
            "item_description", "assigned_courier_user_id", "dispatched_at")) put(k, j[k])
    }

    fun creditOf(email: String): Obj = credit.getOrPut(email.lowercase()) {
        linkedMapOf("balance" to 0L, "rate" to 200L, "entries" to ArrayList<Obj>())
    }

    fun creditView(email: String): Obj {
        val c = creditOf(email)
        val entries = (c["entries"] as List<Obj>).sortedByDescending { (it["id"] as Number).toLong() }
        return linkedMapOf("balance" to c["balance"], "rate" to c["rate"], "entries" to entries)
    }

    /** Adds [amount] (negative for a charge) to the balance and writes a ledger line. */
    fun ledger(email: String, amount: Long, kind: String) {
        val c = creditOf(email)
        c["balance"] = (c["balance"] as Number).toLong() + amount
        (c["entries"] as MutableList<Obj>) += linkedMapOf("id" to newId(), "amount" to amount, "kind" to kind, "created_at" to nowIso())
    }

    // ── Payments (the MMG stand-in) ──

    fun newPayment(email: String, kind: String, amount: Long, jobId: Long?): Obj {
        val id = "MMG-${newId()}"
        val p = linkedMapOf<String, Any?>("id" to id, "vendor" to email, "kind" to kind, "amount" to amount,
            "job_id" to jobId, "status" to "pending", "created_at" to nowIso())
        payments[id] = p
        return p
    }

    fun settle(id: String, status: String) {
        val p = payments[id] ?: throw IllegalArgumentException("No payment transaction $id")
        require(status in setOf("completed", "failed", "expired", "cancelled")) { "Unknown settlement status $status" }
        check(p["status"] == "pending") { "Payment $id is already ${p["status"]}" }
        p["status"] = status
        p["settled_at"] = nowIso()
        val job = jobs.firstOrNull { it["id"] == p["job_id"] }
        if (status == "completed") {
            if (p["kind"] == "topup") ledger(p["vendor"] as String, (p["amount"] as Number).toLong(), "topup")
            if (job != null && job["status"] == "pending_payment") {
                job["status"] = "dispatched"
                job["dispatched_at"] = nowIso()
            }
        } else if (job != null && job["status"] == "pending_payment") {
            job["status"] = "cancelled"
        }
    }

    // ── Sales ──

    fun addSale(email: String, productId: Long, quantity: Int, transactionId: String?): Long {
        val vendor = account(email)?.takeIf { it["role"] == "vendor" } ?: throw IllegalArgumentException("No vendor $email")
        val product = owned(products, emailOf(vendor)).firstOrNull { it["id"] == productId }
            ?: throw IllegalArgumentException("Product $productId is not one of $email's")
        require(quantity > 0) { "quantity must be positive" }
        val sibling = transactionId?.let { tx -> sales.firstOrNull { it["transaction_id"] == tx } }
        val price = (product["price"] as Number).toLong()
        val subtotal = price * quantity
        val zeroRated = product["zero_rated"] == true
        val tax = if (zeroRated || product["tax_included"] == true) 0L else subtotal * 14 / 100
        val method = sibling?.get("fulfillment_method") as? String ?: "delivery"
        val fee = if (sibling == null && method == "delivery") 500L else 0L
        val shipping = sibling?.get("shipping") ?: linkedMapOf(
            "full_name" to "Carla Jones", "phone" to "+592 611 0099", "email" to "customer@vybz.test",
            "address" to "21 Brickdam, Stabroek", "city" to "Georgetown", "country" to "Guyana",
            "lat" to 6.8030, "lng" to -58.1520,
        )
        val id = newId()
        sales += linkedMapOf(
            "id" to id, "vendor" to emailOf(vendor), "transaction_id" to (transactionId ?: "TX-$id"),
            "product_id" to productId, "delivery_status" to "pending", "amount" to subtotal, "quantity" to quantity.toLong(),
            "product_name" to product["name"], "category" to product["category"], "fulfillment_method" to method,
            "unit_price" to price, "subtotal" to subtotal, "tax_amount" to tax, "delivery_fee" to fee,
            "total" to subtotal + tax + fee, "status" to "completed", "created_at" to nowIso(),
            "shipping" to shipping, "zero_rated" to zeroRated, "share_live_location" to false,
        )
        product["stock_count"] = maxOf(0L, (product["stock_count"] as Number).toLong() - quantity)
        return id
    }

    // ── Geometry ──

    fun milesBetween(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.toRadians(1.0)
        val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
        return 2 * 3958.8 * asin(sqrt(h))
    }

    /** Shoelace area of the zone ring, projected to miles around its mean latitude. */
    fun areaSqMiles(ring: List<List<Double>>): Double {
        if (ring.size < 3) return 0.0
        val lat0 = Math.toRadians(ring.map { it[0] }.average())
        val pts = ring.map { (it[1] * 69.172 * cos(lat0)) to (it[0] * 69.0) }
        var sum = 0.0
        for (i in pts.indices) {
            val (x1, y1) = pts[i]
            val (x2, y2) = pts[(i + 1) % pts.size]
            sum += x1 * y2 - x2 * y1
        }
        return Math.round(kotlin.math.abs(sum) / 2 * 100) / 100.0
    }

    companion object {
        fun contentTypeFor(name: String, declared: String?): String = when (name.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "mp4", "m4v" -> "video/mp4"
            "webm" -> "video/webm"
            "mov" -> "video/quicktime"
            else -> declared ?: "application/octet-stream"
        }
    }
}
