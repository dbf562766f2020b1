/*
 * Builds Intents for the app's screens and starts some of them directly. Posts and URIs both lead
 * to buildIntentForType: a Post supplies its integer type plus an id from a type-specific field,
 * and a URI supplies msg_type and id query parameters. That one switch picks the target Activity
 * and the extras it receives. A type the switch does not list yields a null Intent, so callers
 * must check before starting it. The open* methods build their Intent and start it immediately
 * from the given context.
 */
package cn.gartezo.app.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.gartezo.app.model.Coordinate;
import cn.gartezo.app.model.CommentDraft;
import cn.gartezo.app.model.Post;
import cn.gartezo.app.module.activity_and_match.ActivityMatchAlbumDetailActivity;
import cn.gartezo.app.module.activity_and_match.MatchIndexActivity;
import cn.gartezo.app.module.activity_and_match.MatchSignUpSelectTypeActivity;
import cn.gartezo.app.module.activity_and_match.NewActivityDetailActivity;
import cn.gartezo.app.module.activity_and_match.NewMatchAlbumListActivity;
import cn.gartezo.app.module.baidu_lbs.location.ChooseCoordinateActivity;
import cn.gartezo.app.module.comment.CommentEditActivity;
import cn.gartezo.app.module.comment.CommentListActivity;
import cn.gartezo.app.module.login.LoginActivity;
import cn.gartezo.app.module.quick_menu.SearchTeamTabActivity;
import cn.gartezo.app.module.team.TeamActivity;
import cn.gartezo.app.module.team.TournamentScoreListActivity;
import cn.gartezo.app.module.topic.NewTopicAlbumRemarkActivity;
import cn.gartezo.app.module.user.NewMessageActivity;
import cn.gartezo.app.module.web_view.SimpleWebViewActivity;
import cn.gartezo.app.module.web_view.WebViewActivity;

/**
 * 构建Intent的工厂类
 */
public final class IntentFactory {

    /**
     * 跳转到选择坐标页面
     *
     * @param context    上下文
     * @param action     动作
     * @param coordinate 坐标
     */
    public static void openCoordinateChooser(Context context, String action, Coordinate coordinate) {
        Intent intent = new Intent(context, ChooseCoordinateActivity.class);
        intent.putExtra("action", action);

        // The coordinate is added as a Serializable under "coordinate" only when present, so for
        // null the chooser receives no such extra.
        if (coordinate != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("coordinate", coordinate);
            intent.putExtras(bundle);
        }

        context.startActivity(intent);
    }

    /**
     * 打开登陆页
     *
     * @param context 上下文
     */
    public static void openLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * 打开评论编辑页
     *
     * @param context      上下文
     * @param commentDraft 评论草稿
     */
    public static void openCommentEdit(Context context, CommentDraft commentDraft) {
        Intent intent = new Intent(context, CommentEditActivity.class);
        // commentDraft is dereferenced directly and must not be null. Each of its four fields
        // travels as a separate extra.
        intent.putExtra("ownerId", commentDraft.ownerId);
        intent.putExtra("ownerType", commentDraft.ownerType);
        intent.putExtra("replyTo", commentDraft.replyTo);
        intent.putExtra("replyToName", commentDraft.replyToName);

        context.startActivity(intent);
    }

    /**
     * 打开评论列表页
     *
     * @param context   上下文
     * @param ownerId   所有者ID
     * @param ownerType 所有者类型
     */
    public static void openCommentList(Context context, String ownerId, int ownerType) {
        Intent intent = new Intent(context, CommentListActivity.class);
        intent.putExtra("ownerId", ownerId);
        intent.putExtra("ownerType", ownerType);

        context.startActivity(intent);
    }

    /**
     * 根据Post来构建Intent
     *
     * @param context 上下文
     * @param post    Post
     * @return Intent
     */
    public static Intent buildIntentFromMessage(Context context, Post post) {
        String id = "";
        String url = "";

        // Picks which Post field carries the id: matchId for 16, teamId for 18, and resourceId
        // plus link for the listed content types. url stays "" for 16 and 18. Any other type
        // returns null before building anything, even types buildIntentForType could handle, such
        // as 4 or 9.
        switch (post.type) {
            case 16:
                id = post.matchId;
                break;
            case 1:
            case 2:
            case 3:
            case 6:
            case 10:
            case 17:
            case 20:
            case 29:
            case 30:
                id = post.resourceId;
                url = post.link;
                break;
            case 18:
                id = post.teamId;
                break;
            default:
                return null;
        }

        return IntentFactory.buildIntentForType(context, post.type, id, url);
    }

