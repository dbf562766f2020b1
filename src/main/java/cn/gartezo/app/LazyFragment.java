/*
 * Defers a subclass's loadData until setUserVisibleHint first reports the fragment visible, as a
 * pager adapter does, and keeps the current visibility in userVisible.
 */
package cn.gartezo.app;

/**
 * 懒加载的Fragment基类：首次对用户可见时加载数据
 */

public abstract class LazyFragment extends BaseContentFragment {
	
	public boolean userVisible;
	private boolean loaded = false;
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (getUserVisibleHint()) {
			userVisible = true;
			lazyLoad();
		} else {
			userVisible = false;
		}
	}
	
	protected void lazyLoad() {
		if(!loaded) {
			loadData();
		}
		// Set after the first call, so only the first visible hint reaches loadData.
		loaded = true;
	}

	protected abstract void loadData();
	
}
