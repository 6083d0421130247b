package com.privator.core_av.audiosession

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager

import com.privator.core_av.PrivatorCoreAV
import com.privator.core_av.audiosession.a.BluetoothModule
import com.privator.core_av.audiosession.a.a.BluetoothModuleListener
import com.privator.core_av.audiosession.b.AudioSessionSetup
import com.privator.core_av.audiosession.b.EarpieceChecker
import com.privator.core_av.audiosession.c.WiredHeadsetObserver
import com.privator.core_av.audiosession.c.WiredHeadsetReceiver
import com.privator.core_av.utils.ActivityBinder
import com.privator.core_av.utils.LazyDelegates
import com.privator.core_av.utils.SdkInitializer
import com.privator.core_av.utils.SessionLifecycle
import com.privator.core_av.utils.logging.PriorityLogger
import com.privator.core_av.utils.proximity_listener.ProximitySensor
import com.privator.core_av.utils.proximity_listener.ProximitySensorListener

import java.lang.ref.WeakReference

/**
 * <p>
 * This class is the entry point to use the Privator Audio Session API. It offers the developers a
 * way to interact with the hardware device.
 * <p>
 *
 * <p>
 * It binds the lifecycle of the object with the lifecycle of the {@link AppCompatActivity}
 * that started the session.
 */
class AudioSession private constructor() : AudioSessionInstance, SessionLifecycle {

    /** Client activity in which the class is used */
    private var context: WeakReference<AppCompatActivity?>? = null

    /** Client listener for audio changes */
    private var listener: AudioSessionListener? = null

    /** Value of the audio mode before session is started, used to restore to the correct mode when session is destroyed */
    private var savedAudioMode = AudioManager.MODE_INVALID

    /** Value of the speaker phone before session is started, used to restore to the correct speaker mode when session is destroyed */
    private var savedIsSpeakerPhoneOn = false

    /** Value of the microphone before session is started, used to restore to the correct microphone mode when session is destroyed */
    private var savedIsMicrophoneMute = false

    /** Flag to notices if earpiece is available */
    private var hasEarpiece = false

    /** Flag to notices if wired headset is available */
    private var hasWiredHeadset = false

    private var proximityEnabled = false

    /** Set containing the audio output devices connected to the hw device. It gets populated when the [AudioSessionInstance.startWithOptions] is called. */
    private val audioDevices = HashSet<AudioOutputDeviceType>()

    /** The default audio out device */
    private var defaultAudioDevice: AudioOutputDeviceType? = null

    /** Flag used to identify if the user set to disable automatic audio device change */
    private var disableAutoUpgrade = false

