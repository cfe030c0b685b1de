/*
 * Watches activity lifecycle callbacks to publish new-session events and active or inactive
 * changes. When the last started activity stops outside a configuration change, it records the
 * time and reports inactive. On resume, the first launch or a gap longer than interval (2000 ms by
 * default) starts a new session.
 */
package com.obnenor.gandalf.session

import android.app.Activity
import android.app.Application

import com.obnenor.gandalf.utils.ActivityLifecycleCallbacksAdapter

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList

class SessionManager(app: Application) : ActivityLifecycleCallbacksAdapter {

    private val startSessionSubject = PublishSubject.create<Unit>()
    private val activeStateSubject = PublishSubject.create<Boolean>()
    private val startedActivities = ArrayList<String>()

    private var shiftToBackgroundTime = 0L

    private var isAppLaunch = true
    private var isChangingConfiguration = false
    private var interval = 2000L

    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    fun start() {
        // After the first resume isAppLaunch is false, so this call then does nothing.
        if (isAppLaunch) {
            startSessionSubject.onNext(Unit)
            activeStateSubject.onNext(true)
            isAppLaunch = false
        }
    }

    fun setInterval(millis: Long) {
        interval = millis
    }

    fun observeSessionStart() : Observable<Unit> {
        return startSessionSubject
    }

    fun observeActiveStateChange() : Observable<Boolean> {
        return activeStateSubject
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities.add(activity::class.java.name)
        isChangingConfiguration = false
        // A configuration change leaves shiftToBackgroundTime at 0, so a restart after one does
        // not report active again.
        if (isAppLaunch || shiftToBackgroundTime > 0) {
            activeStateSubject.onNext(true)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // With interval 2000, going to the background at 10000 and resuming at 13000 gives 3000,
        // which counts as a new session. Resuming at 11500 does not.
        val timeToFg = if (shiftToBackgroundTime == 0L) 0L else System.currentTimeMillis() - shiftToBackgroundTime

        // Old style session. If app was out of window for interval we check it as a new session
        if (isAppLaunch || timeToFg > interval) {
            startSessionSubject.onNext(Unit)
        }

        isAppLaunch = false
        shiftToBackgroundTime = 0L
    }

    override fun onActivityStopped(activity: Activity) {
        // Class names are stored, so two started instances of one class add two entries, and each
        // stop removes one.
        startedActivities.remove(activity::class.java.name)

        if(startedActivities.size == 0){
            isChangingConfiguration = activity.isChangingConfigurations
            if (!isChangingConfiguration) {
                shiftToBackgroundTime = System.currentTimeMillis()
                activeStateSubject.onNext(false)
            }
        }
    }


}
