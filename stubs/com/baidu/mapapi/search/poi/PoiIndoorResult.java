// Stand-in for the Baidu map SDK (com.baidu.mapapi): an indoor search result (never searched for here).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiIndoorResult extends SearchResult {
}
