package com.bumptech.glide

import async.FutureResult

import resolvers.TaggedResolver

object FutureAdapter {
    /** Makes a future and hands it to the resolver; the future fails if the resolver throws. */
    @JvmStatic
    fun getFuture(resolver: TaggedResolver): FutureResult {
        val future = FutureResult()
        try {
            resolver.attach(future)
        } catch (e: Exception) {
            future.completeExceptionally(e)
        }
        return future
    }
}
