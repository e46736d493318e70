package com.pelmefen.abiviewersdk.core

import android.net.Uri

/**
 * The address of one web-service call.
 */
class WSRoute(val uri: Uri)
