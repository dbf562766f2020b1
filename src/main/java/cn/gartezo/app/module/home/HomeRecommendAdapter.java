/*
 * Drives a home-screen list whose rows are either an image carousel or a titled section holding a
 * nested grid of cards. The outer adapter chooses the row kind from each HomeSection's type.
 * Section rows configure their GridView and hand the section's items to an inner ItemGridAdapter,
 * which draws every cell with one of three layouts. Clicks on carousel slides open an intent built
 * from the slide's URL. Clicks on the "more" button or on grid cells go to the owner's
 * linkListener, and favourite taps go to favorListener. The owner assigns both listeners directly
 * on the package-private fields.
 */
package cn.gartezo.app.module.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;
import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.model.BannerSlide;
import cn.gartezo.app.model.BannerData;
import cn.gartezo.app.model.HomeSection;
import cn.gartezo.app.model.Section;
import cn.gartezo.app.model.Section.TemplateCard;
import cn.gartezo.app.model.Section.TemplateImageItem;
import cn.gartezo.app.model.Section.TemplateInfoItem;
import cn.gartezo.app.model.Section.TemplateInfoItem.InfoEntry;
import cn.gartezo.app.common.IntentFactory;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;

import com.facebook.drawee.view.SimpleDraweeView;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.List;

public final class HomeRecommendAdapter extends BaseAdapter {

	/**
	 * Kept for inflating layouts, creating carousel image views and starting activities from click
	 * handlers.
	 */
	private Context context;
	/**
	 * The caller's list is stored as given, so count, positions and row contents follow that list;
	 * callers notify the adapter after changing it.
	 */
	private List<HomeSection> items;
	/**
	 * Carousel height is derived from the screen width at a fixed 2.13 ratio, e.g. 1080 px wide
	 * gives (int)(1080 / 2.13) = 507 px.
	 */
	private int bannerHeight;

	public HomeRecommendAdapter(Context c, List<HomeSection> items) {
		this.context = c;
		this.items = items;
		this.bannerHeight = (int) (LocalDisplay.SCREEN_WIDTH_PIXELS / 2.13);
	}

	@Override
	public final int getCount() {
		return this.items.size();
	}

