/*
 * Shared helpers for the tests: the Robolectric application, example files read relative to the
 * working directory, a reflection reader for private fields, a way into MainActivity's call
 * factory, a channel call with named arguments, PCM encoding and decoding, and project metadata
 * JSON in the shape the app expects.
 */
package com.raltato

import android.content.Context
import dartside.DartSide
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

val app: Context get() = RuntimeEnvironment.getApplication()

fun example(name: String) = File("examples/$name")

/**
 * getDeclaredField looks only at the runtime class itself, not its superclasses, and the cast is
 * unchecked.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/**
 * Reads the activity's private flutterCallFactory, which holds the audio engine and subscriptions
 * the tests inspect.
 */
val DartSide.factory: FlutterCallFactory get() = activity.field("flutterCallFactory")

/**
 * Calls without an explicit timeout wait up to 60 seconds.
 */
fun DartSide.argsCall(method: String, vararg arguments: Pair<String, Any?>, timeoutMs: Long = 60_000) =
    call(method, mapOf(*arguments), timeoutMs)

/** 16-bit little-endian PCM. */
fun pcm(vararg samples: Int): ByteArray =
    ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it.toShort()) } }.array()

/** The samples of 16-bit little-endian PCM. */
fun shorts(bytes: ByteArray) =
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().let { b -> IntArray(b.limit()) { b[it].toInt() } }

/**
 * Photo names are quoted as they are, without escaping.
 */
fun metadataJson(id: String, name: String = "Song $id", photos: List<String> = emptyList()) =
    """{"id": "$id", "name": "$name", "notes": "", "photos": [${photos.joinToString { "\"$it\"" }}],
       "updatedAtUtc": "2026-12-17T10:00:00Z", "isOnDrive": false, "isSyncInProgress": false,
       "backupEnabled": true, "projectLocation": {"available": true, "latitude": 1.5, "longitude": 2.5}}"""
