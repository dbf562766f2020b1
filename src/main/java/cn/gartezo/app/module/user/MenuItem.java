package cn.gartezo.app.module.user;

/**
 * One grid cell: key picks the action, and iconResId -1 means no drawable.
 */
final class MenuItem {
    public String iconUrl;
    public int iconResId = -1;
    public boolean showBadge = false;

    public String key;
    public String title;

    public MenuItem(String key, String title, int iconResId) {
        this.key = key;
        this.title = title;
        this.iconResId = iconResId;
    }
}
