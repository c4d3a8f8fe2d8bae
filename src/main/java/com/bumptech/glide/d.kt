package com.bumptech.glide

import android.os.Looper

object d {
    /** True on the main thread. */
    @JvmStatic
    fun s(): Boolean {
        return Looper.myLooper() == Looper.getMainLooper()
    }
}
