package cn.gartezo.app.model;

/**
 * A row of the home page: the banner row (type 0) or a section, whose type is its template
 * (1 to 3).
 */
public final class HomeSection {
	public int type;
	public BannerData banner;
	public Section section;

	public HomeSection(BannerData banner) {
		this.type = 0;
		this.banner = banner;
	}

	public HomeSection(Section section) {
		this.type = section.template;
		this.section = section;
	}
}
