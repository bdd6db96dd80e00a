package com.dornefen.calendar.model;

/**
 * Base of the entries that an IEventVisualizer supplies and turns into widget rows.
 */
public abstract class Event {
}
