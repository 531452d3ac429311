// Stand-in for the app's backend API, which can't be had. A small HTTP server on loopback (the JDK's
// com.sun.net.httpserver) that serves every call the app makes: login, login/reset, user (sign-up,
// update), user/poll, addresses, unsubscribes (multipart upload with the photo, archive, details,
// vote), company autocomplete, Horus photo matching, the subscription service (it refuses every
// receipt: a paid plan exists only where a test sets one) and the Twilio access token. It keeps
// users, tokens, addresses, unsubscribes, votes and subscription states in memory,
// checks X-USER-ACCESS-TOKEN on every authenticated call (401 when missing or unknown) and answers
// in the JSON shapes the app's models parse, with dates in util.DateHelper's formats.
// Recognition (horus/matches/photo) is NOT done here: this plain stand-in answers from the dozen
// made-up companies it holds, choosing deterministically from a CRC32 of the uploaded bytes
// (mod 3: one best match above the quality threshold / several candidates with no best / no match),
// so different photos give the three answers the app handles.
// Run on its own: BackendMain.kt (first argument: port; default a free port) prints the base URL.
package com.quarivel.paperkarma.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.quarivel.paperkarma.util.Constants
import com.quarivel.paperkarma.util.DateHelper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Date
import java.util.zip.CRC32

class BackendStandIn(private val port: Int = 0) {

    class User(val id: Int, var name: String, var email: String, var password: String, val createdAt: Date) {
        var phone: String? = null
        var updatedAt: Date = createdAt
        var subscription = Subscription()
    }

    class Address(val id: Int, val userId: Int, val fields: MutableMap<String, String?>, val createdAt: Date) {
        var oops = false
        var dma = false
        var deletedAt: Date? = null
    }

    class Vote(val id: Int, var good: Boolean, var createdAt: Date)

    class Unsubscribe(
        val id: Int, val userId: Int, val addressId: Int, val mailerId: Int?, val mailerName: String?,
        val notes: String?, val keycode: String?, val keycodeCustomer: String?, val photo: ByteArray, val createdAt: Date
    ) {
        var state = "pending"
        var archived = false
        var updatedAt: Date = createdAt
        var vote: Vote? = null
    }

    class Company(
        val id: Int, val name: String, val mailerType: String?, val phone: String?, val instructions: String?,
        val verified: Boolean, val address1: String, val city: String, val state: String, val postalCode: String
    )

    /** Subscription state of a user: a product with its expiry (expired = expiry in the past), and/or a lifetime purchase. */
    class Subscription(
        val productId: String? = null, val expiresAt: Date? = null, val cancelled: Boolean = false,
        val price: String? = null, val lifetimeProductId: String? = null
    )

    private class Fail(val code: Int, message: String) : Exception(message)
    private class Reply(val code: Int, val type: String, val body: ByteArray)
    class Part(val name: String, val filename: String?, val bytes: ByteArray) {
        val text get() = String(bytes, Charsets.UTF_8)
    }

    private var server: HttpServer? = null
    private var nextId = 1000
    private val random = SecureRandom()
    private val users = LinkedHashMap<Int, User>()
    private val tokens = HashMap<String, Int>()
    private val addresses = LinkedHashMap<Int, Address>()
    private val unsubscribes = LinkedHashMap<Int, Unsubscribe>()
    private var twilioTokenCount = 0

    /** While true the token service answers 503, as when it is down. */
    @Volatile var tokenServiceDown = false
    /** While true the company search answers 503, as when it is down. */
    @Volatile var searchDown = false

    /** The app's minimum supported version, sent by user/poll as current_version_android (null: none). */
    @Volatile var currentVersionAndroid: String? = null

    /** E-mails for which login/reset was asked, in order. */
    val resetRequests: MutableList<String> = mutableListOf()

    /** The forms posted to subscriptionservice/client, in order (each refused). */
    val receipts: MutableList<Map<String, String>> = mutableListOf()

