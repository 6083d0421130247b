/*
 * Holds the library's shared HTTP client, JSON converter and WebRTC objects as one process-wide
 * singleton. Builder.build assigns the client, loggers, context and Gson at once, then posts the
 * WebRTC setup to a dedicated core thread, so the factory and EGL context exist only after that
 * task has run. The companion's init functions keep the first built instance and return it on
 * later calls. release posts its teardown to the same core thread, so it runs after the setup.
 */
package com.privator.core_av

import android.content.Context
import android.os.HandlerThread
import android.os.Looper
import com.badoo.mobile.util.WeakHandler
import com.privator.core_av.utils.NetworkLogger
import com.privator.android_common.logging.PriorityLogger
import com.privator.core_av.logging.levelToSeverity
import com.privator.core_av.networking.internal.models.AbstractHandshakeMessage
import com.privator.core_av.utils.gson.AbstractSignalingMessageDeserializer
import com.privator.core_av.utils.gson.AbstractSignalingMessageSerializer
import com.privator.core_av.utils.gson.ByteArrayTypeAdapter
import com.privator.core_av.utils.logging.CoreLogger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

open class PrivatorCoreAV private constructor() : PrivatorCoreAVInterface {

    lateinit var httpStack: OkHttpClient

    lateinit var gson: Gson

    /**
     * Assigned only inside the task build posts to coreThread, so reading it before that task has
     * run throws UninitializedPropertyAccessException.
     */
    internal lateinit var peerConnectionFactory: PeerConnectionFactory

    internal var rootEglBase: EglBase? = null

    internal var logger: PriorityLogger? = null

    internal val mainThread by lazy { WeakHandler(Looper.getMainLooper()) }

    /**
     * First access creates and starts a HandlerThread; tasks posted here run on it one at a time
     * in post order.
     */
    internal val coreThread by lazy {
        val thread = HandlerThread("coreThread")
        thread.start()
        WeakHandler(thread.looper)
    }

    /**
     * Single worker, so submitted tasks run one after another; being lazy, the shutdown call in
     * release creates it if nothing used it before.
     */
    internal val executor by lazy { Executors.newFixedThreadPool(1) as ThreadPoolExecutor }

    var networkLogger: NetworkLogger.Delegate? = null

    internal var mContext: Context? = null

    internal var mAudioModule: AudioDeviceModule? = null

    open class Builder constructor(context: Context) {

        /**
         * Only the application context is kept, so a passed Activity is not held.
         */
        private var context = context.applicationContext

        private var httpStack: OkHttpClient = OkHttpClient()

        private var gsonBuilder: GsonBuilder = GsonBuilder()

        private var networkLogger: NetworkLogger.Delegate? = null

        private var coreLogger: CoreLogger? = null

        fun setHttpStack(value: OkHttpClient): Builder {
            httpStack = value
            return this
        }

        fun setGsonBuilder(value: GsonBuilder): Builder {
            gsonBuilder = value
            return this
        }

        fun setNetworkLogger(value: NetworkLogger.Delegate): Builder {
            networkLogger = value
            return this
        }

        fun setLogger(value: CoreLogger): Builder {
            coreLogger = value
            return this
        }

