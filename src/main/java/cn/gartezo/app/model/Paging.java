/*
 * Tracks the offset and size of a paged list request, and whether the current load is a refresh or
 * the last page.
 */
package cn.gartezo.app.model;

public final class Paging {
	public int pageSize = 10;
	public int startIndex = 0;
	public boolean isRefresh = true;
	public boolean isEnd = false;

	public Paging() {
	}

	public Paging(int pageSize1) {
		pageSize = pageSize1;
		startIndex = 0;
	}

	public final void reset() {
		isRefresh = true;
		startIndex = 0;
	}

	/**
	 * The refresh flag shows whether this call starts from offset 0. With pageSize 10, the first
	 * call sets it true and moves to 10; the next sets it false and moves to 20.
	 */
	public final void advance() {
		if (startIndex == 0)
			isRefresh = true;
		else
			isRefresh = false;
		startIndex += pageSize;
	}
	
	/**
	 * This steps back by a single item, not a whole page, and never goes below 0.
	 */
	public final void rewind() {
		if (startIndex > 0) {
			startIndex--;
		}
	}

	public final void increment() {
		startIndex++;
	}

	@Override
	public final String toString() {
		return "pageSize=" + pageSize + "&startIndex=" + startIndex
				+ "&isRefresh=" + isRefresh + "&isEnd" + isEnd;
	}
}
