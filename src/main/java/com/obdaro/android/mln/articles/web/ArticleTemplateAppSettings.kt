/*
 * Holds the app settings for the article web template as immutable values. @Expose marks each
 * field for a Gson instance that serializes only annotated fields.
 */
package com.obdaro.android.mln.articles.web

import com.google.gson.annotations.Expose

data class ArticleTemplateAppSettings(
        @Expose val tintColor : String,
        @Expose val tintInverted : Boolean,
        @Expose val currentFontIndex : Int,
        @Expose val supportsNativeAudio : Boolean,
        @Expose val debug : Boolean,
        @Expose val appId : String,
        @Expose val appName : String,
        @Expose val appVersion : String)
