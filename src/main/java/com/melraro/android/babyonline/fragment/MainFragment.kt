package com.melraro.android.babyonline.fragment

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import com.melraro.android.babyonline.KBBIntentService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/**
 * The home screen's part without a view: while the screen is started, each update of the baby's
 * data becomes a refresh of the home view model.
 */
class MainFragment : Fragment() {

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            obtainViewModel(context.applicationContext).refresh()
        }
    }

    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(receiver, IntentFilter(KBBIntentService.ACTION_BABY_INFO_UPDATED))
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
        super.onStop()
    }
}

/** The home screen's refreshes. */
class HomeViewModel {
    private val refreshes = PublishSubject.create<Any>()

    fun refresh() = refreshes.onNext(Unit)

    /** Runs the action on the main thread at each refresh. */
    fun observeRefresh(action: Runnable): Disposable =
        refreshes.observeOn(AndroidSchedulers.mainThread()).subscribe { action.run() }
}

private var homeViewModel: HomeViewModel? = null

fun obtainViewModel(context: Context): HomeViewModel =
    homeViewModel ?: HomeViewModel().also { homeViewModel = it }

/** Disposes of the subscription when the lifecycle is destroyed. */
fun bindToLifecycle(disposable: Disposable, lifecycle: Lifecycle) {
    lifecycle.addObserver(object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun dispose() = disposable.dispose()
    })
}
