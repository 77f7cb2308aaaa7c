/*
 * Connection lifecycle phases; VpnState.status defaults to STOPPED.
 */
package com.mivator.proxy.core

enum class VpnStatus { STOPPED, STARTING, CONNECTED, STOPPING, ERROR }
