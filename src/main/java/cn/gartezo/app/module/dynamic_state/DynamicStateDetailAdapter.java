/*
 * Feeds a pinned-section list that shows one post in full followed by its comments. Each
 * Envelope's kind selects the view type: kind 0 rows become either the full post panel (count 1)
 * or a comment row (count 2), and kind 1 rows are a section header showing the comment total read
 * from the first item's Post. getView binds text, pictures and click handlers, and taps on names,
 * avatars, link spans and pictures start other activities through the shared context. Praise
 * toggles edit the Post in place and redraw the praise line via bindPraiseUsers, while comment,
 * praise, reply and delete events go to four listener fields that must be assigned before those
 * events occur.
 */
package cn.gartezo.app.module.dynamic_state;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.gartezo.app.MyApplication;
import cn.gartezo.app.R;
import cn.gartezo.app.common.DateUtils;
import cn.gartezo.app.common.StringUtils;
import cn.gartezo.app.common.http.ImageUrl;
import cn.gartezo.app.common.view.NoticeDialog;
import cn.gartezo.app.common.view.nine_grid_view.NineGridlayout;
import cn.gartezo.app.common.view.nine_grid_view.TouchFilterCubeImageView;
import cn.gartezo.app.model.Album;
import cn.gartezo.app.model.AlbumPic;
import cn.gartezo.app.model.Comment;
import cn.gartezo.app.model.Envelope;
import cn.gartezo.app.model.Post;
import cn.gartezo.app.model.UserProfile;
import cn.gartezo.app.module.activity_and_match.NewActivityDetailActivity;
import cn.gartezo.app.module.image.AlbumActivity;
import cn.gartezo.app.module.image.AlbumImageBrowseActivity;
import cn.gartezo.app.module.team.TeamActivity;
import cn.gartezo.app.module.topic.TeamTopicActivity;
import cn.gartezo.app.module.user.UserPageActivity;

import com.hb.views.PinnedSectionListView;
import com.makeramen.roundedimageview.RoundedImageView;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.List;

