/*
 * Stand-in for the Licode/Erizo signalling server (erizoController), for tests and the example
 * only: not shipped. A socket.io server (netty-socketio 1.7, the protocol of socket.io-client 1.0)
 * on 127.0.0.1 with real state: rooms (ROUTED, or P2P = Licode's p2p flag), issued tokens, clients,
 * published streams, subscribers and recordings. ROUTED rooms answer each publish/subscribe offer
 * with an SDP answer derived from it (LicodeSdp); P2P rooms relay offers, answers and candidates
 * between the peers. It also issues the tokens the library decodes.
 */
package com.privator.core_av.stubs.licode

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.handler.ClientHead
import com.corundumstudio.socketio.handler.TransportState
import com.corundumstudio.socketio.transport.NamespaceClient
import com.fasterxml.jackson.databind.ObjectMapper
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * The signalling server stand-in. [start] binds 127.0.0.1 on a free port ([port]); [createToken]
 * issues a token for a room; [stop] closes every connection.
 *
 * @param iceServers ICE server urls announced in the room properties (none by default)
 */
class LicodeServer(
    private val iceServers: List<String> = emptyList(),
    private val defaultVideoBW: Int = 300,
    private val maxVideoBW: Int = 300
) {
    /** A snapshot of a published stream; `subscriptions` holds each subscriber's mute and quality requests. */
    data class StreamInfo(
        val id: Long, val room: String, val owner: String, val ready: Boolean,
        val audioMuted: Boolean, val videoMuted: Boolean, val screen: Boolean,
        val attributes: Map<String, Any?>, val subscribers: Set<String>,
        val subscriptions: Map<String, Map<String, Any?>>, val publisherSdp: String?
    )

    private class Room(val name: String, val p2p: Boolean) {
        val clients = LinkedHashMap<String, SocketIOClient>()
        val streams = LinkedHashMap<Long, Stream>()
    }

    private class Stream(val id: Long, val room: Room, val owner: String, val desc: MutableMap<String, Any?>) {
        var ready = false // ROUTED: once the publisher's offer is answered; P2P: at once
        var sdp: String? = null
        val subscribers = LinkedHashMap<String, MutableMap<String, Any?>>()
    }

    private class Token(val room: String, var used: Boolean = false)

    private val lock = Any()
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val json = ObjectMapper()
    private val rooms = HashMap<String, Room>()
    private val tokens = HashMap<String, Token>()
    private val clientRooms = HashMap<String, Room>()
    private val recordingStreams = LinkedHashMap<Long, Long>()
    private var server: SocketIOServer? = null
    private var bound: Channel? = null

    /** The bound port, 0 until [start]. */
    @Volatile
    var port: Int = 0
        private set

    /** Starts listening on 127.0.0.1 on a free port. */
    fun start(): LicodeServer {
        check(server == null) { "already started" }
        val s = SocketIOServer(Configuration().apply {
            hostname = "127.0.0.1"; setPort(0); bossThreads = 1; workerThreads = 2
            socketConfig.isReuseAddress = true
            // netty-socketio can leave a packet queued while the client is still on long-polling
            // (before its websocket upgrade); the pong to the client's next ping flushes it.
            pingInterval = 1000
        })
        for ((event, handler) in handlers) s.addEventListener(event, Any::class.java) { c, data, ack ->
            synchronized(lock) { handler(c, data, ack) }
        }
        s.addDisconnectListener { c -> synchronized(lock) { leave(id(c)) } }
        val channel = (s.startAsync().syncUninterruptibly() as ChannelFuture).channel()
        bound = channel
        port = (channel.localAddress() as InetSocketAddress).port
        server = s
        return this
    }

    /**
     * Closes the listening socket and disconnects every client (as [closeAll]); the event loops
     * wind down in the background (netty's graceful shutdown takes seconds).
     */
    fun stop() {
        val s = server ?: return
        server = null
        bound?.close()?.syncUninterruptibly()
        s.allClients.forEach { it.disconnect() }
        thread(isDaemon = true, name = "licode-stand-in-stop") { s.stop() }
        synchronized(lock) { rooms.clear(); tokens.clear(); clientRooms.clear(); recordingStreams.clear() }
    }

    /**
     * Issues a single-use token for [roomName] (the room is created with it): base64 of
     * `{"tokenId","host":"127.0.0.1:<port>","secure":false,"signature"}`, signed with this server's key.
     */
    fun createToken(roomName: String, p2p: Boolean = false): String {
        check(port != 0) { "start() the server first" }
        val tokenId = ByteArray(12).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        synchronized(lock) {
            val room = rooms.getOrPut(roomName) { Room(roomName, p2p) }
            require(room.p2p == p2p) { "room $roomName already exists with p2p=${room.p2p}" }
            tokens[tokenId] = Token(roomName)
        }
        val body = linkedMapOf("tokenId" to tokenId, "host" to "127.0.0.1:$port", "secure" to false, "signature" to sign(tokenId))
        return Base64.getEncoder().encodeToString(json.writeValueAsBytes(body))
    }

    // region test hooks
    /** The first argument of the `token` ack, ahead of the room properties: "success" (the default) or true. */
    @Volatile
    var tokenAckStatus: Any = "success"

    /** Disconnects a client server-side (the client sees "io server disconnect" and does not retry). */
    fun disconnectClient(clientId: String): Boolean = client(clientId)?.disconnect() != null

    /** Disconnects every client server-side. */
    fun closeAll() = server?.allClients?.forEach { it.disconnect() } ?: Unit

    /**
     * Drops a client's transport without a disconnect packet: the server forgets the client (its
     * streams are removed); the client sees a transport error, reconnects with a new id and may
     * rejoin with `reconnected`.
     */
    fun dropTransport(clientId: String): Boolean {
        val head = (client(clientId) as? NamespaceClient)?.baseClient ?: return false
        val transports = ClientHead::class.java.getDeclaredField("channels").apply { isAccessible = true }.get(head) as Map<*, *>
        transports.values.forEach { (it as TransportState).channel?.close() }
        head.onChannelDisconnect()
        return true
    }

    /** Emits `connection_failed` for a stream: to [clientId] as "subscribe", or to its publisher as "publish". */
    fun sendConnectionFailed(streamId: Long, clientId: String? = null): Boolean = synchronized(lock) {
        val stream = findStream(streamId) ?: return false
        val target = clientId ?: stream.owner
        val c = stream.room.clients[target] ?: return false
        c.sendEvent("connection_failed", mapOf("streamId" to streamId, "type" to if (clientId == null) "publish" else "subscribe"))
        true
    }

    /** The rooms created so far, name to p2p flag. */
    fun rooms(): Map<String, Boolean> = synchronized(lock) { rooms.mapValues { it.value.p2p } }

    /** The ids of the clients joined to [room] (the `clientId`/`sessionId` of their room properties). */
    fun clients(room: String): List<String> = synchronized(lock) { rooms[room]?.clients?.keys?.toList().orEmpty() }

    /** The streams of [room] (all rooms when null), including ROUTED streams whose offer is pending. */
    fun streams(room: String? = null): List<StreamInfo> = synchronized(lock) {
        rooms.values.filter { room == null || it.name == room }.flatMap { r -> r.streams.values.map { info(it) } }
    }

    /** One stream by id. */
    fun stream(id: Long): StreamInfo? = synchronized(lock) { findStream(id)?.let { info(it) } }

    /** Running recordings, recording id to stream id. */
    fun recordings(): Map<Long, Long> = synchronized(lock) { LinkedHashMap(recordingStreams) }
    // endregion

    private val handlers: Map<String, (SocketIOClient, Any?, AckRequest) -> Unit> = mapOf(
        "token" to ::onToken, "reconnected" to ::onReconnected, "publish" to ::onPublish,
        "subscribe" to ::onSubscribe, "unpublish" to ::onUnpublish, "unsubscribe" to ::onUnsubscribe,
        "signaling_message" to ::onSignalingMessage, "streamUpdateConfig" to ::onStreamUpdateConfig,
        "startRecorder" to ::onStartRecorder, "stopRecorder" to ::onStopRecorder
    )

    private fun onToken(c: SocketIOClient, data: Any?, ack: AckRequest) {
        if (clientRooms[id(c)] != null) return fail(ack, "Already joined to a room")
        val (room, reason) = verify(data, reuse = false)
        if (room == null) return fail(ack, reason)
        join(c, room)
        ack.sendAckData(tokenAckStatus, linkedMapOf(
            "id" to room.name, "p2p" to room.p2p, "defaultVideoBW" to defaultVideoBW, "maxVideoBW" to maxVideoBW,
            "clientId" to id(c), "sessionId" to id(c), "iceServers" to iceServers.map { mapOf("url" to it) },
            "streams" to publicStreams(room)))
    }

    /** After a socket reconnect (new client id): the same token JSON (or `{roomId}`) rejoins its room. */
    private fun onReconnected(c: SocketIOClient, data: Any?, ack: AckRequest) {
        val room = clientRooms[id(c)] ?: verify(data, reuse = true).first
            ?: rooms[(data as? Map<*, *>)?.get("roomId")?.toString()] ?: return ack.sendAckData(true, "Unknown room")
        join(c, room)
        ack.sendAckData(false, publicStreams(room))
    }

    private fun onPublish(c: SocketIOClient, data: Any?, ack: AckRequest) {
        val room = clientRooms[id(c)] ?: return fail(ack, "Not joined to a room")
        val desc = (data as? Map<*, *>)?.entries?.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to it.value }
            ?: return fail(ack, "Invalid stream description")
        val streamId = newId()
        desc -= "streamId"; desc -= "to"; desc["id"] = streamId
        val stream = Stream(streamId, room, id(c), desc)
        room.streams[streamId] = stream
        ack.sendAckData(streamId)
        if (room.p2p) ready(stream)
    }

    private fun onSubscribe(c: SocketIOClient, data: Any?, ack: AckRequest) {
        val room = clientRooms[id(c)] ?: return fail(ack, "Not joined to a room")
        val stream = (data as? Map<*, *>)?.let { room.streams[longId(it["streamId"] ?: it["to"] ?: it["id"])] }
            ?.takeIf { it.ready } ?: return fail(ack, "Unknown stream")
        stream.subscribers.getOrPut(id(c)) { LinkedHashMap() }
        ack.sendAckData(true)
        if (room.p2p) room.clients[stream.owner]?.sendEvent("publish_me", mapOf("streamId" to stream.id, "peerSocket" to id(c)))
    }

    private fun onUnpublish(c: SocketIOClient, data: Any?, ack: AckRequest) {
        val stream = clientRooms[id(c)]?.streams?.get(longId(data))?.takeIf { it.owner == id(c) }
            ?: return fail(ack, "Unknown stream")
        removeStream(stream)
        ack.sendAckData(true)
    }

    private fun onUnsubscribe(c: SocketIOClient, data: Any?, ack: AckRequest) {
        val stream = clientRooms[id(c)]?.streams?.get(longId(data))
        if (stream?.subscribers?.remove(id(c)) != null) unpublishMe(stream, id(c))
        ack.sendAckData(true)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSignalingMessage(c: SocketIOClient, data: Any?, ack: AckRequest) {
        val room = clientRooms[id(c)] ?: return
        val message = data as? Map<*, *> ?: return
        val msg = message["msg"] as? Map<*, *> ?: return
        if (room.p2p) {
            val peer = room.clients[message["peerSocket"]?.toString()] ?: return
            return peer.sendEvent("signaling_message_peer", mapOf("streamId" to message["streamId"], "peerSocket" to id(c), "msg" to msg))
        }
        val stream = room.streams[longId(message["streamId"])] ?: return
        when (msg["type"]) {
            "offer" -> {
                val sdp = (msg["sdp"] ?: (msg["sessionDescription"] as? Map<*, *>)?.get("description"))?.toString() ?: return
                if (stream.owner == id(c)) {
                    stream.sdp = sdp
                    answer(c, stream, LicodeSdp.answerToPublisher(sdp))
                    if (!stream.ready) ready(stream)
                } else if (id(c) in stream.subscribers) answer(c, stream, LicodeSdp.answerToSubscriber(sdp, stream.sdp ?: ""))
            }
            "updatestream" -> (msg["config"] as? Map<*, *>)?.forEach { (k, v) -> stream.subscribers[id(c)]?.put(k.toString(), v) }
        }
    }

    /** The publisher's update is stored and sent to the others; a subscriber's is kept as its own request. */
    @Suppress("UNUSED_PARAMETER")
    private fun onStreamUpdateConfig(c: SocketIOClient, data: Any?, ack: AckRequest) {
        val message = data as? Map<*, *> ?: return
        val config = message["config"] as? Map<*, *> ?: return
        val stream = clientRooms[id(c)]?.streams?.get(longId(message["streamId"])) ?: return
        val flags = listOf("audioMuted", "videoMuted", "screen")
        if (stream.owner != id(c)) return flags.forEach { k -> config[k]?.let { stream.subscribers[id(c)]?.put(k, it) } }
        flags.forEach { k -> config[k]?.let { stream.desc[k] = it } }
        if (stream.ready) broadcast(stream.room, "onUpdateStreamConfig",
            mapOf("streamId" to stream.id, "config" to flags.associateWith { stream.desc[it] == true }), except = id(c))
    }

    private fun onStartRecorder(c: SocketIOClient, data: Any?, ack: AckRequest) {
        val room = clientRooms[id(c)] ?: return fail(ack, "Not joined to a room")
        val stream = room.streams[longId((data as? Map<*, *>)?.get("to"))]?.takeIf { it.ready } ?: return fail(ack, "Unknown stream")
        if (room.p2p) return fail(ack, "Recording is not available in P2P rooms")
        val recordingId = newId()
        recordingStreams[recordingId] = stream.id
        ack.sendAckData(recordingId)
    }

    private fun onStopRecorder(c: SocketIOClient, data: Any?, ack: AckRequest) {
        val recordingId = longId((data as? Map<*, *>)?.get("id"))
        if (clientRooms[id(c)] == null || recordingStreams.remove(recordingId) == null) return fail(ack, "Unknown recording")
        ack.sendAckData(true)
    }

    private fun verify(data: Any?, reuse: Boolean): Pair<Room?, String> {
        var token = data as? Map<*, *>
        val encoded = (data as? String) ?: (token?.get("token") as? String)
        if (token?.get("tokenId") == null && encoded != null)
            token = runCatching { json.readValue(Base64.getDecoder().decode(encoded), Map::class.java) }.getOrNull()
        val tokenId = token?.get("tokenId")?.toString()
        val issued = tokens[tokenId] ?: return null to "Invalid token"
        if (token?.get("signature") != sign(tokenId!!)) return null to "Invalid token signature"
        if (issued.used && !reuse) return null to "Token already used"
        issued.used = true
        return (rooms[issued.room] ?: return null to "Room removed") to ""
    }

    private fun join(c: SocketIOClient, room: Room) {
        room.clients[id(c)] = c
        clientRooms[id(c)] = room
    }

    private fun leave(clientId: String) {
        val room = clientRooms.remove(clientId) ?: return
        room.clients.remove(clientId)
        room.streams.values.filter { it.owner == clientId }.forEach(::removeStream)
        room.streams.values.filter { it.subscribers.remove(clientId) != null }.forEach { unpublishMe(it, clientId) }
    }

    private fun ready(stream: Stream) {
        stream.ready = true
        broadcast(stream.room, "onAddStream", LinkedHashMap(stream.desc))
    }

    private fun removeStream(stream: Stream) {
        stream.room.streams.remove(stream.id)
        recordingStreams.values.removeAll { it == stream.id }
        if (stream.ready) broadcast(stream.room, "onRemoveStream", mapOf("id" to stream.id))
    }

    /** P2P: tells the publisher that a subscriber's peer connection is gone. */
    private fun unpublishMe(stream: Stream, subscriber: String) {
        if (stream.room.p2p) stream.room.clients[stream.owner]?.sendEvent("unpublish_me", mapOf("streamId" to stream.id, "peerSocket" to subscriber))
    }

    /** ROUTED: the SDP answer, then one host candidate, as Erizo sends them. */
    private fun answer(c: SocketIOClient, stream: Stream, sdp: String) {
        c.sendEvent("signaling_message_erizo", mapOf("streamId" to stream.id, "mess" to mapOf("type" to "answer", "sdp" to sdp)))
        val candidate = mapOf("sdpMLineIndex" to 0, "sdpMid" to (LicodeSdp.mids(sdp).firstOrNull() ?: "0"),
            "candidate" to "a=candidate:1 1 udp 2013266431 127.0.0.1 ${30000 + stream.id % 20000} typ host generation 0")
        c.sendEvent("signaling_message_erizo", mapOf("streamId" to stream.id, "mess" to mapOf("type" to "candidate", "candidate" to candidate)))
    }

    private fun broadcast(room: Room, event: String, payload: Any, except: String? = null) =
        room.clients.filterKeys { it != except }.values.forEach { it.sendEvent(event, payload) }

    private fun publicStreams(room: Room) = room.streams.values.filter { it.ready }.map { LinkedHashMap(it.desc) }

    private fun findStream(id: Long) = rooms.values.firstNotNullOfOrNull { it.streams[id] }

    private fun info(s: Stream) = StreamInfo(s.id, s.room.name, s.owner, s.ready, s.desc["audioMuted"] == true,
        s.desc["videoMuted"] == true, s.desc["screen"] == true, (s.desc["attributes"] as? Map<*, *>).orEmpty()
            .mapKeys { it.key.toString() }, s.subscribers.keys.toSet(), s.subscribers.mapValues { LinkedHashMap(it.value) }, s.sdp)

    private fun fail(ack: AckRequest, reason: String) = ack.sendAckData(null, reason)

    private fun client(clientId: String) = runCatching { server?.getClient(UUID.fromString(clientId)) }.getOrNull()

    private fun id(c: SocketIOClient) = c.sessionId.toString()

    private fun longId(value: Any?) = value?.toString()?.toLongOrNull()

    /** Numeric ids, as Licode's: 15 digits, unique among streams and recordings. */
    private fun newId(): Long {
        var id: Long
        do id = 100_000_000_000_000L + (random.nextLong() and Long.MAX_VALUE) % 900_000_000_000_000L
        while (findStream(id) != null || id in recordingStreams)
        return id
    }

    private fun sign(tokenId: String) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(secret, "HmacSHA256"))
        doFinal(tokenId.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
