/*
 * Small extensions for JSON parsing through Gson, nullable setting lookup by key with an optional
 * mapper, enum lookup by name, and Guava immutable copies of lists and maps.
 */
package com.obdaro.android.mln.kotlin

import com.obdaro.mlndata.SettingRetriever
import com.obdaro.mlndata.content.utility.AppSettings
import com.obdaro.mlndata.utils.RxDataUtils
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.google.gson.Gson

private inline fun <reified R : Any?> String.parseJson(gson: Gson = RxDataUtils.gson()): R? = gson.fromJson(this, R::class.java)


/**
 * Unlike parseJson, any Throwable thrown while parsing gives null instead of propagating.
 */
private inline fun <reified R : Any?> String.tryParseJson(gson: Gson = RxDataUtils.gson()): R? = try {
    gson.fromJson(this, R::class.java)
} catch(e: Throwable) {
    null
}

fun SettingRetriever.getSetting(@AppSettings.Key key: String) = this.getSettingForKey(key).orNull()

/**
 * The mapper runs only when a value is present; a missing setting gives null without calling it.
 */
fun <R : Any?> SettingRetriever.getSetting(@AppSettings.Key key: String, mapper: (String) -> R?) = this.getSetting(key)?.let { mapper(it) }

/**
 * The name must match a constant exactly, including case; an unknown name gives null.
 */
private inline fun <reified E : Enum<E>> String.toEnumValue(): E? = try {
    java.lang.Enum.valueOf(E::class.java, this)
} catch (ex: IllegalArgumentException) {
    null
}

/**
 * ImmutableList.copyOf throws NullPointerException on a null element, so the list must hold no
 * nulls.
 */
fun <E> List<E>.immutableCopy(): List<E> = ImmutableList.copyOf(this)

/**
 * Every value must be non-null: ImmutableMap.copyOf throws NullPointerException on a null value,
 * and that rule is what makes the cast to a non-null value type hold.
 */
fun <K, V> Map<K, V?>.immutableCopy(): Map<K, V> = ImmutableMap.copyOf(this) as Map<K, V>
