/*
 * Maps each optional path to a Completable that runs PathToFileCallable only when subscribed, so
 * the work happens on the subscribing scheduler.
 */
package com.raltato

import android.app.Activity
import com.raltato.models.RxOptionalResult
import io.reactivex.Completable
import io.reactivex.CompletableSource

class PathToFileFunction(
  val factory: FlutterCallFactory,
  val isResultForHook: Boolean,
  val activity: Activity
) : io.reactivex.functions.Function<RxOptionalResult<String?>, CompletableSource> {
  override fun apply(path: RxOptionalResult<String?>): Completable {
    return Completable.fromCallable(PathToFileCallable(this, path))
  }
}
