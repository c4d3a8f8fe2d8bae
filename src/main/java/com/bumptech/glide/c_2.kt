package com.bumptech.glide

import async.FutureResult

import resolvers.TaggedResolver

object c_2 {
    /** Makes a future and hands it to the resolver; the future fails if the resolver throws. */
    @JvmStatic
    fun w(resolver: TaggedResolver): FutureResult {
        val future = FutureResult()
        try {
            resolver.attach(future)
        } catch (e: Exception) {
            future.completeExceptionally(e)
        }
        return future
    }
}
