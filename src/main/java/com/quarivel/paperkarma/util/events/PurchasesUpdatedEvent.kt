package com.quarivel.paperkarma.util.events

/**
 * Posted on PaperKarmaEventBus whenever the verified purchases change.
 */
class PurchasesUpdatedEvent