    /** The companies the autocomplete and the Horus stand-in answer from. */
    val companies = listOf(
        Company(3101, "Acme Card Services", "oops", null, null, true, "PO Box 1101", "Sioux Falls", "SD", "57117"),
        Company(3102, "Brightway Insurance", "keycode", null, "Enter the keycode printed above your name.", true, "200 Brightway Plaza", "Columbus", "OH", "43215"),
        Company(3103, "Cobalt Catalog Company", "dma", null, null, true, "PO Box 3103", "Dayton", "OH", "45401"),
        Company(3104, "Dunmore Coupons Weekly", "bulk", null, null, false, "PO Box 3104", "Tampa", "FL", "33601"),
        Company(3105, "Evergreen Prize Center", "scam", null, null, false, "PO Box 3105", "Reno", "NV", "89501"),
        Company(3106, "Fairview Cable & Internet", "phone", "(555) 010-0142", "Call and ask to be removed from the mailing list.", true, "1 Fairview Way", "Denver", "CO", "80202"),
        Company(3107, "Granite County Elections", "ballot", null, null, true, "10 Court St", "Concord", "NH", "03301"),
        Company(3108, "Harbor Home Furnishings", null, null, null, true, "88 Harbor Rd", "Portland", "ME", "04101"),
        Company(3109, "Ironleaf Bank", "oops", null, null, true, "PO Box 3109", "Wilmington", "DE", "19801"),
        Company(3110, "Juniper Pet Supply", null, null, null, false, "42 Juniper Ln", "Boise", "ID", "83702"),
        Company(3111, "Kestrel Outdoor Gear", "keycode", null, "The keycode is on the back cover.", true, "5 Kestrel Dr", "Bend", "OR", "97701"),
        Company(3112, "Lumen Wireless", "phone", "(555) 010-0187", "Ask for the do-not-mail list.", true, "900 Lumen Ave", "Austin", "TX", "78701")
    )

    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return "http://${InetAddress.getLoopbackAddress().hostAddress}:${s.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // ---- settable state for tests and tries (the real server would set these itself) ----

    /** Adds a user as sign-up would; returns the user id. */
    @Synchronized fun addUser(name: String, email: String, password: String): Int =
        User(newId(), name, email, password, Date()).also { users[it.id] = it }.id

    @Synchronized fun findUser(email: String): User? = users.values.firstOrNull { it.email.equals(email, true) }

    @Synchronized fun addressesOf(email: String): List<Address> = addresses.values.filter { it.userId == findUser(email)?.id }

    @Synchronized fun unsubscribesOf(email: String): List<Unsubscribe> = unsubscribes.values.filter { it.userId == findUser(email)?.id }

    /** Sets a request's state as the real server would after sending it: "success", "pending" or "failure". */
    @Synchronized fun setRequestState(unsubscribeId: Int, state: String) {
        val u = unsubscribes[unsubscribeId] ?: throw IllegalArgumentException("no unsubscribe $unsubscribeId")
        u.state = state
        u.updatedAt = Date()
    }

    // ---- HTTP ----

