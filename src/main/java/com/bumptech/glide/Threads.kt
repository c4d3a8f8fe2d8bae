package com.bumptech.glide

import android.os.Looper

object Threads {
    /** True on the main thread. */
    @JvmStatic
    fun isMainThread(): Boolean {
        return Looper.myLooper() == Looper.getMainLooper()
    }
}
