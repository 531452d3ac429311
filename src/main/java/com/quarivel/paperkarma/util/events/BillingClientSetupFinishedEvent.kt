package com.quarivel.paperkarma.util.events

/**
 * Posted on PaperKarmaEventBus when the billing client has connected.
 */
class BillingClientSetupFinishedEvent
