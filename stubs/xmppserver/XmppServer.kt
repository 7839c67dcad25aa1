// Stand-in for the app's XMPP server, which can't be had here. It listens on 127.0.0.1 only,
// without TLS: SASL PLAIN login against the in-memory accounts table, resource binding, every
// presence it is sent kept in `presences`, and the user lookup of ak.smack.Stranger answered from
// the table. As the room service conference.localhost it says it serves rooms, lets anyone join
// (answering the join with the self-presence) and keeps each declined invitation in `declines`.
// Any other request gets an error. Start: XmppServer.start(5222) (0 picks a free port).
package xmppserver

import java.io.StringReader
import java.io.Writer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource
import kotlin.concurrent.thread

object XmppServer {
    /**
     * An account: it logs in with its password (none: it can't); a closed one is looked up empty,
     * and a lookup of one without a result is answered without the result element.
     */
    class Account(val name: String, val password: String?, val jid: String, val closed: Boolean = false,
                  val withoutResult: Boolean = false)

    /** A stanza as it arrived: the sender's full jid, its "to", its type and, for a decline, the inviter. */
    class Received(val from: String?, val to: String?, val type: String, val inviter: String? = null)

    private const val DOMAIN = "localhost"
    private const val SASL = "urn:ietf:params:xml:ns:xmpp-sasl"
    private const val LOOKUP = "ak:iq:stranger"
    private const val ROOMS = "conference.$DOMAIN"
    private const val MUC = "http://jabber.org/protocol/muc"
    val accounts = ConcurrentHashMap<String, Account>()
    val presences = CopyOnWriteArrayList<Received>()
    val declines = CopyOnWriteArrayList<Received>()
    private var server: ServerSocket? = null

    /** Starts listening once; returns the port. */
    @JvmStatic
    @Synchronized
    fun start(port: Int): Int {
        server?.let { return it.localPort }
        val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        server = socket
        thread(isDaemon = true, name = "xmpp-stand-in") {
            while (true) {
                val client = socket.accept()
                thread(isDaemon = true) { Session(client).run() }
            }
        }
        return socket.localPort
    }

    private fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;")

    private class Session(private val socket: Socket) {
        private val out: Writer = socket.getOutputStream().writer(Charsets.UTF_8)
        private var account: Account? = null
        private var jid: String? = null

        private fun send(xml: String) = synchronized(out) {
            out.write(xml)
            out.flush()
        }

        /** Splits the stream into top-level stanzas by their tags and hands each on. */
        fun run() = socket.use {
            val input = socket.getInputStream().reader(Charsets.UTF_8).buffered()
            val stanza = StringBuilder()
            var depth = 0
            while (true) {
                var c = input.read()
                if (c == -1) return
                if (c != '<'.code) {
                    if (depth > 1) stanza.append(c.toChar())
                    continue
                }
                val tag = StringBuilder("<")
                while (c != '>'.code) {
                    c = input.read()
                    if (c == -1) return
                    tag.append(c.toChar())
                }
                val text = tag.toString()
                when {
                    text.startsWith("<?") -> Unit
                    text.startsWith("<stream:stream") -> {
                        depth = 1
                        openStream()
                    }
                    text.startsWith("</stream:stream") -> return send("</stream:stream>")
                    else -> {
                        stanza.append(text)
                        if (text.startsWith("</")) depth-- else if (!text.endsWith("/>")) depth++
                        if (depth == 1) {
                            handle(parse(stanza.toString()))
                            stanza.setLength(0)
                        }
                    }
                }
            }
        }

        private fun parse(xml: String): Element {
            val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            return factory.newDocumentBuilder().parse(InputSource(StringReader(xml))).documentElement
        }

        private fun openStream() {
            val features = if (account == null) {
                "<mechanisms xmlns='$SASL'><mechanism>PLAIN</mechanism></mechanisms>"
            } else {
                "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
            }
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'" +
                " id='${UUID.randomUUID()}' from='$DOMAIN' version='1.0'><stream:features>$features</stream:features>")
        }

        private fun handle(stanza: Element) {
            when (stanza.localName) {
                "auth" -> {
                    // PLAIN: authorization id, user name and password, each ended by a zero byte.
                    val parts = String(Base64.getDecoder().decode(stanza.textContent.trim())).split('\u0000')
                    val found = accounts[parts.getOrNull(1)]
                    if (found?.password != null && found.password == parts.getOrNull(2)) {
                        account = found
                        send("<success xmlns='$SASL'/>")
                    } else {
                        send("<failure xmlns='$SASL'><not-authorized/></failure>")
                    }
                }
                "presence" -> {
                    val to = stanza.getAttribute("to").ifEmpty { null }
                    presences.add(Received(jid, to, stanza.getAttribute("type").ifEmpty { "available" }))
                    // A join (room@service/nick with the MUC element) is answered with the self-presence.
                    if (to != null && stanza.getElementsByTagNameNS(MUC, "x").length > 0) {
                        send("<presence from='${esc(to)}' to='${esc(jid!!)}'><x xmlns='$MUC#user'>" +
                            "<item affiliation='member' role='participant'/><status code='110'/></x></presence>")
                    }
                }
                "message" -> (stanza.getElementsByTagNameNS("$MUC#user", "decline").item(0) as Element?)?.let {
                    declines.add(Received(jid, stanza.getAttribute("to"), "decline", it.getAttribute("to")))
                }
                "iq" -> answer(stanza)
            }
        }

        private fun answer(iq: Element) {
            val type = iq.getAttribute("type")
            if (type != "get" && type != "set") return
            val query = iq.getElementsByTagName("*").item(0) as Element?
            val head = "<iq id='${esc(iq.getAttribute("id"))}'" + (jid?.let { " to='${esc(it)}'" } ?: "") +
                (iq.getAttribute("to").ifEmpty { null }?.let { " from='${esc(it)}'" } ?: "")
            val user = account
            when {
                query?.localName == "bind" && user != null -> {
                    val resource = query.textContent.trim().ifEmpty { UUID.randomUUID().toString() }
                    jid = "${user.name}@$DOMAIN/$resource"
                    send("$head type='result'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>${esc(jid!!)}</jid></bind></iq>")
                }
                query?.namespaceURI == "http://jabber.org/protocol/disco#info" && iq.getAttribute("to") == ROOMS ->
                    send("$head type='result'><query xmlns='http://jabber.org/protocol/disco#info'>" +
                        "<identity category='conference' type='text'/><feature var='$MUC'/></query></iq>")
                query?.namespaceURI == LOOKUP && user != null -> {
                    val found = accounts[query.textContent.trim()]
                    if (found == null) {
                        send("$head type='error'>${errorOf("cancel", "item-not-found")}</iq>")
                    } else {
                        send("$head type='result'><query xmlns='$LOOKUP'>" + (if (found.withoutResult) "" else "<result returnCode='0'/>") +
                            (if (found.closed) "" else "<user name='${esc(found.name)}' jid='${esc(found.jid)}'/>") +
                            "</query></iq>")
                    }
                }
                else -> send("$head type='error'>${errorOf("cancel", "service-unavailable")}</iq>")
            }
        }

        private fun errorOf(type: String, condition: String) =
            "<error type='$type'><$condition xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>"
    }
}
