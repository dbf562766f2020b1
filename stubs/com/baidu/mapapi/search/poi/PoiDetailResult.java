// Stand-in for the Baidu map SDK (com.baidu.mapapi): details of one place (never searched for here).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
