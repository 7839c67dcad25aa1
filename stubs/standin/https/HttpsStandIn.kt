// Stand-in for the app's HTTPS servers, which can't be had here: the config host
// (https://config.example: config, banner, country list, mTLS bundle, language files, net-check
// page), the update API at the count-server URL (https://count.example/app/update/role) and the
// APK files it offers, with Range support, and the log service's token on gateway.example. One HttpsServer on this machine's port 443. Two JVM
// settings (pom.xml) lead the code to it and locate its files: jdk.net.hosts.file is the file
// "hosts" beside this one, and javax.net.ssl.trustStore sits beside its key, client certificate and
// APKs, which android-libs/prepare.sh writes. Start it with HttpsStandIn.ensureStarted().
package standin.https

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object HttpsStandIn {
    private const val STARTED = "standin.https.started"
    private val www = File(File(System.getProperty("jdk.net.hosts.file")).parentFile, "www")
    private val generated = File(System.getProperty("javax.net.ssl.trustStore")).parentFile
    private val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()

    /** Bodies stored by PUT, served at their path until DELETE, as files published on the host. */
    private val published = ConcurrentHashMap<String, ByteArray>()

    /** Handlers by path prefix; the longest prefix of a request's path answers it. */
    private val routes: Map<String, (HttpExchange) -> Unit> = mapOf(
        "/" to ::file,
        "/apollo/" to ::config,
        "/apollodev/" to ::config,
        "/configuration/android_mtlscert_app" to ::mtlsBundle,
        "/app/update/role" to ::updateRole,
        "/apk/" to ::apk,
        "/openapi/mixin/stsToken" to ::stsToken,
    )

    /** Starts the server unless it runs already in this JVM (each test sandbox loads this anew). */
    @JvmStatic
    fun ensureStarted(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty(STARTED) != null) return
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore("server.p12"), password)
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        // The JDK's TLS sets itself up now, while the JDK's providers come first: started before a
        // test sandbox puts Conscrypt first, it could not do so later.
        tls.createSSLEngine()
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { Thread(it, "https-stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                dispatch(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                send(exchange, 500, e.toString().toByteArray())
            } finally {
                exchange.close()
            }
        }
        server.start()
        System.setProperty(STARTED, server.address.toString())
        Unit
    }

    private fun dispatch(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when (exchange.requestMethod) {
            "PUT" -> {
                published[path] = exchange.requestBody.readBytes()
                send(exchange, 201, null)
            }
            "DELETE" -> send(exchange, if (published.remove(path) != null) 204 else 404, null)
            else -> published[path]?.let { send(exchange, 200, it) }
                ?: routes.filterKeys { path.startsWith(it) }.maxBy { it.key.length }.value(exchange)
        }
    }

    /** A file of www/ at the request's path. */
    private fun file(exchange: HttpExchange) {
        val file = File(www, exchange.requestURI.path)
        if (!file.isFile) return send(exchange, 404, null)
        send(exchange, 200, file.readBytes(), URLConnection.guessContentTypeFromName(file.name) ?: "text/plain")
    }

    /**
     * A config file of www/apollo or www/apollodev, its data group "app" given the language packs
     * of www/lng: lng_patch (base strings, with the OEM file when there is one) and lng_diff_patch,
     * each entry with the MD5 of its files and their URLs on the requested host.
     */
    private fun config(exchange: HttpExchange) {
        val file = File(www, exchange.requestURI.path)
        if (!file.isFile) return send(exchange, 404, null)
        val config = JsonParser.parseString(file.readText()).asJsonObject
        val group = config.getAsJsonObject("data").getAsJsonObject("app")
        val base = "https://" + exchange.requestHeaders.getFirst("Host") + "/lng/"
        val packs = File(www, "lng").listFiles().orEmpty().map { it.name }.sorted()
        val patch = JsonArray()
        val diffPatch = JsonArray()
        for (name in packs) {
            val code = name.substringBefore('_')
            val entry = JsonObject().apply { addProperty("lng_code", code) }
            when (name.removePrefix(code)) {
                "_strings.xml" -> {
                    val oem = "${code}_strings_oem.xml".takeIf { it in packs }
                    entry.addProperty("hash", md5(listOfNotNull(name, oem).map { File(www, "lng/$it") }))
                    entry.addProperty("lng_resource", base + name)
                    entry.addProperty("lng_resource_oem", oem?.let { base + it } ?: "")
                    patch.add(entry)
                }
                "_strings_diff.xml" -> {
                    entry.addProperty("hash", md5(listOf(File(www, "lng/$name"))))
                    entry.addProperty("lng_diff_resource", base + name)
                    diffPatch.add(entry)
                }
            }
        }
        group.add("lng_patch", patch)
        group.add("lng_diff_patch", diffPatch)
        send(exchange, 200, config.toString().toByteArray())
    }

    /** The mTLS bundle: the meta of www's file at this path, the certificate and key of client.p12. */
    private fun mtlsBundle(exchange: HttpExchange) {
        val bundle = JsonParser.parseString(File(www, exchange.requestURI.path).readText()).asJsonObject
        val store = keyStore("client.p12")
        bundle.add("cert", JsonObject().apply {
            addProperty("cert", pem("CERTIFICATE", store.getCertificate("client").encoded))
            addProperty("key", pem("PRIVATE KEY", store.getKey("client", password).encoded))
        })
        send(exchange, 200, bundle.toString().toByteArray())
    }

    /**
     * The update API: the newest APK of the folder apk/<server_id> (apk/ itself without a server
     * id) is offered when it is newer than current_version, with its MD5 and URL on the requested
     * host; a server without a folder has no update role.
     */
    private fun updateRole(exchange: HttpExchange) {
        val request = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
        val field = { name: String -> request.get(name)?.takeUnless { it.isJsonNull }?.asString ?: "" }
        val folder = File(generated, "apk/" + field("server_id"))
        val answer = JsonObject()
        if (!folder.isDirectory) {
            answer.addProperty("returnCode", 404)
            answer.addProperty("description", "no update role for server " + field("server_id"))
            return send(exchange, 200, answer.toString().toByteArray())
        }
        val newest = folder.listFiles { f -> f.name.endsWith(".apk") }.orEmpty()
            .maxWithOrNull { a, b -> compareVersions(a.name.removeSuffix(".apk"), b.name.removeSuffix(".apk")) }
        val target = newest?.name?.removeSuffix(".apk")
        val upgrade = target != null && compareVersions(target, field("current_version")) > 0
        val urls = JsonArray()
        val bean = JsonObject().apply {
            addProperty("productType", field("product_type"))
            addProperty("upgrade", if (upgrade) 1 else 0)
            addProperty("targetVersion", if (upgrade) target else field("current_version"))
            addProperty("md5", if (upgrade) md5(listOf(newest!!)) else "")
            add("packageUrl", urls)
        }
        if (upgrade) {
            urls.add("https://" + exchange.requestHeaders.getFirst("Host") + "/" + newest!!.relativeTo(generated).invariantSeparatorsPath)
        }
        answer.addProperty("returnCode", 0)
        answer.add("updateBean", bean)
        send(exchange, 200, answer.toString().toByteArray())
    }

    /** An APK file; a Range of bytes=start- or start-end gets 206 with that part, 416 past the end. */
    private fun apk(exchange: HttpExchange) {
        val file = File(generated, exchange.requestURI.path)
        if (!file.isFile) return send(exchange, 404, null)
        val bytes = file.readBytes()
        val type = "application/vnd.android.package-archive"
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-(\\d*)").matchEntire(it.trim()) }
            ?: return send(exchange, 200, bytes, type)
        val start = range.groupValues[1].toLong()
        if (start >= bytes.size) {
            exchange.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return send(exchange, 416, null)
        }
        val end = minOf(range.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE, bytes.size - 1L)
        exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
        send(exchange, 206, bytes.copyOfRange(start.toInt(), end.toInt() + 1), type)
    }

    /**
     * The log service's token: with a timestamp within five minutes and a sign, new credentials for
     * an hour, and the endpoints of the request's country and location; code 401 without them.
     */
    private fun stsToken(exchange: HttpExchange) {
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val request = JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject
        val now = System.currentTimeMillis()
        val time = query["timestamp"]?.toLongOrNull()
        val answer = JsonObject()
        if (time == null || Math.abs(now - time) > 300_000 || query["sign"].isNullOrEmpty()) {
            answer.addProperty("code", 401)
            return send(exchange, 200, answer.toString().toByteArray())
        }
        val country = request.get("countryCode").asString.lowercase()
        val location = request.get("locationCode").asString.lowercase()
        answer.addProperty("code", 200)
        answer.add("data", JsonObject().apply {
            addProperty("expiration", now + 3_600_000)
            addProperty("endpoint", "$location.log.example")
            addProperty("globalEndpoint", "$country-$location.log.example")
            addProperty("accessKeyId", java.util.UUID.randomUUID().toString())
            addProperty("accessKeySecret", java.util.UUID.randomUUID().toString())
            addProperty("securityToken", java.util.UUID.randomUUID().toString())
        })
        send(exchange, 200, answer.toString().toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, body: ByteArray?, type: String = "application/json") {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.let { exchange.responseBody.write(it) }
    }

    private fun keyStore(name: String): KeyStore =
        KeyStore.getInstance("PKCS12").apply { File(generated, name).inputStream().use { load(it, password) } }

    private fun md5(files: List<File>): String {
        val digest = MessageDigest.getInstance("MD5")
        files.forEach { digest.update(it.readBytes()) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun pem(type: String, der: ByteArray): String =
        "-----BEGIN $type-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der) + "\n-----END $type-----\n"

    /** Compares dotted versions part by part as numbers, a missing part counting as 0. */
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
