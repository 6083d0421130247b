/*
 * Polls the connector's USB devices every two seconds. It rebuilds the permitted-device set and,
 * when the device or permission count rises, announces video and misc class devices to the attach
 * listener.
 */
package com.privator.core_av.usb_camera.internal

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import com.privator.core_av.usb_camera.OnDeviceConnectListener

internal class DeviceCheckRunnable
/**
 * コンストラクタ
 *
 * @param connector BaseUsbConnectorクラスのインスタンス
 */(private val connector: BaseUsbConnector) : Runnable {
    /**
     * Runnableのメソッド
     */
    override fun run() {
        if (connector.destroyed) return
        val devices: List<UsbDevice> = connector.deviceList
        val n = devices.size
        var m = 0
        var hasPermissionCounts: Int
        synchronized(connector.mHasPermissions) {

            // デバイス数をチェック
            hasPermissionCounts = connector.mHasPermissions.size
            // パーミッションなしデバイスを削除
            connector.mHasPermissions.clear()
            // 現在の接続デバイス数をチェックしてパーミッションを再取得する
            for (device in devices) connector.hasPermission(device)
            m = connector.mHasPermissions.size
        }
        // Fires when either count rose. For example, a stored count of 1 device with 2 now present
        // gives 2 > 1, and a device newly granted permission raises m alone.
        if (n > connector.mDeviceCounts || m > hasPermissionCounts) {
            connector.mDeviceCounts = n
            val listener: OnDeviceConnectListener? = connector.mOnDeviceConnectListener
            if (listener != null) {
                // 接続を試みる
                for (i in 0 until n) {
                    val device = devices[i]
                    // Every matching device is announced, including ones already reported, and
                    // each announcement is posted on the async handler.
                    if (device.deviceClass == UsbConstants.USB_CLASS_VIDEO || device.deviceClass == UsbConstants.USB_CLASS_MISC) {
                        connector.mAsyncHandler.post { listener.onAttach(device) }
                    }
                }
            }
        }
        // Reposts itself every 2000 ms whatever the outcome; only the destroyed check at the top
        // stops the loop.
        connector.mAsyncHandler.postDelayed(this, 2000)
    }

}
