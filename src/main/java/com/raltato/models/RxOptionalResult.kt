/*
 * Wraps a possibly null value; out lets subtype results pass as supertype ones.
 */
package com.raltato.models

data class RxOptionalResult<out T>(
    val value: T?=null
)
