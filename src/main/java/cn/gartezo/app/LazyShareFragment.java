/*
 * Same load-once-when-visible behaviour as LazyFragment for sharing fragments: the first visible
 * hint calls the subclass's lazyLoad, and later ones only update userVisible.
 */
package cn.gartezo.app;

public abstract class LazyShareFragment extends BaseShareFragment {
	public boolean userVisible;
	private boolean loaded = false;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (getUserVisibleHint()) {
			userVisible = true;
			if (!loaded) {
				lazyLoad();
			}
			loaded = true;
		} else {
			userVisible = false;
		}
	}

	protected abstract void lazyLoad();
}
