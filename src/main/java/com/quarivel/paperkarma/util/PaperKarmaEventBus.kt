/*
 * Every call goes to EventBus.getDefault(), so events posted here reach subscribers registered
 * anywhere on that default bus.
 */
package com.quarivel.paperkarma.util

import org.greenrobot.eventbus.EventBus

/**
 * The app's event bus: greenrobot's default EventBus.
 */
object PaperKarmaEventBus {

    fun post(event: Any) = EventBus.getDefault().post(event)

    fun register(subscriber: Any) = EventBus.getDefault().register(subscriber)

    fun unregister(subscriber: Any) = EventBus.getDefault().unregister(subscriber)
}
