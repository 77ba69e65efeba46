/*
 * Writes the map URL given at construction to Paper under the temporary map address key on each
 * response, ignoring the response's contents.
 */
package com.norterix.tracmo.Station.views

import com.norterix.tracmo.Station.constants.StationKeys
import com.norterix.tracmo.data.ServerResponse
import io.paperdb.Paper
import io.reactivex.functions.Consumer

internal class MapUrlSaver(private val mapUrl: String) : Consumer<ServerResponse> {
    override fun accept(response: ServerResponse) {
        Paper.book().write(StationKeys.tempMapAddress, mapUrl)
    }
}
