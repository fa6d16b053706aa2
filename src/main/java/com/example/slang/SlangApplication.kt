/*
 * The app's Application, named in the manifest. It hands out the reviewed dictionary feed that
 * AccessibilityTranslatorService's DictionaryRefresh asks for; the feed is one object for the
 * process, since the refresh gives up when the source no longer returns the same feed.
 */
package com.example.slang

import android.app.Application

class SlangApplication : Application(), ReviewedDictionaryFeedSource {
    override fun currentReviewedDictionaryFeed(): ReviewedDictionaryFeed = HttpsDictionaryFeed
}