    /**
     * 根据URI字符串来构建Intent
     *
     * @param context 上下文
     * @param uri     URI字符串
     * @return Intent
     */
    public static Intent buildIntentFromUri(Context context, Uri uri) {
        Intent intent = null;
        // A missing or empty msg_type yields null, and so does a value that is not a decimal
        // integer.
        String msgType = uri.getQueryParameter("msg_type");

        if (StringUtils.isNotEmpty(msgType)) {
            int msg;
            try {
                msg = Integer.parseInt(msgType);
            } catch (NumberFormatException e) {
                return null;
            }
            String id = "";
            String url = "";

            // The fall-through is deliberate. Type 20 with a web_page_id stops at once; without
            // one it drops into the shared cases, which read web_url again, then into default,
            // which reads id. For example, msg_type=20&web_url=U&id=7 ends with id "7" and url
            // "U". Types not listed keep url as "" and only get an id.
            switch (msg) {
                case 20:
                    url = uri.getQueryParameter("web_url");
                    id = uri.getQueryParameter("web_page_id");
                    // 有网页ID时直接使用，否则继续按普通ID解析
                    if (id != null && !"".equals(id)) {
                        break;
                    }
                case 1:
                case 2:
                case 3:
                case 10:
                case 12:
                case 16:
                case 17:
                case 21:
                    url = uri.getQueryParameter("web_url");
                default:
                    id = uri.getQueryParameter("id");

                    // When id is absent or empty, str_id is the fallback. Both may be missing,
                    // which leaves id null for buildIntentForType.
                    if (id == null || "".equals(id)) {
                        id = uri.getQueryParameter("str_id");
                    }
            }

            intent = IntentFactory.buildIntentForType(context, msg, id, url);
        }

        return intent;
    }

    /**
     * 根据类型来构建Intent
     *
     * @param context 上下文
     * @param type    类型
     * @param id      资源ID
     * @param url     URL
     * @return Intent
     */
    public static Intent buildIntentForType(Context context, int type, String id, String url) {
        Intent intent = null;

        // Each case chooses the target Activity and the extra key the id goes under: id,
        // resourceId, teamId, matchId or albumId. Unlisted types, such as 7 or 11, leave intent
        // null.
        switch (type) {
            case 1:
                intent = new Intent(context, NewActivityDetailActivity.class);
                intent.putExtra("id", id);
                break;
            case 2:
                intent = new Intent(context, NewTopicAlbumRemarkActivity.class);
                intent.putExtra("resourceId", id);
                // Types 2, 3 and 30 share NewTopicAlbumRemarkActivity and differ only in the type
                // extra they pass: 2, 1 and 3 respectively.
                intent.putExtra("type", 2);
                break;
            case 3:
                intent = new Intent(context, NewTopicAlbumRemarkActivity.class);
                intent.putExtra("resourceId", id);
                intent.putExtra("type", 1);
                break;
            case 4:
            case 5:
            case 6:
                intent = new Intent(context, TeamActivity.class);
                intent.putExtra("teamId", id);
                break;
            case 9:
                intent = new Intent(context, NewActivityDetailActivity.class);
                intent.putExtra("id", id);
                break;
            case 10:
                // With no url the match index screen opens by matchId. With a url the page loads
                // in WebViewActivity and the id travels as ownerId.
                if (url == null || "".equals(url)) {
                    intent = new Intent(context, MatchIndexActivity.class);
                    intent.putExtra("matchId", id);
                } else {
                    intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("ownerId", id);
                }
                break;
            case 12:
            case 21:
                intent = new Intent(context, MatchSignUpSelectTypeActivity.class);
                intent.putExtra("matchId", id);
                break;
            case 16:
                intent = new Intent(context, NewMatchAlbumListActivity.class);
                intent.putExtra("matchId", id);
                break;
            case 17:
                intent = new Intent(context, ActivityMatchAlbumDetailActivity.class);
                intent.putExtra("albumId", id);
                intent.putExtra("type", 2);
                break;
            case 18:
                intent = new Intent(context, TournamentScoreListActivity.class);
                intent.putExtra("teamId", id);
                break;
            case 20:
                // When StringUtils.isNotEmpty(id) is false, SimpleWebViewActivity opens with only
                // the url; otherwise WebViewActivity also gets ownerId. Both receive the url extra
                // below, which is null when web_url was absent from the URI.
                if (!StringUtils.isNotEmpty(id)) {
                    intent = new Intent(context, SimpleWebViewActivity.class);
                } else {
                    intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("ownerId", id);
                }
                intent.putExtra("url", url);
                break;
            case 29:
                intent = new Intent(context, MatchIndexActivity.class);
                intent.putExtra("matchId", id);
                break;
            case 30:
                intent = new Intent(context, NewTopicAlbumRemarkActivity.class);
                intent.putExtra("resourceId", id);
                intent.putExtra("type", 3);
                break;
            case 32:
                intent = new Intent(context, SearchTeamTabActivity.class);
                break;
            case 999:
                intent = new Intent(context, NewMessageActivity.class);
                // With CLEAR_TOP, if a NewMessageActivity is already in the task, the activities
                // above it are closed instead of another copy being stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            default:
                break;
        }

        return intent;
    }

}
