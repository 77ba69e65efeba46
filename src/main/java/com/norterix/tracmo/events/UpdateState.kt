/*
 * Four update states, each a singleton object carrying no data.
 */
package com.norterix.tracmo.events

sealed class UpdateState {
    object ReadyState : UpdateState()
    object BusyState : UpdateState()
    object FailedState : UpdateState()
    object IdleState : UpdateState()
}