    private inner class Req(ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path = ex.requestURI.path.trim('/').split('/')
        val query = parseForm(ex.requestURI.rawQuery ?: "")
        val headers = ex.requestHeaders
        val body = ex.requestBody.readBytes()
        val host = "http://" + (headers.getFirst("Host") ?: "${InetAddress.getLoopbackAddress().hostAddress}:${server?.address?.port}")
        val id: Int get() = path.firstNotNullOfOrNull { it.toIntOrNull() } ?: throw Fail(404, "Not found")
        fun form() = parseForm(String(body, Charsets.UTF_8))
        fun parts() = parseMultipart(headers.getFirst("Content-Type"), body)
        fun user(): User = tokens[headers.getFirst(Constants.accessTokenHeader) ?: ""]?.let { users[it] }
            ?: throw Fail(401, "Invalid or missing access token")
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val req = Req(ex)
            synchronized(this) { route(req) }
        } catch (e: Fail) {
            json(obj("error" to e.message), e.code)
        } catch (e: Exception) {
            json(obj("error" to e.toString()), 500)
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(r: Req): Reply {
        val key = r.method + " " + r.path.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        return when (key) {
            "POST login" -> login(r)
            "POST login/reset" -> resetLogin(r)
            "POST user" -> signUp(r)
            "PUT user" -> updateUser(r)
            "GET user/poll" -> poll(r)
            "POST addresses" -> createAddress(r)
            "GET addresses/#" -> json(obj("address" to addressJson(ownAddress(r.user(), r.id))))
            "PUT addresses/#" -> updateAddress(r)
            "DELETE addresses/#" -> deleteAddress(r)
            "POST unsubscribes" -> createUnsubscribe(r)
            "GET unsubscribes/#" -> ownUnsubscribe(r.user(), r.id).let {
                json(obj("unsubscribe" to unsubscribeJson(it, r.host), "vote" to it.vote?.let { v -> voteJson(v, it) }))
            }
            "PUT unsubscribes/#" -> archive(r)
            "POST unsubscribes/#/vote" -> vote(r)
            "GET hit/identify/autocomplete" -> autocomplete(r)
            "POST horus/matches/photo" -> horus(r)
            "POST subscriptionservice/client" -> createSubscription(r)
            "GET subscriptionservice/get_subscription_status" -> json(statusJson(r.user().subscription))
            "GET accessToken" -> twilioToken(r)
            "GET photos/#" -> Reply(200, "image/jpeg", unsubscribes[r.id]?.photo ?: throw Fail(404, "No photo ${r.id}"))
            else -> throw Fail(404, "No route for $key")
        }
    }

    // ---- users ----

    private fun login(r: Req): Reply {
        val f = r.form()
        val login = f["email_or_username"].orEmpty()
        val password = f["password"].orEmpty()
        if (login.isEmpty() || password.isEmpty()) throw Fail(422, "Email and password are required")
        val user = findUser(login)
        if (user == null || user.password != password) throw Fail(401, "Invalid email or password")
        return json(obj("user" to userJson(user, newToken(user), r.host)))
    }

    private fun resetLogin(r: Req): Reply {
        val email = r.form()["email"].orEmpty()
        if (email.isEmpty()) throw Fail(422, "Email is required")
        val user = findUser(email) ?: throw Fail(422, "No account was found for $email")
        resetRequests.add(user.email)
        return json(obj("message" to "Instructions to reset your password were sent to ${user.email}."))
    }

    private fun signUp(r: Req): Reply {
        val f = r.form()
        val name = f["user[name]"].orEmpty()
        val email = f["user[email]"].orEmpty()
        val password = f["user[password_plain]"].orEmpty()
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) throw Fail(422, "Name, email and password can't be blank")
        if (password != f["user[password_confirm]"]) throw Fail(422, "Password confirmation doesn't match")
        if (findUser(email) != null) throw Fail(422, "Email $email has already been taken")
        val user = User(newId(), name, email, password, Date())
        users[user.id] = user
        return json(obj("user" to userJson(user, newToken(user), r.host)))
    }

    private fun updateUser(r: Req): Reply {
        val user = r.user()
        val f = r.form()
        val email = f["user[email]"]
        if (email != null && findUser(email).let { it != null && it !== user }) throw Fail(422, "Email $email has already been taken")
        val password = f["user[password_plain]"]
        if (password != null && password != f["user[password_confirm]"]) throw Fail(422, "Password confirmation doesn't match")
        f["user[name]"]?.let { user.name = it }
        email?.let { user.email = it }
        f["user[phone]"]?.let { user.phone = it }
        password?.let { user.password = it }
        user.updatedAt = Date()
        return json(obj("user" to userJson(user, r.headers.getFirst(Constants.accessTokenHeader), r.host)))
    }

    private fun poll(r: Req): Reply {
        val user = r.user()
        return json(obj(
            "user" to userJson(user, r.headers.getFirst(Constants.accessTokenHeader), r.host),
            "significant_event_count" to unsubscribes.values.count { it.userId == user.id },
            "current_version_android" to currentVersionAndroid
        ))
    }

    // ---- addresses ----

    private val addressKeys = listOf("address1", "address2", "city", "state", "postal_code", "name")

    private fun createAddress(r: Req): Reply {
        val user = r.user()
        val f = r.form()
        val fields = addressKeys.associateWith { f["address[$it]"] }.toMutableMap()
        checkAddress(fields)
        val address = Address(newId(), user.id, fields, Date())
        addresses[address.id] = address
        return json(obj("address" to addressJson(address)))
    }

