/*
 * The three sub-pages that the More tab's menu can open over its content.
 */
package com.mivator.proxy.ui

enum class MorePage { LOGS, SETTINGS, ABOUT }
