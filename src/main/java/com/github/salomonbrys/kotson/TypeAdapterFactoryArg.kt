/*
 * Bundles a Gson instance with the type token being adapted.
 */
package com.github.salomonbrys.kotson

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

data class TypeAdapterFactoryArg<T>(
        val gson: Gson,
        val type: TypeToken<T>
)
