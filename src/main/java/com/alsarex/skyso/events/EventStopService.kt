package com.alsarex.skyso.events

/** EventBus event: the running tunnel service stops when this is posted. */
class EventStopService