    /** Like the app expects (AddressService.updateAddress): the old address is kept, marked deleted, and a new one replaces it. */
    private fun updateAddress(r: Req): Reply {
        val user = r.user()
        val old = ownAddress(user, r.id)
        if (old.deletedAt != null) throw Fail(422, "Address ${old.id} was deleted")
        val f = r.form()
        val fields = addressKeys.associateWith { f["address[$it]"] ?: old.fields[it] }.toMutableMap()
        checkAddress(fields)
        val address = Address(newId(), user.id, fields, Date()).also { it.oops = old.oops; it.dma = old.dma }
        addresses[address.id] = address
        old.deletedAt = Date()
        return json(obj("address" to addressJson(address)))
    }

    private fun deleteAddress(r: Req): Reply {
        val address = ownAddress(r.user(), r.id)
        if (address.deletedAt == null) address.deletedAt = Date()
        return json(obj("address" to addressJson(address)))
    }

    private fun checkAddress(fields: Map<String, String?>) {
        val missing = listOf("address1", "city", "state", "postal_code").filter { fields[it].isNullOrBlank() }
        if (missing.isNotEmpty()) throw Fail(422, "Address ${missing.joinToString()} can't be blank")
    }

    private fun ownAddress(user: User, id: Int) =
        addresses[id]?.takeIf { it.userId == user.id } ?: throw Fail(404, "Address $id not found")

    // ---- unsubscribes ----

    private fun createUnsubscribe(r: Req): Reply {
        val user = r.user()
        val parts = r.parts()
        fun text(key: String) = parts["unsubscribe[$key]"]?.text
        val addressId = text("address_id")?.toIntOrNull() ?: throw Fail(422, "Address can't be blank")
        val address = ownAddress(user, addressId)
        val photo = parts["unsubscribe[photo]"]?.takeIf { it.filename != null && it.bytes.isNotEmpty() }
            ?: throw Fail(422, "Photo can't be blank")
        val mailerId = text("mailer_id")?.toIntOrNull()
        val company = companies.firstOrNull { it.id == mailerId }
        val unsubscribe = Unsubscribe(newId(), user.id, address.id, mailerId, text("mailer_name") ?: company?.name,
            text("notes"), text("keycode"), text("keycode_customer"), photo.bytes, Date())
        unsubscribes[unsubscribe.id] = unsubscribe
        // A request for an "oops" (credit bureau) or "dma" mailer opts the address out there too, so the
        // app does not route the next request of that kind through its Ooops / DMA screen again.
        when (company?.mailerType) {
            "oops" -> address.oops = true
            "dma" -> address.dma = true
        }
        return json(obj("unsubscribe" to unsubscribeJson(unsubscribe, r.host)))
    }

    private fun archive(r: Req): Reply {
        val unsubscribe = ownUnsubscribe(r.user(), r.id)
        val archived = r.form()["unsubscribe[archived]"] ?: throw Fail(422, "Nothing to update")
        unsubscribe.archived = archived == "1" || archived == "true"
        unsubscribe.updatedAt = Date()
        return json(obj("unsubscribe" to unsubscribeJson(unsubscribe, r.host)))
    }

    private fun vote(r: Req): Reply {
        val unsubscribe = ownUnsubscribe(r.user(), r.id)
        val good = try {
            JsonParser.parseString(String(r.body, Charsets.UTF_8)).asJsonObject.get("good")?.asString
        } catch (e: Exception) {
            null
        } ?: throw Fail(422, "Vote must be {\"good\":\"1\"} or {\"good\":\"0\"}")
        val isGood = good == "1" || good == "true"
        val vote = unsubscribe.vote?.also { it.good = isGood; it.createdAt = Date() } ?: Vote(newId(), isGood, Date())
        unsubscribe.vote = vote
        return json(obj("user_signal" to voteJson(vote, unsubscribe)))
    }

    private fun ownUnsubscribe(user: User, id: Int) =
        unsubscribes[id]?.takeIf { it.userId == user.id } ?: throw Fail(404, "Unsubscribe $id not found")

    // ---- companies and Horus ----

