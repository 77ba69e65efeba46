/*
 * Read view of a located fix, implemented by HistoryPositionVO and PositionVO.
 */
package com.norterix.tracmo.valueObjects;

public interface MyPostion {
    String getAddress();

     Double getGps_latitude();

     Double getGps_longitude();

     ReasonDataVO getReasonData();

     Long getRetrievedTime();
}
