/*
 * Contract handing out the ReviewedDictionaryFeed currently in use, per call.
 */
package com.example.slang

interface ReviewedDictionaryFeedSource {
    fun currentReviewedDictionaryFeed(): ReviewedDictionaryFeed
}
