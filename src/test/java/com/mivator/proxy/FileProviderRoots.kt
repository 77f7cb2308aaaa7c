package com.mivator.proxy

import androidx.core.content.FileProvider

/**
 * FileProvider keeps each authority's roots for the life of the process, while the host gives every
 * test a new data folder: a test that shares a file first forgets the roots of the tests before it.
 */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
