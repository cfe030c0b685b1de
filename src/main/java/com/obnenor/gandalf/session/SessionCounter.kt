/*
 * Keeps two session counters in storage, a global one and one per version, and only starts
 * counting once start is called. It combines SessionManager's session-start events with
 * startSubject, and each combined emission raises both counters.
 */
package com.obnenor.gandalf.session

import com.obnenor.gandalf.core.GeneralStorage

import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject

class SessionCounter(
        private val storage: GeneralStorage,
        private val sessionManager: SessionManager
) {

    private var isStarted: Boolean = false

    private var startSubject = PublishSubject.create<Boolean>()

    val versionSpecificCounter: Int
        get() = storage.sessionsPerVersion

    init {
        init()
    }

    private fun init() {
        Observable
                .combineLatest(sessionManager.observeSessionStart(), startSubject,
                        BiFunction<Unit, Boolean, Pair<Unit, Boolean>> { session, started -> Pair(session, started) })
                .subscribe({ increaseSession() })
    }

    fun start() {
        if (isStarted) return

        isStarted = true
        // combineLatest keeps the last session event, so a session that began before this call is
        // counted here once.
        startSubject.onNext(true)
    }

    private fun increaseSession() {
        if (!isStarted) return

        storage.globalSessionCounter = storage.globalSessionCounter + 1
        storage.sessionsPerVersion = storage.sessionsPerVersion + 1
    }


}