    private fun autocomplete(r: Req): Reply {
        if (searchDown) throw Fail(503, "company search unavailable")
        val term = r.query["term"].orEmpty().trim()
        val found = if (term.isEmpty()) emptyList() else companies.filter { it.name.contains(term, ignoreCase = true) }
        return json(JsonArray().apply {
            found.forEach {
                add(obj("id" to it.id, "value" to it.name, "mailer_type" to it.mailerType, "phone" to it.phone,
                    "instructions" to it.instructions, "verified" to it.verified))
            }
        })
    }

    private fun horus(r: Req): Reply {
        val photo = r.parts()["photo"]?.takeIf { it.bytes.isNotEmpty() } ?: throw Fail(422, "Photo can't be blank")
        val hash = CRC32().apply { update(photo.bytes) }.value
        val first = ((hash / 3) % companies.size).toInt()
        fun pick(i: Int) = companies[(first + i) % companies.size]
        val threshold = 6.0
        val (best, all) = when (hash % 3) {
            0L -> { // one company recognised above the threshold
                val best = match(pick(0), threshold + 1 + (hash % 100) / 100.0)
                best to listOf(best, match(pick(1), 2.1), match(pick(2), 1.7))
            }
            1L -> null to (0 until 4).map { match(pick(it), 3.0 - it * 0.4) } // candidates, none good enough
            else -> null to emptyList() // nothing recognised
        }
        return json(obj("quality_threshold" to threshold, "type" to "top", "best" to best, "all" to all))
    }

    private fun match(c: Company, score: Double) = obj("text" to c.name, "score" to score, "id" to c.id,
        "mailer_type" to c.mailerType, "phone" to c.phone, "instructions" to c.instructions, "verified" to c.verified)

    // ---- subscription service and Twilio ----

    /** With no store here to verify a receipt against, every receipt is refused, as the server refuses one it can't
     *  verify, and the user's plan stays as it was. */
    private fun createSubscription(r: Req): Reply {
        r.user()
        receipts.add(r.form())
        throw Fail(422, "The receipt could not be verified")
    }

    private fun statusJson(s: Subscription) = obj(
        "subscription_expires_at" to s.expiresAt?.let { DateHelper.isoFormatter().format(it) },
        "subscription_productId" to s.productId,
        "expired" to s.expiresAt?.let { it.before(Date()) },
        "subscription_cancelled" to s.productId?.let { s.cancelled },
        "subscription_price" to s.price,
        "lifetime_productId" to s.lifetimeProductId
    )

    /** A token string made from the identity, a counter and a keyed digest (no auth header is sent for this call). */
    private fun twilioToken(r: Req): Reply {
        val identity = r.query["identity"].orEmpty()
        if (identity.isEmpty()) throw Fail(400, "identity is required")
        if (tokenServiceDown) throw Fail(503, "token service unavailable")
        val n = ++twilioTokenCount
        val enc = Base64.getUrlEncoder().withoutPadding()
        val payload = enc.encodeToString(obj("identity" to identity, "n" to n, "iat" to System.currentTimeMillis() / 1000).toString().toByteArray())
        // Unlike a Twilio access token, which is a JWT signed with HMAC-SHA256 over a base64url
        // header and payload, this token starts with the literal "standin" where the header would
        // be, and its last part is a plain SHA-256 digest of the secret, a dot and the payload. It
        // has only a JWT's three-part, dot-separated shape.
        val digest = MessageDigest.getInstance("SHA-256").digest("$secret.$payload".toByteArray())
        return Reply(200, "text/plain; charset=utf-8", "standin.$payload.${enc.encodeToString(digest)}".toByteArray())
    }

    private val secret = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // ---- JSON ----

    private fun userJson(u: User, token: String?, host: String): JsonObject {
        val sub = u.subscription
        return obj(
            "id" to u.id, "name" to u.name, "email" to u.email, "username" to u.email, "phone" to u.phone,
            "access_token" to token, "credits" to 0, "created_at" to u.createdAt, "updated_at" to u.updatedAt,
            "subscription_expires_at" to sub.expiresAt, "last_product_id" to sub.productId,
            "fb_access_token" to null, "fb_expires" to null, "fb_uid" to null,
            "tw_username" to null, "tw_oauth_token" to null, "tw_oauth_token_secret" to null,
            "addresses" to addresses.values.filter { it.userId == u.id }.map { addressJson(it) },
            "unsubscribes" to unsubscribes.values.filter { it.userId == u.id }.map { unsubscribeJson(it, host) }
        )
    }

