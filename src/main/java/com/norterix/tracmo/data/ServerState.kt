/*
 * States of a server call; only ResponseState carries data, a ServerResponse.
 */
package com.norterix.tracmo.data

sealed class ServerState {
    object IdleState : ServerState()

    class ResponseState(val msg: ServerResponse) : ServerState()

    object ErrorState : ServerState()

    object LoadingState : ServerState()
}