        /**
         * The supplied GsonBuilder is changed in place, so a builder given to setGsonBuilder also
         * gets the settings and adapters added below.
         */
        fun build(): PrivatorCoreAVInterface {
            val av = PrivatorCoreAV()
            av.httpStack = httpStack
            av.networkLogger = networkLogger
            av.logger = coreLogger
            av.mContext = context
            // Lenient mode lets the parser accept malformed JSON, and without HTML escaping
            // characters such as < and & are written as they are.
            av.gson = gsonBuilder
                    .setLenient()
                    .disableHtmlEscaping()
                    .registerTypeAdapter(AbstractHandshakeMessage::class.java, AbstractSignalingMessageSerializer())
                    .registerTypeAdapter(AbstractHandshakeMessage::class.java, AbstractSignalingMessageDeserializer())
                    .registerTypeHierarchyAdapter(ByteArray::class.java, ByteArrayTypeAdapter())
                    .create()
            av.coreThread.post {
                val builder = PeerConnectionFactory.InitializationOptions.builder(context)
                        .setFieldTrials("WebRTC-IntelVP8/Enabled/")
                coreLogger?.let {
                    builder.setInjectableLogger(it.webrtcLogger, levelToSeverity(it.priority))
                }
                // The internal tracer turns on only at logger priority 1 or less: 1 enables it, 2
                // does not, and with no logger the fallback Int.MAX_VALUE keeps it off.
                PeerConnectionFactory.initialize(builder
                        .setEnableInternalTracer((coreLogger?.priority
                                ?: Int.MAX_VALUE) <= 1)
                        .createInitializationOptions())
                // Created before the factory because both codec factories below take its
                // eglBaseContext.
                av.rootEglBase = EglBase.create()
                av.mAudioModule = JavaAudioDeviceModule.builder(context)
                        .setUseHardwareAcousticEchoCanceler(true)
                        .setUseHardwareNoiseSuppressor(true)
                        .createAudioDeviceModule()
                av.peerConnectionFactory = PeerConnectionFactory.builder()
                        .setVideoEncoderFactory(DefaultVideoEncoderFactory(av.rootEglBase!!.eglBaseContext, true, true))
                        .setVideoDecoderFactory(DefaultVideoDecoderFactory(av.rootEglBase!!.eglBaseContext))
                        .setAudioDeviceModule(av.mAudioModule)
                        .createPeerConnectionFactory()
                av.mAudioModule!!.release()
            }
            return av
        }
    }

    /**
     * Shuts the executor down, then disposes the WebRTC factory and releases the EGL context on the
     * core thread that built them, which then stops; errors are dropped so release never throws.
     */
    override fun release() {
        try {
            executor.shutdown()
            coreThread.post {
                peerConnectionFactory.dispose()
                rootEglBase?.release()
                // The task runs on the core thread, so this stops that thread's looper; quitSafely
                // still runs messages already due.
                Looper.myLooper()?.quitSafely()
            }
        } catch (e: Throwable) {
        }
    }

    companion object {
        private var initialized = false

        @JvmStatic
        fun initWithDefaults(context: Context): PrivatorCoreAVInterface {
            // Set before instance is read below, because the getter throws while this is false.
            initialized = true
            // Double-checked locking: the outer check skips the lock once an instance exists, the
            // inner one keeps two racing callers from both building; later calls ignore the
            // context passed.
            if (instance == null) {
                synchronized(PrivatorCoreAV::class.java) {
                    if (instance == null) {
                        instance = Builder(context).build()
                    }
                }
            }

            return instance!!
        }

        @JvmStatic
        fun init(_builder: Builder): PrivatorCoreAVInterface {
            initialized = true
            // Same pattern as initWithDefaults: once an instance exists, the given builder is
            // never built.
            if (instance == null) {
                synchronized(PrivatorCoreAV::class.java) {
                    if (instance == null) {
                        instance = _builder.build()
                    }
                }
            }

            return instance!!
        }

        /**
         * Volatile so an instance written inside the lock is seen by threads doing the unlocked
         * first check.
         */
        @Volatile
        private var singleton: PrivatorCoreAVInterface? = null

        /**
         * Reading throws until one of the initialising functions has run; setting does not mark
         * the singleton initialised.
         */
        var instance: PrivatorCoreAVInterface?
            get() {
                if (initialized) return singleton
                else throw Throwable("Please initialize the PrivatorCoreAV singleton!")
            }
            set(value) {
                singleton = value
            }

        /**
         * Replaces any existing instance, unlike init, which keeps the first.
         */
        internal fun setSingletonInstance(coreAV: PrivatorCoreAV) {
            initialized = true
            synchronized(PrivatorCoreAV::class.java) {
                instance = coreAV
            }
        }
    }
}