    private fun addressJson(a: Address) = obj(
        "id" to a.id, "address1" to a.fields["address1"], "address2" to a.fields["address2"], "city" to a.fields["city"],
        "state" to a.fields["state"], "postal_code" to a.fields["postal_code"], "name" to a.fields["name"],
        "addressable_id" to a.userId, "addressable_type" to "User", "deleted_at" to a.deletedAt,
        "lat" to null, "lon" to null, "oops" to a.oops, "dma" to a.dma
    )

    private fun mailerAddressJson(c: Company) = obj(
        "id" to c.id * 10, "address1" to c.address1, "address2" to null, "city" to c.city, "state" to c.state,
        "postal_code" to c.postalCode, "name" to c.name, "addressable_id" to c.id, "addressable_type" to "Mailer",
        "deleted_at" to null, "lat" to null, "lon" to null, "oops" to false, "dma" to false
    )

    private fun unsubscribeJson(u: Unsubscribe, host: String): JsonObject {
        val c = companies.firstOrNull { it.id == u.mailerId }
        val photoUrl = "$host/photos/${u.id}"
        return obj(
            "id" to u.id, "notes" to u.notes, "state" to u.state, "photo_url" to photoUrl, "photo_mail_url" to photoUrl,
            "thumb_url" to photoUrl, "mailer_id" to u.mailerId, "mailer_name" to u.mailerName,
            "mailer_address" to c?.let { mailerAddressJson(it) }, "send_url" to null, "created_at" to u.createdAt,
            "updated_at" to u.updatedAt, "user_id" to u.userId, "archived" to u.archived, "address_unsub" to u.addressId,
            "vote" to u.vote?.let { voteJson(it, u) }, "mailer_email" to null, "mailer_phone" to c?.phone,
            "keycode" to u.keycode, "keycode_customer" to u.keycodeCustomer, "mailer_type" to c?.mailerType,
            "mailer_instructions" to c?.instructions, "mailer_verified" to (c?.verified ?: false)
        )
    }

    private fun voteJson(v: Vote, u: Unsubscribe) = obj(
        "created_at" to v.createdAt, "good" to v.good, "id" to v.id, "mailer_id" to (u.mailerId ?: 0),
        "signal_type" to 1, "unsubscribe_id" to u.id
    )

    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { add(it.first, element(it.second)) } }

    private fun element(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Date -> JsonPrimitive(DateHelper.dateFormatter.format(v))
        is List<*> -> JsonArray().apply { v.forEach { add(element(it)) } }
        else -> throw IllegalArgumentException("no JSON form for $v")
    }

    private fun json(e: JsonElement, code: Int = 200) = Reply(code, "application/json; charset=utf-8", e.toString().toByteArray())

    // ---- helpers ----

    private fun newId() = ++nextId

    private fun newToken(user: User): String {
        val token = ByteArray(20).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user.id
        return token
    }

    private fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        fun d(x: String) = URLDecoder.decode(x, "UTF-8")
        if (i < 0) d(it) to "" else d(it.substring(0, i)) to d(it.substring(i + 1))
    }

    /** multipart/form-data: parts split on CRLF + "--" + boundary; bytes kept 1:1 through ISO-8859-1. */
    private fun parseMultipart(contentType: String?, body: ByteArray): Map<String, Part> {
        val boundary = contentType?.let { Regex("boundary=\"?([^\";]+)\"?").find(it)?.groupValues?.get(1) }
            ?: throw Fail(400, "Expected multipart/form-data with a boundary")
        val text = "\r\n" + String(body, Charsets.ISO_8859_1)
        return text.split("\r\n--$boundary").drop(1).filter { !it.startsWith("--") }.associate { chunk ->
            val headEnd = chunk.indexOf("\r\n\r\n")
            if (headEnd < 0) throw Fail(400, "Malformed multipart part")
            val head = chunk.substring(0, headEnd)
            val name = Regex("[; ]name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            name to Part(name, filename, chunk.substring(headEnd + 4).toByteArray(Charsets.ISO_8859_1))
        }
    }
}