    /** The audio manager private delegate */
    private val audioManagerDelegate = LazyDelegates.of {
        // Resolved through the application context taken from the activity that started the
        // session.
        context?.get()?.applicationContext?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /** The audio manager member delegate  */
    internal var audioManager: AudioManager? by audioManagerDelegate

    internal var proximitySensor: ProximitySensor? = null

    /** The bluetooth module used when needed */
    internal var bluetoothModule: BluetoothModule = BluetoothModule.DEFAULT

    private var proximityListener: ProximitySensorListener? = null

    override var audioSessionState: AudioSessionState = AudioSessionState.UNINITIALIZED

    override var currentAudioOutputDevice: AudioOutputDeviceType = AudioOutputDeviceType.SPEAKER_PHONE

    private var audioFocusRequest: AudioFocusRequest? = null

    // Below API 26 focus is abandoned with the same listener that requested it.
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { }

    internal val bluetoothModuleListener = object : BluetoothModuleListener {

        /**
         * Called when bluetooth sco audio is started.
         */
        override fun hasStartedBluetoothAudio() {
            PrivatorCoreAV.instance!!.logger?.info(tag = 64, message = "started bluetooth sco audio")
            onAudioDeviceChanged(AudioOutputDeviceType.BLUETOOTH, true)
        }

        /**
         * Called when bluetooth sco audio is stopped.
         */
        override fun hasStoppedBluetoothAudio() {
            PrivatorCoreAV.instance!!.logger?.info(tag = 64, message = "stopped bluetooth sco audio")
            onAudioDeviceChanged(AudioOutputDeviceType.BLUETOOTH, false)
        }
    }

    /**
     * Called when wired headset state has changed
     */
    internal val wiredHeadsetObserver: WiredHeadsetObserver = object : WiredHeadsetObserver {
        override fun onWiredHeadsetStatusChange(hasWiredSet: Boolean) {
            // Stored before onAudioDeviceChanged, because updateAvailableAudioDevices reads this
            // flag to rebuild the device set.
            hasWiredHeadset = hasWiredSet
            onAudioDeviceChanged(AudioOutputDeviceType.WIRED_HEADSET, hasWiredSet)
        }
    }

    /**
     * The wired broadcast receiver to be registered with the application context
     */
    private val wiredHeadsetReceiver = WiredHeadsetReceiver(wiredHeadsetObserver)

    private val proximitySensorListener = object : ProximitySensorListener {

        override fun onProximitySensorChanged(isNear: Boolean) {
            proximityListener?.onProximitySensorChanged(isNear)

            // The client listener is notified first, even when automatic switching is off or
            // proximity routing does not apply.
            if (!proximityEnabled || disableAutoUpgrade) return

            if (isNear) setAudioDeviceInternal(AudioOutputDeviceType.EARPIECE)
            else setAudioDeviceInternal(AudioOutputDeviceType.SPEAKER_PHONE)
        }
    }

    /**
     * {@inheritDoc}
     */
    override val getAvailableAudioOutputDevices: List<AudioOutputDeviceType>
        get() = audioDevices.sortedByDescending { it }

    override fun startWithOptions(context: AppCompatActivity, options: AudioSessionOptions, listener: AudioSessionListener, proximityListener: ProximitySensorListener?) {
        // Held weakly so the singleton does not keep the activity alive after it is destroyed.
        this.context = WeakReference(context)
        // Ties resume and destroy of this session to the lifecycle of the given activity.
        this.context?.get()?.let { ActivityBinder.bind(it, this) }
        this.listener = listener
        this.proximityListener = proximityListener
        AudioSessionSetup.setup(context)
        initialize(options)
        // The first attach event fills the device set and applies the initial routing. initialize
        // only sets currentAudioOutputDevice and does not route audio itself.
        onAudioDeviceChanged(defaultAudioDevice!!, true)
    }

    private fun initialize(options: AudioSessionOptions) {
        // Runs once per session: a second start before destroy keeps the earlier options and the
        // saved audio state.
        if (audioSessionState != AudioSessionState.UNINITIALIZED) return

        // Register wired headset broadcast receiver
        context?.get()?.applicationContext?.registerReceiver(wiredHeadsetReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))

        // Initialize audio related fields
        defaultAudioDevice = options.defaultOutputHardwareDevice
        disableAutoUpgrade = options.disableAutomaticAudioDeviceChange

        // Save current audio state
        savedAudioMode = audioManager!!.mode
        savedIsSpeakerPhoneOn = audioManager!!.isSpeakerphoneOn
        savedIsMicrophoneMute = audioManager!!.isMicrophoneMute

        // Check hw devices
        context?.get()?.let {
            hasEarpiece = hasEarpiece()
            hasWiredHeadset = hasWiredHeadset()

            // Bind bluetooth module
            bluetoothModule.attach(it, disableAutoUpgrade, bluetoothModuleListener)

            if (!options.proximitySensorDisabled) {
                proximitySensor = ProximitySensor.bind(it, proximitySensorListener)
            }
        }

        // Request audio focus
        requestAudioFocus()

        // Set audio mode to handle voice call
        // and make sure the microphone is not muted
        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager?.isMicrophoneMute = false
        currentAudioOutputDevice = defaultAudioDevice!!

    }

    override fun create() {}

    override fun start() {}

    override fun resume() {
        if (audioSessionState == AudioSessionState.RUNNING) return
        audioSessionState = AudioSessionState.RUNNING
    }

    override fun pause() {}

    override fun stop() {}

