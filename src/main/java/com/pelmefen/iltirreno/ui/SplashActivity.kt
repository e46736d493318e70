/*
 * Declares the app's splash screen as an SDK splash activity whose onCreate only calls the parent.
 */
package com.pelmefen.iltirreno.ui

import android.os.Bundle
import com.pelmefen.abiviewersdk.sdk.splash.activity.SplashActivity as SDKSplashActivity

class SplashActivity : SDKSplashActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
