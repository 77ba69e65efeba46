/*
 * Contract for objects positioned by a map id and indoor X/Y coordinates.
 */
package com.norterix.tracmo.data

interface IndoorLocation
{
     val mapId: String
     val indoorX: Int
     val indoorY: Int
}