public final class DynamicStateDetailAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
	private Context context;
	private List<Envelope> items;
	private MyApplication app;
	/**
	 * Half the screen width in pixels; used as the fixed height of a lone post picture and as the
	 * height its URL is scaled to.
	 */
	private int imageSize;
	
	public DynamicStateDetailAdapter(Context context, List<Envelope> items) {
        this.context = context;
        this.items = items;
        // Source of the current user's id and login flag, used for delete rights and praise
        // toggling.
        this.app = MyApplication.getInstance();
        this.imageSize = LocalDisplay.SCREEN_WIDTH_PIXELS / 2;
    }
	
	/* 
     * For PinnedSectionListView.PinnedSectionListAdapter 
     */
    @Override 
    public boolean isItemViewTypePinned(int viewType) {
        // Kind 1 is the comment-count header built in getView; rows of these types stay pinned at
        // the top while the list scrolls.
        return viewType == 1 || viewType == 2;
    }
    
	@Override
	public int getViewTypeCount(){
		// getItemViewType returns Envelope.kind directly, so every kind must lie in 0 to 2 to
		// match this count.
		return 3;
	}

	@Override 
    public int getItemViewType(int position){
        // The post panel and comment rows share view type 0, so a recycled convertView offered for
        // a comment may be a post panel; the tag check in getView tells them apart.
        return ((Envelope)getItem(position)).kind;
    }
    
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; no stable ids are derived from the payloads.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		Envelope envelope = items.get(position);
		switch (envelope.kind) {
			case 0:
				switch (envelope.count) {
					case 1:
						// The post panel is inflated anew on every call and given a null tag, so
						// the comment branch, which reuses a convertView only when its tag holds a
						// CommentViewHolder, never binds a comment into a recycled post panel.
						view = View.inflate(context, R.layout.dynamic_state_detail_panel, null);
						view.setTag(null);
						view.setBackgroundResource(R.color.white);
						
						RoundedImageView avatarView = (RoundedImageView) view.findViewById(R.id.iv_avatar);
						TextView nameView = (TextView) view.findViewById(R.id.tv_name);
						TextView addressNameView = (TextView) view.findViewById(R.id.tv_address_name);
						TextView publishTimeView = (TextView) view.findViewById(R.id.tv_publish_time);
						TextView contentView = (TextView) view.findViewById(R.id.tv_content);
						TouchFilterCubeImageView singlePicView = (TouchFilterCubeImageView) view.findViewById(R.id.iv_single_pic);
						NineGridlayout gridPicView = (NineGridlayout) view.findViewById(R.id.gv_dynamic_pics);
						LinearLayout praiseBtn = (LinearLayout) view.findViewById(R.id.ll_btn_praise);
						ImageView praiseIcon = (ImageView) view.findViewById(R.id.iv_praise);
						TextView praiseCountView = (TextView) view.findViewById(R.id.tv_praise_num);
						LinearLayout commentBtn = (LinearLayout) view.findViewById(R.id.ll_btn_comment);
						TextView commentCountView = (TextView) view.findViewById(R.id.tv_comment_num);
						TextView praiseUsersView = (TextView) view.findViewById(R.id.tv_praise_users);
										
						// A lone picture keeps its natural width but is forced to a height of
						// imageSize.
						singlePicView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, imageSize));
						LinearLayout teamPanel = (LinearLayout) view.findViewById(R.id.ll_creator_panel);
						TextView teamNameView = (TextView) view.findViewById(R.id.tv_creator_name);
						
						// 动态信息
						final Post post = (Post) items.get(position).payload;
						nameView.setText(post.name);
						if (StringUtils.isNotEmpty(post.addressName)) {
							addressNameView.setText(post.addressName);
						} else {
							addressNameView.setVisibility(View.GONE);
						}
						publishTimeView.setText(DateUtils.format2(post.publishTime, "MM月dd日 HH:mm"));
						praiseCountView.setText(post.praiseCount + "");
						commentCountView.setText(post.commentCount + "");
						
						// A non-empty teamId marks a team post: avatar and name open the team
						// page, because a non-empty teamName makes AvatarClickListener treat
						// targetId as a team id.
						if (StringUtils.isNotEmpty(post.teamId)) {
							avatarView.setOnClickListener(new AvatarClickListener(post.teamId, post.name));
							nameView.setOnClickListener(new AvatarClickListener(post.teamId, post.name));
							// The author's nickname is shown under a team post and opens that
							// user's page, since a null teamName routes AvatarClickListener to the
							// user page.
							teamNameView.setText(post.nickName);
							teamNameView.setOnClickListener(new AvatarClickListener(post.userId, null));
							
							// Team avatars are rounded squares with 5dp corners; user avatars
							// below are drawn as circles.
							avatarView.setOval(false);
							avatarView.setCornerRadius(LocalDisplay.dp2px(5.0F));
						} else {
							avatarView.setOnClickListener(new AvatarClickListener(post.userId, null));
							nameView.setOnClickListener(new AvatarClickListener(post.userId, null));
							teamPanel.setVisibility(View.GONE);
							
							avatarView.setOval(true);
						}
						if (post.isPraised) {
							praiseIcon.setImageResource(R.drawable.ic_praise_big_highlight);
							praiseCountView.setTextColor(context.getResources().getColor(R.color.theme_color));
						} else {
							praiseIcon.setImageResource(R.drawable.ic_praise_big);
							praiseCountView.setTextColor(context.getResources().getColor(R.color.general_text_color_gray));
						}
						// Text between the first and last "$$" becomes a link to the post's
						// resource and the markers are removed, for example "a$$b$$c" shows "abc"
						// with "b" clickable.
						String content = post.content;
						int index1 = content.indexOf("$$");
						int index2 = content.lastIndexOf("$$");
						// With no marker both indexes are -1, and with a single marker they are
						// equal, so the content is shown verbatim.
						if (index1 == index2) {
							contentView.setText(content);
						} else {
							// The linked text is also used as the album name or topic title passed
							// to the opened screen.
							final String resourceName = content.substring(index1 + 2, index2);
							
							String content1 = content.substring(0, index1);
							String content2 = content.substring(index1 + 2, index2);
							String content3 = content.substring(index2 + 2, content.length());
							SpannableString spannableString = new SpannableString(content1 + content2 + content3);
							ClickableSpan clickableSpan = new ClickableSpan() {
								@Override
								public void updateDrawState(TextPaint ds) {
									super.updateDrawState(ds);
									ds.setColor(Color.parseColor("#5682B0"));
									ds.setUnderlineText(false);
								}
								
								@Override
								public void onClick(View widget) {
									// Only post types 1, 2, 3 and 6 lead anywhere, each using
									// post.resourceId as the target id; for other types the link
									// does nothing.
									switch(post.type) {
										case 1:
											Intent newsIntent = new Intent(context, NewActivityDetailActivity.class);
											// FLAG_ACTIVITY_NEW_TASK lets startActivity work even
											// when context is not an Activity.
											newsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											newsIntent.putExtra("id", post.resourceId);
									        context.startActivity(newsIntent);
											break;
										case 2:
											Intent albumIntent = new Intent(context, AlbumActivity.class);
											// A minimal Album carrying just the id and the linked
											// text is handed to AlbumActivity as a Serializable
											// extra.
											Album album = new Album();
											album.id = post.resourceId;
											album.name = resourceName;
											Bundle mBundle = new Bundle();
									        mBundle.putSerializable("album", album);
									        albumIntent.putExtras(mBundle);
									        albumIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									        albumIntent.putExtra("album", album);
									        context.startActivity(albumIntent);
											break;
										case 3:
											Intent topicIntent = new Intent(context, TeamTopicActivity.class);
											topicIntent.putExtra("topicId", post.resourceId);
											topicIntent.putExtra("topicTitle", resourceName);
											topicIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											context.startActivity(topicIntent);
											break;
										case 6:
											Intent teamIntent = new Intent(context, TeamActivity.class);
											teamIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											teamIntent.putExtra("teamId", post.resourceId);
									        context.startActivity(teamIntent);
											break;
									}
								}
							};					
							// Dropping the first marker shifts the linked text two places left, so
							// it spans index1 to index2 - 2: for "a$$b$$c", index1 is 1 and index2
							// is 4, giving span 1 to 2, which covers "b" in "abc".
							spannableString.setSpan(clickableSpan, index1, index2 - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							contentView.setText(spannableString);
						    // Without a link movement method the ClickableSpan would not receive
						    // taps.
						    contentView.setMovementMethod(LinkMovementMethod.getInstance());
						    contentView.setHighlightColor(context.getResources().getColor(R.color.theme_color)); //点击文字时的背景颜色
						}
				        // Focus is switched off after installing the movement method so the text
				        // view does not take focus inside the list row.
				        contentView.setFocusable(false);
						
						// No pictures hides both picture views, exactly one uses the large single
						// view, and two or more use the nine-grid.
						switch (post.pics.size()) {
							case 0:
								singlePicView.setVisibility(View.GONE);
								gridPicView.setVisibility(View.GONE);
								break;
							case 1:
								singlePicView.setVisibility(View.VISIBLE);
								gridPicView.setVisibility(View.GONE);
								AlbumPic albumPic = post.pics.get(0);
								// The browser is handed this same height-scaled URL, not the
								// full-size image.
								final String imageUrl = ImageUrl.scaleToHeight(albumPic.imagesDomain, albumPic.picName, imageSize);
								singlePicView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ArrayList<String> urls = new ArrayList<String>();
										urls.add(imageUrl);
										Intent intent = new Intent(context, AlbumImageBrowseActivity.class);
										intent.putExtra("extra_images", urls);
										intent.putExtra("extra_index", 1);
										context.startActivity(intent);
									}
								});	
								break;
							default:
								singlePicView.setVisibility(View.GONE);
								gridPicView.setVisibility(View.VISIBLE);
								// Cell size is a third of the screen width after 16px and two 10dp
								// margins: on a 1080px screen with 10dp = 30px, (1080 - 16 - 60) /
								// 3 = 334px.
								gridPicView.setImageSize((LocalDisplay.SCREEN_WIDTH_PIXELS - 16 - LocalDisplay.dp2px(10.0F) * 2) / 3);
								gridPicView.setImagesData(post.pics);
								// The browser gets unscaled domain-plus-name URLs in the same
								// order as post.pics, so the grid's tapped position indexes this
								// list directly.
								final ArrayList<String> imageList = new ArrayList<String>();
								for (AlbumPic pic : post.pics) {
									imageList.add(pic.imagesDomain + pic.picName);
								}
								gridPicView.setOnImageClickListener(new NineGridlayout.OnImageClickListener() {
									@Override
									public void onImageClick(int pos) {
										Intent intent = new Intent(context, AlbumImageBrowseActivity.class);
										intent.putExtra("extra_images", imageList);
										intent.putExtra("extra_index", pos);
										context.startActivity(intent);
									}
								});
						}
						// Opening the comment input is left to the host; commentButtonListener
						// must be set before this button is tapped.
						commentBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								commentButtonListener.onCommentButtonClick();
							}
						});
						// The listener keeps this row's views so a toggle can update the icon,
						// count and praise line in place.
						praiseBtn.setOnClickListener(new PraiseClickListener(post, praiseCountView, praiseIcon, praiseUsersView));
						bindPraiseUsers(post, praiseUsersView);
						break;
					case 2:
						CommentViewHolder commentViewHolder = null;	
						// A view is reused only when its tag holds a CommentViewHolder; a null tag
						// means a post panel or header, so a fresh comment layout is inflated.
						if (convertView == null || convertView.getTag() == null) {
							convertView = View.inflate(context, R.layout.comment_list_item, null);
							
							commentViewHolder = new CommentViewHolder();	
							commentViewHolder.avatarView = (ImageView) convertView.findViewById(R.id.riv_avatar);
							commentViewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
							commentViewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
							commentViewHolder.replyPanel = (LinearLayout) convertView.findViewById(R.id.ll_reply_panel);
							commentViewHolder.replyToNameView = (TextView) convertView.findViewById(R.id.tv_reply_to_name);
							commentViewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
							
							convertView.setTag(commentViewHolder);
						} else {
							commentViewHolder = (CommentViewHolder) convertView.getTag();
						}
						final Envelope commentEnvelope = items.get(position);
						final Comment comment = (Comment) commentEnvelope.payload;
						commentViewHolder.nameView.setText(comment.creatorName);
						commentViewHolder.timeView.setText(DateUtils.format2(comment.createTime, "MM月dd日 HH:mm"));
						// The reply panel appears only when the comment answers someone, and must
						// be hidden explicitly because recycled rows may have shown it.
						if (StringUtils.isNotEmpty(comment.replyTo)) {
							commentViewHolder.replyPanel.setVisibility(View.VISIBLE);
							commentViewHolder.replyToNameView.setText(comment.replyToName);
						} else {
							commentViewHolder.replyPanel.setVisibility(View.GONE);
						}
						commentViewHolder.contentView.setText(comment.content);
						
						// Only the current user's own comments get the long-press delete dialog;
						// confirming hands the whole envelope to deleteListener for removal.
						if (comment.creatorId.equals(app.userId)) {
							convertView.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									NoticeDialog dialog = new NoticeDialog(context);
									dialog.setTitleText("提示");
							    	dialog.setMessage("删除此条评论？");
							    	dialog.setOkButton(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											deleteListener.onDelete(commentEnvelope);
										}
									});
							    	dialog.setDefaultCancelButton();
							    	dialog.show();
									return true;
								}
							});
						} else {
							// a recycled row may still carry the delete listener of another comment
							convertView.setOnLongClickListener(null);
						}
						// Tapping the row starts a reply to this comment; avatar and name open the
						// commenter's user page.
						convertView.setOnClickListener(new CommentItemClickListener(comment));
						commentViewHolder.avatarView.setOnClickListener(new AvatarClickListener(comment.creatorId, null));
						commentViewHolder.nameView.setOnClickListener(new AvatarClickListener(comment.creatorId, null));
						view = convertView;
						break;
					default:
						view = convertView;
						break;
				}
				break;
			case 1:
				// The header text reads the comment count from items.get(0), so the first envelope
				// must carry the Post.
				view = View.inflate(context, R.layout.dynamic_state_detail_list_section, null);
				TextView commentNumView = (TextView)view.findViewById(R.id.tv_comment_num);
				commentNumView.setText(((Post)items.get(0).payload).commentCount + "条");
				// A null tag keeps the comment branch from treating this view as a reusable
				// comment row.
				view.setTag(null);
				break;
			default:
				view = convertView;
				break;
		}
		return view;
	}
	
	/**
	 * Builds the "who praised" line as clickable nicknames joined by "、" and ending in a phrase,
	 * or hides it when the list is empty; for users A and B with praiseCount 2 it shows "A、B
	 * 觉得很赞".
	 */
	private void bindPraiseUsers(final Post post, final TextView praiseUsersView) {
		if (post.praiseUsers.size() == 0) {
			praiseUsersView.setVisibility(View.GONE);
		} else {
			praiseUsersView.setVisibility(View.VISIBLE);
			
			// The text is cleared first because this runs again on the same view after each praise
			// toggle.
			praiseUsersView.setText("");
			for (int i = 0; i < post.praiseUsers.size(); ++i) {
				final UserProfile user = post.praiseUsers.get(i);
				SpannableString spannableString = new SpannableString(user.nickName);
				ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(Color.parseColor("#5682B0"));
						ds.setUnderlineText(false);
					}
					
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(context, UserPageActivity.class);
						intent.putExtra("userId", user.userId);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				};
				spannableString.setSpan(clickableSpan, 0, user.nickName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				praiseUsersView.append(spannableString);
				// The separator goes between names only, never after the last one.
				if (i != post.praiseUsers.size() - 1) {
					praiseUsersView.append("、");
				}
			}
			// Above five praises a clickable total opening the full praise list is appended, for
			// example "A、B、C、D、E 等 12 人觉得很赞"; all names in praiseUsers are still listed before it.
			if (post.praiseCount > 5) {
				praiseUsersView.append(" 等");
				SpannableString spannableString = new SpannableString(" " + post.praiseCount + " ");
				ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(Color.parseColor("#5682B0"));
						ds.setUnderlineText(false);
					}
					
					@Override
					public void onClick(View widget) {
						Intent intent = new Intent(context, PraiseListActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("ownerId", post.id);
				        context.startActivity(intent);
					}
				};
				spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				praiseUsersView.append(spannableString);
				praiseUsersView.append("人觉得很赞");
			} else {
				praiseUsersView.append(" 觉得很赞");
			}
			// Needed for the nickname and count spans to receive taps.
			praiseUsersView.setMovementMethod(LinkMovementMethod.getInstance());
			praiseUsersView.setHighlightColor(context.getResources().getColor(R.color.theme_color));
			praiseUsersView.setFocusable(false);
		}
	}
	
	/**
	 * Receives the comment the user tapped, so the host can start a reply to it.
	 */
	public interface OnReplyClickListener {
		public void onReplyClick(Comment comment);
	}
	/**
	 * Assigned directly, as there is no setter; CommentItemClickListener calls it without a null
	 * check, so it must be set before a comment row is tapped.
	 */
	OnReplyClickListener replyClickListener;
	
	private final class CommentItemClickListener implements View.OnClickListener {
		Comment comment;
		
		public CommentItemClickListener(Comment comment) {
			this.comment = comment;
		}
		
		@Override
		public void onClick(View v) {
			replyClickListener.onReplyClick(comment);
		}
	}
	
	/**
	 * Opens a team page when teamName is non-empty and a user page otherwise; teamName only picks
	 * how targetId is read and its text is never shown.
	 */
	private final class AvatarClickListener implements View.OnClickListener {
		private String targetId;
		private String teamName;
		
		public AvatarClickListener(String targetId, String teamName) {
			this.targetId = targetId;
			this.teamName = teamName;
		}
		
		@Override
		public void onClick(View v) {
			if (StringUtils.isNotEmpty(teamName)) {
				Intent teamIntent = new Intent(context, TeamActivity.class);
				teamIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				teamIntent.putExtra("teamId", targetId);
		        context.startActivity(teamIntent);
			} else {
				Intent intent = new Intent(context, UserPageActivity.class);
		        intent.putExtra("userId", targetId);
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(intent);
			}
		}
	}
	
	/**
	 * Toggles the current user's praise on the shared Post object, so later getView calls redraw
	 * the row from the updated state.
	 */
	private final class PraiseClickListener implements View.OnClickListener {
		Post post;
		TextView praiseCountView;
		ImageView praiseIcon;
		TextView praiseUsersView;
		
		public PraiseClickListener(Post post, TextView praiseCountView, ImageView praiseIcon, TextView praiseUsersView) {
			this.post = post;
			this.praiseCountView = praiseCountView;
			this.praiseIcon = praiseIcon;
			this.praiseUsersView = praiseUsersView;
		}
		
		@Override
		public void onClick(View v) {
			// Only logged-in users change the local state, but praiseListener is notified on every
			// tap either way.
			if (app.loggedIn) {
				if (post.isPraised) {
					praiseIcon.setImageResource(R.drawable.ic_praise_big);
					--post.praiseCount;
					praiseCountView.setText(post.praiseCount + "");
					praiseCountView.setTextColor(context.getResources().getColor(R.color.general_text_color_gray));
					post.isPraised = false;
					
					// Only the first entry with the current user's id is removed, and the loop
					// stops at once because continuing a for-each after remove would fail on
					// standard list iterators.
					for (UserProfile user : post.praiseUsers) {
						if (app.userId.equals(user.userId)) {
							post.praiseUsers.remove(user);
							break;
						}
					}
				} else {
					praiseIcon.setImageResource(R.drawable.ic_praise_big_highlight);
					++post.praiseCount;
					praiseCountView.setText(post.praiseCount + "");
					praiseCountView.setTextColor(context.getResources().getColor(R.color.theme_color));
					post.isPraised = true;
					
					// A local entry named "我" with the current user's id is put first, so the
					// user's own name leads the praise line.
					UserProfile praiseUser = new UserProfile();
					praiseUser.nickName = "我";
					praiseUser.userId = app.userId;
					post.praiseUsers.add(0, praiseUser);
				}
				bindPraiseUsers(post, praiseUsersView);
			}
			praiseListener.onPraiseChanged();
		}
	}
	
	public interface OnCommentButtonClickListener {
		public void onCommentButtonClick();
	}
	/**
	 * Assigned directly with no setter; must be set before the post's comment button is tapped.
	 */
	OnCommentButtonClickListener commentButtonListener;
	
	public interface OnPraiseListener {
		public void onPraiseChanged();
	}
	/**
	 * Called after every praise tap; must be set before the praise button is used.
	 */
	OnPraiseListener praiseListener;
	
	public interface OnCommentDeleteListener {
		public void onDelete(Envelope envolope);
	}
	/**
	 * Called when the author confirms deleting their own comment; must be set before that dialog
	 * is confirmed.
	 */
	OnCommentDeleteListener deleteListener;
	
	/**
	 * Caches a comment row's subviews and is stored as the row's tag, which is what marks a
	 * convertView as reusable for comments.
	 */
	final static class CommentViewHolder {
		ImageView avatarView = null;
		TextView nameView = null;
		TextView timeView = null;
		LinearLayout replyPanel = null;
		TextView replyToNameView = null;
		TextView contentView = null;
	}
}