    override fun destroy() {

        // Destroying a session that was never marked running does nothing, including leaving the
        // receiver registered in initialize.
        if (audioSessionState == AudioSessionState.UNINITIALIZED) return

        // Unregister receiver
        context?.get()?.applicationContext?.unregisterReceiver(wiredHeadsetReceiver)

        // Restore initial audio config;
        audioManager?.isSpeakerphoneOn = savedIsSpeakerPhoneOn
        audioManager?.isMicrophoneMute = savedIsMicrophoneMute
        audioManager?.mode = savedAudioMode
        abandonAudioFocus()
        context?.clear()
        audioDevices.clear()
        currentAudioOutputDevice = AudioOutputDeviceType.SPEAKER_PHONE
        audioManager = null
        proximitySensor = null
        listener = null
        audioSessionState = AudioSessionState.UNINITIALIZED
        proximityListener = null
    }

    /**
     * {@inheritDoc}
     */
    override fun changeAudioOutputDevice(audioDeviceType: AudioOutputDeviceType) {
        // A request for the device already in use, or for one not in the current set, changes
        // nothing and only logs an error. Because the current device is updated first,
        // setAudioDeviceInternal sees no change and fires no onOutputDeviceConnected for this
        // switch.
        if (currentAudioOutputDevice != audioDeviceType && audioDevices.contains(audioDeviceType)) {
            currentAudioOutputDevice = audioDeviceType
            setAudioDeviceInternal(audioDeviceType)
        } else PrivatorCoreAV.instance!!.logger?.error(tag = 64, message = "Selected audio device not available.")
    }

