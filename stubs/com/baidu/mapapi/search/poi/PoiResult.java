// Stand-in for the Baidu map SDK (com.baidu.mapapi): one page of places; getAllPoi() is null when
// nothing was found (error RESULT_NOT_FOUND).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

/**
 * The Baidu PoiResult also gives suggested cities; here only the page of places exists.
 */
public class PoiResult extends SearchResult {

    private List<PoiInfo> poiList;
    private int currentPageNum;
    private int totalPageNum;
    private int totalPoiNum;

    public PoiResult() {
    }

    PoiResult(List<PoiInfo> poiList, int currentPageNum, int totalPageNum, int totalPoiNum) {
        this.poiList = poiList;
        this.currentPageNum = currentPageNum;
        this.totalPageNum = totalPageNum;
        this.totalPoiNum = totalPoiNum;
        this.error = poiList == null ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
    }

    public List<PoiInfo> getAllPoi() {
        return poiList;
    }

    public int getCurrentPageNum() {
        return currentPageNum;
    }

    public int getTotalPageNum() {
        return totalPageNum;
    }

    public int getTotalPoiNum() {
        return totalPoiNum;
    }
}
