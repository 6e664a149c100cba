package com.adapter.oishi.WonderUtil

/**
 * The events a page in a WonderWebView sends to the app (each a JSON text such as
 * {"target":"url","param":[...]} or a history entry with "finalscreen"), handed to every
 * registered listener in registration order.
 */
class WonderEvent {

    interface EventListener {
        fun onEvent(evt: String)
    }

    private val listeners = ArrayList<EventListener>()

    fun register(listener: EventListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun unregister(listener: EventListener) {
        listeners.remove(listener)
    }

    /** Hands evt to every listener; a copy of the list is walked, so a listener may unregister. */
    fun post(evt: String) {
        for (listener in ArrayList(listeners)) {
            listener.onEvent(evt)
        }
    }
}
