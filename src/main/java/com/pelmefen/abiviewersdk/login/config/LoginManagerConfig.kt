package com.pelmefen.abiviewersdk.login.config

/**
 * @param source the "source" a login claim names
 */
class LoginManagerConfig(var source: String)