	@Override
	public final Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Only type 0 means a carousel row; every other type, including values outside 1 to 3, becomes
	 * the section row kind.
	 */
	@Override
	public final int getItemViewType(int position) {
		return (this.items.get(position).type == 0) ? 0 : 1;
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Stays null for carousel rows, which use no holder.
		RecommendHolder holder = null;

		switch (getItemViewType(position)) {
		case 0:
			// The carousel row inflates a fresh layout on every call and ignores convertView, so
			// each bind rebuilds all slides.
			convertView = View.inflate(this.context, R.layout.index_slide_banner, null);
			BGABanner banner = (BGABanner) convertView.findViewById(R.id.banner_cover);
			// Forces the banner to full width at bannerHeight so its slides share the same aspect.
			banner.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, this.bannerHeight));
			HomeSection homedata2 = this.items.get(position);
			BannerData banners = homedata2.banner;
			List<View> list = new ArrayList<View>();
			// One SimpleDraweeView is created per slide, and the image request asks for exactly
			// the displayed size at quality 100.
			for (final BannerSlide item : banners.banners) {
				final SimpleDraweeView imageView = new SimpleDraweeView(this.context);
				imageView
						.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.bannerHeight));
				imageView.setImageURI(Uri.parse(ImageUrl.resizeImageQuality(
						item.imageUrl, LocalDisplay.SCREEN_WIDTH_PIXELS, this.bannerHeight, 100)));
				// The Runnable is run at once on the calling thread, so the click listener is
				// attached before the view is added to the list.
				new Runnable() {

					@Override
					public final void run() {
						imageView.setOnClickListener(new View.OnClickListener() {

							@Override
							public final void onClick(View v) {
								// The slide URL is turned into an intent; when no intent results,
								// the tap does nothing.
								Intent intent = IntentFactory
										.buildIntentFromUri(HomeRecommendAdapter.this.context,
												Uri.parse(item.openUrl));
								if (intent != null) {
									HomeRecommendAdapter.this.context.startActivity(intent);
								}
							}
						});
					}
				}.run();
				list.add(imageView);
			}
			// The banner receives the complete list of slide views in one call, after the loop has
			// built them all.
			banner.setData(list);
			break;
		case 1:
			final HomeSection homeSection = this.items.get(position);
			final Section section = homeSection.section;

			// Only a freshly inflated section row gets a new holder; a recycled row brings its
			// holder back through the view tag.
			if (convertView == null) {
				convertView = View.inflate(this.context, R.layout.home_recommend_list_item, null);

				holder = new RecommendHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
				holder.moreButton = (LinearLayout) convertView.findViewById(R.id.ll_btn_more);
				holder.itemGrid = (GridView) convertView.findViewById(R.id.gv_items);

				convertView.setTag(holder);
			} else {
				holder = (RecommendHolder) convertView.getTag();
			}

			holder.titleView.setText(section.title);
			// The "more" button is shown only when the section has a non-empty link, and it is
			// hidden again on recycled rows that had one.
			if (StringUtils.isNotEmpty(section.openUrl)) {
				holder.moreButton.setVisibility(View.VISIBLE);
				holder.moreButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {
						// linkListener is called without a null check, so the owner must assign it
						// before a section row can be clicked.
						HomeRecommendAdapter.this.linkListener
								.onLinkClick(section.openUrl);
					}
				});
			} else {
				holder.moreButton.setVisibility(View.GONE);
			}

			// A new inner adapter is built on every bind, so the grid always shows the current
			// section's items.
			ItemGridAdapter itemAdapter = new ItemGridAdapter(this.context, section.items);
			// Types 1 and 3 give two columns with dp spacing and a transparent background; type 2
			// gives three columns with 2 px gaps on a grey background. Any other type changes no
			// grid settings, so a recycled row keeps its previous ones, and the inner adapter
			// stays at its match-like default.
			switch (homeSection.type) {
			case 1:
				holder.itemGrid.setNumColumns(2);
				holder.itemGrid.setVerticalSpacing(LocalDisplay.dp2px(2.0F));
				holder.itemGrid.setHorizontalSpacing(LocalDisplay.dp2px(4.0F));
				holder.itemGrid.setPadding(0, 0, 0, 0);
				holder.itemGrid.setBackgroundColor(Color.TRANSPARENT);
				itemAdapter.viewType = ItemGridAdapter.VIEW_TYPE_MATCH_LIKE;
				break;
			case 2:
				holder.itemGrid.setNumColumns(3);
				holder.itemGrid.setVerticalSpacing(2);
				holder.itemGrid.setHorizontalSpacing(2);
				holder.itemGrid.setPadding(0, 2, 0, 0);
				holder.itemGrid.setBackgroundColor(Color.parseColor("#eceaea"));
				itemAdapter.viewType = ItemGridAdapter.VIEW_TYPE_TEAM_LIKE;
				break;
			case 3:
				holder.itemGrid.setNumColumns(2);
				holder.itemGrid.setVerticalSpacing(LocalDisplay.dp2px(2.0F));
				holder.itemGrid.setHorizontalSpacing(LocalDisplay.dp2px(4.0F));
				holder.itemGrid.setPadding(0, 0, 0, 0);
				holder.itemGrid.setBackgroundColor(Color.TRANSPARENT);
				itemAdapter.viewType = ItemGridAdapter.VIEW_TYPE_STATE_LIKE;
				break;
			}
			// The adapter is set only after viewType is chosen, because the inner adapter reads
			// viewType for every cell.
			holder.itemGrid.setAdapter(itemAdapter);

			// Copied to a final local so the anonymous Runnable below can refer to the holder.
			final RecommendHolder holderRef = holder;
			new Runnable() {

				@Override
				public final void run() {
					holderRef.itemGrid.setOnItemClickListener(new GridView.OnItemClickListener() {

						@Override
						public final void onItemClick(AdapterView<?> gridParent,
								View itemView, int itemPosition, long id) {
							// The cast for each section type matches the layout the inner adapter
							// picked: 1 is TemplateCard, 2 is TemplateInfoItem, 3 is
							// TemplateImageItem. A section whose items do not fit its type would
							// fail at this cast.
							switch (homeSection.type) {
							case 1:
								HomeRecommendAdapter.this.linkListener
										.onLinkClick(((TemplateCard) section.items
												.get(itemPosition)).openUrl);
								break;
							case 2:
								HomeRecommendAdapter.this.linkListener
										.onLinkClick(((TemplateInfoItem) section.items
												.get(itemPosition)).openUrl);
								break;
							case 3:
								HomeRecommendAdapter.this.linkListener
										.onLinkClick(((TemplateImageItem) section.items
												.get(itemPosition)).openUrl);
								break;
							}
						}
					});
				}
			}.run();
			break;
		}
		return convertView;
	}

	/**
	 * These sizes are computed once, when the class is initialised, from the LocalDisplay values
	 * at that moment. Match cells take about half the screen width in dp minus 3, and their height
	 * is width / 2.1 truncated, e.g. 400 px wide gives 190 px.
	 */
	private static int matchItemWidth = LocalDisplay.dp2px((LocalDisplay.SCREEN_WIDTH_DP - 3) / 2);
	private static int matchItemHeight = (int) (matchItemWidth / 2.1f);
	/**
	 * A square team cover is a third of the screen width in dp, less 40 dp, e.g. 360 dp gives 80
	 * dp before conversion to pixels.
	 */
	private static int teamItemSize = LocalDisplay.dp2px(LocalDisplay.SCREEN_WIDTH_DP / 3 - 40);
	private static int stateItemWidth = LocalDisplay.dp2px((LocalDisplay.SCREEN_WIDTH_DP - 3) / 2);
	private static int stateItemHeight = (int) (stateItemWidth / 2.1f);

	/**
	 * Renders one section's items in a grid; every cell in a grid uses the single layout chosen by
	 * viewType.
	 */
	private final class ItemGridAdapter extends BaseAdapter {

		/**
		 * These values double as view-type ids, so they must stay within 0 to 2 to fit
		 * getViewTypeCount.
		 */
		public static final int VIEW_TYPE_MATCH_LIKE = 0;
		public static final int VIEW_TYPE_TEAM_LIKE = 1;
		public static final int VIEW_TYPE_STATE_LIKE = 2;

		private Context context;
		private List<Object> itemList;
		/**
		 * Set by the outer getView before the adapter is attached; it defaults to the match-like
		 * layout.
		 */
		int viewType = VIEW_TYPE_MATCH_LIKE;

		public ItemGridAdapter(Context c, List<Object> itemList) {
			this.context = c;
			this.itemList = itemList;
		}

		@Override
		public final int getCount() {
			return this.itemList.size();
		}

		@Override
		public final Object getItem(int position) {
			return this.itemList.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final int getItemViewType(int position) {
			// Every position returns the same type, which keeps all cells of one grid in a single
			// layout.
			return this.viewType;
		}

		@Override
		public final int getViewTypeCount() {
			return 3;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			MatchLikeHolder matchHolder = null;
			TeamLikeHolder teamHolder = null;
			StateLikeHolder stateHolder = null;

			switch (getItemViewType(position)) {
			case VIEW_TYPE_MATCH_LIKE:
				// Cover panel and image are sized to the precomputed cell size only when the view
				// is first inflated; recycled views keep those sizes.
				if (convertView == null) {
					convertView = View.inflate(this.context,
							R.layout.home_recommend_match_like_grid_item, null);

					matchHolder = new MatchLikeHolder();
					matchHolder.coverPanel = (RelativeLayout) convertView
							.findViewById(R.id.rl_cover_panel);
					matchHolder.titleView = (TextView) convertView
							.findViewById(R.id.tv_title);
					matchHolder.locationView = (TextView) convertView
							.findViewById(R.id.tv_location);
					matchHolder.viewCountView = (TextView) convertView
							.findViewById(R.id.tv_view_count);
					matchHolder.stateView = (TextView) convertView
							.findViewById(R.id.tv_state);
					matchHolder.coverView = (SimpleDraweeView) convertView
							.findViewById(R.id.sdv_cover);
					matchHolder.timeView = (TextView) convertView
							.findViewById(R.id.tv_time);
					matchHolder.favorButton = (ImageView) convertView
							.findViewById(R.id.iv_btn_favor);
					matchHolder.sportTypeView = (TextView) convertView
							.findViewById(R.id.tv_sport_type);

					matchHolder.coverPanel.setLayoutParams(new LinearLayout.LayoutParams(
							matchItemWidth, matchItemHeight));
					matchHolder.coverView.setLayoutParams(new RelativeLayout.LayoutParams(
							matchItemWidth, matchItemHeight));

					convertView.setTag(matchHolder);
				} else {
					matchHolder = (MatchLikeHolder) convertView.getTag();
				}

				// The list holds plain Objects, so this cast relies on the section type having
				// selected this layout.
				final TemplateCard card = (TemplateCard) this.itemList.get(position);
				matchHolder.coverView.setImageURI(Uri.parse(ImageUrl
						.resizeImageQuality(card.imageUrl, matchItemWidth,
								matchItemHeight, 100)));
				matchHolder.titleView.setText(card.title);
				matchHolder.timeView.setText(card.time);
				// The favourite icon is shown only for cards that allow it, and its drawable
				// reflects the current isFavor flag.
				if (card.canFavor) {
					matchHolder.favorButton.setVisibility(View.VISIBLE);
					if (card.isFavor) {
						matchHolder.favorButton
								.setImageResource(R.drawable.ic_home_favor_highlight);
					} else {
						matchHolder.favorButton
								.setImageResource(R.drawable.ic_home_favor);
					}

					final MatchLikeHolder holder = matchHolder;
					new Runnable() {

						@Override
						public final void run() {
							holder.favorButton
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public final void onClick(View v) {
											// With no favorListener, a tap does nothing even when
											// the user is not logged in.
											if (HomeRecommendAdapter.this.favorListener != null) {
												if (MyApplication
														.getInstance().loggedIn) {
													// Asks for the opposite state and sends the matching
													// URL, e.g. isFavor true sends (false,
													// cancelFavorUrl). The card's own flag is not
													// changed here.
													HomeRecommendAdapter.this.favorListener
															.onFavorChange(
																	!card.isFavor,
																	card.isFavor ? card.cancelFavorUrl
																			: card.favorUrl);
												} else {
													// A user who is not logged in is sent to login
													// instead of toggling.
													IntentFactory
															.openLogin(ItemGridAdapter.this.context);
												}
											}
										}
									});
						}
					}.run();
				} else {
					// Hidden explicitly, so a recycled cell that showed the icon does not keep it.
					matchHolder.favorButton.setVisibility(View.GONE);
				}
				// The state label appears only when the card carries non-empty text.
				if (StringUtils.isNotEmpty(card.state)) {
					matchHolder.stateView.setVisibility(View.VISIBLE);
					matchHolder.stateView.setText(card.state);
				} else {
					matchHolder.stateView.setVisibility(View.GONE);
				}
				matchHolder.locationView.setText(card.location);
				matchHolder.sportTypeView.setText(card.sportName);
				// The count is turned into text before setText.
				matchHolder.viewCountView.setText(card.viewCount + "");
				break;
			case VIEW_TYPE_TEAM_LIKE:
				if (convertView == null) {
					convertView = View.inflate(this.context,
							R.layout.home_recommend_team_like_item, null);

					teamHolder = new TeamLikeHolder();
					teamHolder.coverView = (SimpleDraweeView) convertView
							.findViewById(R.id.sdv_cover);
					teamHolder.titleView = (TextView) convertView
							.findViewById(R.id.tv_title);
					teamHolder.item1Layout = (LinearLayout) convertView
							.findViewById(R.id.ll_item_1);
					teamHolder.icon1View = (SimpleDraweeView) convertView
							.findViewById(R.id.sdv_icon_1);
					teamHolder.value1View = (TextView) convertView
							.findViewById(R.id.tv_value_1);
					teamHolder.item2Layout = (LinearLayout) convertView
							.findViewById(R.id.ll_item_2);
					teamHolder.icon2View = (SimpleDraweeView) convertView
							.findViewById(R.id.sdv_icon_2);
					teamHolder.value2View = (TextView) convertView
							.findViewById(R.id.tv_value_2);
					teamHolder.item3Layout = (LinearLayout) convertView
							.findViewById(R.id.ll_item_3);
					teamHolder.icon3View = (SimpleDraweeView) convertView
							.findViewById(R.id.sdv_icon_3);
					teamHolder.value3View = (TextView) convertView
							.findViewById(R.id.tv_value_3);

					teamHolder.coverView.setLayoutParams(new LinearLayout.LayoutParams(
							teamItemSize, teamItemSize));

					convertView.setTag(teamHolder);
				} else {
					teamHolder = (TeamLikeHolder) convertView.getTag();
				}

				final TemplateInfoItem info = (TemplateInfoItem) this.itemList.get(position);
				teamHolder.titleView.setText(info.title);
				teamHolder.coverView.setImageURI(Uri.parse(ImageUrl
						.resizeImageQuality(info.imageUrl, teamItemSize, teamItemSize, 100)));
				// Up to three info slots are filled in order. Zero entries hide all three, one or
				// two show that many, and three or more show the first three while ignoring the
				// rest.
				switch (info.infos.size()) {
				case 0:
					teamHolder.item1Layout.setVisibility(View.GONE);
					teamHolder.item2Layout.setVisibility(View.GONE);
					teamHolder.item3Layout.setVisibility(View.GONE);
					break;
				case 1:
					teamHolder.item1Layout.setVisibility(View.VISIBLE);
					teamHolder.item2Layout.setVisibility(View.GONE);
					teamHolder.item3Layout.setVisibility(View.GONE);

					InfoEntry entry = info.infos.get(0);
					teamHolder.icon1View.setImageURI(Uri.parse(entry.iconUrl));
					teamHolder.value1View.setText(entry.value);
					break;
				case 2:
					teamHolder.item1Layout.setVisibility(View.VISIBLE);
					teamHolder.item2Layout.setVisibility(View.VISIBLE);
					teamHolder.item3Layout.setVisibility(View.GONE);

					entry = info.infos.get(0);
					teamHolder.icon1View.setImageURI(Uri.parse(entry.iconUrl));
					teamHolder.value1View.setText(entry.value);

					entry = info.infos.get(1);
					teamHolder.icon2View.setImageURI(Uri.parse(entry.iconUrl));
					teamHolder.value2View.setText(entry.value);
					break;
				default:
					teamHolder.item1Layout.setVisibility(View.VISIBLE);
					teamHolder.item2Layout.setVisibility(View.VISIBLE);
					teamHolder.item3Layout.setVisibility(View.VISIBLE);

					entry = info.infos.get(0);
					teamHolder.icon1View.setImageURI(Uri.parse(entry.iconUrl));
					teamHolder.value1View.setText(entry.value);

					entry = info.infos.get(1);
					teamHolder.icon2View.setImageURI(Uri.parse(entry.iconUrl));
					teamHolder.value2View.setText(entry.value);

					entry = info.infos.get(2);
					teamHolder.icon3View.setImageURI(Uri.parse(entry.iconUrl));
					teamHolder.value3View.setText(entry.value);
					break;
				}
				break;
			case VIEW_TYPE_STATE_LIKE:
				if (convertView == null) {
					convertView = View.inflate(this.context,
							R.layout.home_recommend_dynamic_state_like_item,
							null);

					stateHolder = new StateLikeHolder();
					stateHolder.coverView = (SimpleDraweeView) convertView
							.findViewById(R.id.sdv_cover);
					stateHolder.titleView = (TextView) convertView
							.findViewById(R.id.tv_title);

					// State covers use the same width and height formula as match cells.
					stateHolder.coverView.setLayoutParams(new LinearLayout.LayoutParams(
							stateItemWidth, stateItemHeight));

					convertView.setTag(stateHolder);
				} else {
					stateHolder = (StateLikeHolder) convertView.getTag();
				}

				final TemplateImageItem item = (TemplateImageItem) this.itemList.get(position);
				stateHolder.titleView.setText(item.title);
				stateHolder.coverView.setImageURI(Uri.parse(ImageUrl
						.resizeImageQuality(item.imageUrl, stateItemWidth,
								stateItemHeight, 100)));
				break;
			}
			return convertView;
		}

		/**
		 * Caches the views of a match-like cell so recycled cells skip the findViewById lookups.
		 */
		private final class MatchLikeHolder {
			RelativeLayout coverPanel;
			TextView titleView;
			TextView locationView;
			TextView viewCountView;
			TextView stateView;
			SimpleDraweeView coverView;
			TextView timeView;
			ImageView favorButton;
			TextView sportTypeView;
		}

		/**
		 * Holds a team cell's cover and title plus three icon-and-value slots, each wrapped in a
		 * layout that can be hidden on its own.
		 */
		private final class TeamLikeHolder {
			SimpleDraweeView coverView;
			TextView titleView;
			LinearLayout item1Layout;
			SimpleDraweeView icon1View;
			TextView value1View;
			LinearLayout item2Layout;
			SimpleDraweeView icon2View;
			TextView value2View;
			LinearLayout item3Layout;
			SimpleDraweeView icon3View;
			TextView value3View;
		}

		private final class StateLikeHolder {
			SimpleDraweeView coverView;
			TextView titleView;
		}

	}

	/**
	 * Caches a section row's title, "more" button and nested grid for reuse through the view tag.
	 */
	private static final class RecommendHolder {
		TextView titleView;
		LinearLayout moreButton;
		GridView itemGrid;
	}

	/**
	 * Receives the link of a tapped section "more" button or grid cell; the owner assigns it
	 * directly.
	 */
	LinkListener linkListener;

	/**
	 * Implemented by the owner to act on a tapped link string.
	 */
	public interface LinkListener {
		void onLinkClick(String link);
	}

	/**
	 * Receives favourite toggles; while it is null, favourite taps are ignored.
	 */
	FavorListener favorListener;

	public interface FavorListener {
		/**
		 * favoring is the requested new state, and url is the endpoint matching that change.
		 */
		void onFavorChange(boolean favoring, String url);
	}

}
