/*
 * Four lock modes: one unlocked and three tied to event times.
 */
package com.velvoza.mobile.timeline.model

enum class LockMode {UNLOCKED, LOCK_BETWEEN_EVENT_START_AND_END_TIME, LOCK_BEFORE_EVENT_INNER_TIME, LOCK_AFTER_EVENT_INNER_TIME}
