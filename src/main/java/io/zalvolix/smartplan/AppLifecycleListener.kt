/*
 * Forwards each process foreground start to the main screen, if State.main currently yields one.
 */
package io.zalvolix.smartplan

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class AppLifecycleListener : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) { State.main?.get()?.onEnteredForeground() }
}