    /**
     * Abandon audio focus.
     */
    private fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) audioManager?.abandonAudioFocusRequest(audioFocusRequest)
        else audioManager?.abandonAudioFocus(audioFocusListener)
    }

    /**
     * Request audio focus.
     */
    private fun requestAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            audioManager?.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
        } else {
            // Voice-communication focus with no delayed gain. The request is kept because
            // abandonAudioFocusRequest on API 26+ needs the same object.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAcceptsDelayedFocusGain(false)
                    .build()
            audioManager?.requestAudioFocus(audioFocusRequest)
        }
    }

    /**
     * Update the set of available audio output devices.
     */
    private fun updateAvailableAudioDevices() {
        // The set is rebuilt from scratch on each change, so a detached device drops out without
        // being removed one by one.
        audioDevices.clear()

        // Check if bluetooth is attached
        val bluetoothConnected = bluetoothModule.isBluetoothConnected()
        if (bluetoothConnected) audioDevices.add(AudioOutputDeviceType.BLUETOOTH)

        // Check if wired headset is attached
        if (hasWiredHeadset) audioDevices.add(AudioOutputDeviceType.WIRED_HEADSET)

        // Check if earpiece is available
        if (hasEarpiece) audioDevices.add(AudioOutputDeviceType.EARPIECE)

        // Default device
        audioDevices.add(AudioOutputDeviceType.SPEAKER_PHONE)

        // Proximity switching applies only while nothing is plugged in or paired, an earpiece
        // exists and a sensor is bound; it is recomputed on every device change.
        proximityEnabled = !hasWiredHeadset && !bluetoothConnected && hasEarpiece && proximitySensor != null
    }

    /**
     * Checks if has wired headset or usb headset
     *
     * @return true if has wired headset
     */
    private fun hasWiredHeadset(): Boolean {

        // From API 23 the output devices are listed directly. Older versions rely on
        // isWiredHeadsetOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val infos = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val headset = infos?.firstOrNull {
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
            }
            return headset != null
        } else return audioManager?.isWiredHeadsetOn == true
    }

    /**
     * Check if has earpiece or not for the current device
     *
     * @return true if has ear piece
     */
    private fun hasEarpiece(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val infos = audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val earpiece = infos?.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            return earpiece != null
        } else {
            val tm = context?.get()?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Below API 23, a device with a phone radio is assumed to have an earpiece. Without
            // one, EarpieceChecker has to confirm it.
            if (tm.phoneType == TelephonyManager.PHONE_TYPE_NONE && audioManager?.let { EarpieceChecker.hasEarpiece(it) } != true) {
                return false
            }
        }

        return true
    }

    /**
     * Called when an audio output device is attached or detached
     */
    private fun onAudioDeviceChanged(audioDevice: AudioOutputDeviceType, attached: Boolean) {
        updateAvailableAudioDevices()

        // currentAudioOutputDevice still holds the device in use before this change, because it is
        // only updated later in setAudioDeviceInternal.
        if (attached) listener?.onOutputDeviceAttached(currentAudioOutputDevice, audioDevice, getAvailableAudioOutputDevices)
        else listener?.onOutputDeviceDetached(currentAudioOutputDevice, audioDevice, getAvailableAudioOutputDevices)

        // If automatic policy is enabled we check the
        // - First Bluetooth
        // - Second Wired Headset
        // - Third Earpiece if default option or speaker otherwise
        if (!disableAutoUpgrade) {
            setAudioDeviceInternal(getBestAudioSelection())
        } else {
            // With automatic change disabled the current device is reapplied; if it was just
            // detached, setAudioDeviceInternal falls back to SPEAKER_PHONE.
            setAudioDeviceInternal(currentAudioOutputDevice)
        }
    }

    private fun getBestAudioSelection(): AudioOutputDeviceType {
        // Priority is BLUETOOTH, then WIRED_HEADSET, then the default. With only the speaker
        // available and EARPIECE as default, EARPIECE is returned and setAudioDeviceInternal then
        // falls back to SPEAKER_PHONE.
        return if (audioDevices.contains(AudioOutputDeviceType.BLUETOOTH)) AudioOutputDeviceType.BLUETOOTH
        else if (audioDevices.contains(AudioOutputDeviceType.WIRED_HEADSET)) AudioOutputDeviceType.WIRED_HEADSET
        else if (defaultAudioDevice == AudioOutputDeviceType.EARPIECE) AudioOutputDeviceType.EARPIECE
        else AudioOutputDeviceType.SPEAKER_PHONE
    }

    /**
     * Set audio output device internal implementation
     *
     * @param device the desired device to activate
     */
    private fun setAudioDeviceInternal(device: AudioOutputDeviceType) {

        PrivatorCoreAV.instance!!.logger?.info(tag = 64, message = "Internal setting audio device...")
        PrivatorCoreAV.instance!!.logger?.debug(tag = 64, message = "Internal setting audio device: $device")

        // SPEAKER_PHONE is added on every rebuild of the set, so once the set has been filled this
        // retry ends after one step; an unavailable request (for example EARPIECE on a device
        // without one) ends up on the speaker.
        if (!audioDevices.contains(device)) {
            setAudioDeviceInternal(AudioOutputDeviceType.SPEAKER_PHONE)
            return
        }

        var useBluetooth = false
        var speakerphoneOn = false
        when (device) {
            AudioOutputDeviceType.SPEAKER_PHONE -> {
                useBluetooth = false
                speakerphoneOn = true
            }
            AudioOutputDeviceType.EARPIECE -> {
                useBluetooth = false
                speakerphoneOn = false
            }
            AudioOutputDeviceType.WIRED_HEADSET -> {
                useBluetooth = false
                speakerphoneOn = false
            }
            AudioOutputDeviceType.BLUETOOTH -> {
                useBluetooth = true
                speakerphoneOn = false
            }
            else -> PrivatorCoreAV.instance!!.logger?.info(tag = 64, message = "selected audio device not handled")
        }

        // Routing to bluetooth leaves the speakerphone flag untouched. SCO is switched off for
        // every device other than BLUETOOTH.
        if (!useBluetooth) audioManager?.isSpeakerphoneOn = speakerphoneOn
        bluetoothModule.setBluetoothScoEnabled(useBluetooth)

        // Only fires event when change output device
        if (device != currentAudioOutputDevice) listener?.onOutputDeviceConnected(currentAudioOutputDevice, device, getAvailableAudioOutputDevices)

        // Store the current audio output device
        currentAudioOutputDevice = device
    }

    companion object {

        /** Singleton instance */
        @Volatile
        private var mInstance: AudioSessionInstance? = null

        /**
         * Get the AudioSession instance
         *
         * @return [AudioSessionInstance]
         */
        @JvmStatic
        fun getInstance(): AudioSessionInstance {

            // Initialization is checked before the singleton is created. Double-checked locking on
            // the volatile field ensures only one instance is built.
            SdkInitializer.ensureInitialized()
            //Init singleton
            if (mInstance == null) {
                synchronized(AudioSession::class.java) {
                    if (mInstance == null) mInstance = AudioSession()
                }
            }
            return mInstance!!
        }
    }
}
