/*
 * Extension functions start Observable, Single and Completable chains on a new thread and deliver
 * their results on the Android main thread. Each one registers its Disposable with the caller's
 * CompositeDisposable when subscription begins, so clearing that composite cancels pending work.
 */
package com.raltato.utils

import android.annotation.SuppressLint
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * Subscribes on a new thread, delivers results on the main thread and adds the subscription to [disposable].
 */
@SuppressLint("CheckResult")
fun <T> Observable<T>.subscribeInFlutterCallFactory(
    disposable: CompositeDisposable,
    success: (data: T) -> Unit = {},
    failure: (error: Throwable) -> Unit = {}
) {
    // Because subscribeOn comes after it, the Disposable is added on the new thread. The result of
    // subscribe is discarded, hence the CheckResult suppression.
    doOnSubscribe { disposable.add(it) }
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ success(it) }, { failure(it) })
}

/**
 * Same chain for a Single; success receives its one value.
 */
@SuppressLint("CheckResult")
fun <T> Single<T>.subscribeInFlutterCallFactory(
    disposable: CompositeDisposable,
    success: (data: T) -> Unit = {},
    failure: (error: Throwable) -> Unit = {}
) {
    doOnSubscribe { disposable.add(it) }
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ success(it) }, { failure(it) })
}

/**
 * Completable variant: success takes no argument, since no value is emitted.
 */
@SuppressLint("CheckResult")
fun Completable.subscribeInFlutterCallFactory(
    disposable: CompositeDisposable,
    success: () -> Unit = {},
    failure: (error: Throwable) -> Unit = {}
) {
    doOnSubscribe { disposable.add(it) }
        .subscribeOn(Schedulers.newThread())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ success() }, { failure(it) })
}
