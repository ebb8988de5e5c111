// Stand-in for the Mintegral (MBridge) SDK factory: hands out the one SDK instance.
package com.mbridge.msdk.out

import com.mbridge.msdk.MBridgeSDK

/**
 * Every call returns one shared MBridgeSDK.
 */
object MBridgeSDKFactory {
    private val sdk = MBridgeSDK()

    @JvmStatic
    fun getMBridgeSDK(): MBridgeSDK = sdk
}
