package cn.gartezo.app.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "gartezo.db"; onCreate builds the current schema for a new file and onUpgrade adds tables
 * and columns to an existing one.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes existing installs run onUpgrade once on the next open.
     */
    public static final int VERSION = 5;

    public DatabaseHelper(Context context) {
        super(context, "gartezo.db", null, VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not exist yet, so every table here must already have its
        // latest columns, including webUrl, webTitle and openUrl on t_welcome_page.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_login_info (token VARCHAR ,tokenExpiresIn VARCHAR , lastLoginTime VARCHAR , uid VARCHAR)");
        // albumId: AlbumId，imageName: 图片名， imagePath: 图片路径， imageDesc: 图片描述
        db.execSQL("CREATE TABLE IF NOT EXISTS t_album_pic_upload_failed_info (albumId VARCHAR , imageName VARCHAR , imagePath VARCHAR , imageDesc VARCHAR , primary key (albumId,imageName))");
        // 欢迎页面
        db.execSQL("CREATE TABLE IF NOT EXISTS t_welcome_page (id VARCHAR , imageURL VARCHAR , resourceType INTEGER , resourceId VARCHAR , url VARCHAR , teamId VARCHAR , "
                + "needEnterBtn INTEGER , needResourceBtn INTEGER , enterBtnText VARCHAR , resourceBtnText VARCHAR , timeoutTime VARCHAR , keepAlive INTEGER , "
                + "status INTEGER , publishDate VARCHAR , enterBtnAreaBgc VARCHAR , logoAreaBgc VARCHAR , webUrl VARCHAR , webTitle VARCHAR , openUrl VARCHAR)");
        // 环信用户登录信息
        db.execSQL("CREATE TABLE IF NOT EXISTS t_hx_login_info (user_name VARCHAR , password VARCHAR)");
        // 环信用户信息
        db.execSQL("CREATE TABLE IF NOT EXISTS t_hx_user_info (user_name VARCHAR , user_id VARCHAR , nick_name VARCHAR , avatar_url VARCHAR , primary key (user_name))");
        // 消息
        db.execSQL("CREATE TABLE IF NOT EXISTS t_unread_message_info (unreadPraiseCount INTEGER , unreadCommentCount INTEGER , unreadMessageCenterCount INTEGER)");
        // 比赛分享，采用图片
        db.execSQL("CREATE TABLE IF NOT EXISTS t_share_match_pic (albumId VARCHAR , imageName VARCHAR , primary key (albumId,imageName))");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are chosen by oldVersion + 1 and fall through, so every step after the installed
        // version runs in order.
        switch (oldVersion + 1) {
            case 1:
            case 2:

                // IF NOT EXISTS lets these statements run against a file that already has the
                // table.
                db.execSQL("CREATE TABLE IF NOT EXISTS t_album_pic_upload_failed_info (albumId VARCHAR ,imageName VARCHAR , imagePath VARCHAR, imageDesc VARCHAR  , primary key (albumId,imageName))");
                // 欢迎页面
                db.execSQL("CREATE TABLE IF NOT EXISTS t_welcome_page (id VARCHAR , imageURL VARCHAR , resourceType INTEGER , resourceId VARCHAR , url VARCHAR , teamId VARCHAR , "
                        + "needEnterBtn INTEGER , needResourceBtn INTEGER , enterBtnText VARCHAR , resourceBtnText VARCHAR , timeoutTime VARCHAR , keepAlive INTEGER , "
                        + "status INTEGER , publishDate VARCHAR , enterBtnAreaBgc VARCHAR , logoAreaBgc VARCHAR)");

            case 3:
                // 环信登录信息
                db.execSQL("CREATE TABLE IF NOT EXISTS t_hx_login_info (user_name VARCHAR , password VARCHAR)");
                // 环信用户信息
                db.execSQL("CREATE TABLE IF NOT EXISTS t_hx_user_info (user_name VARCHAR , user_id VARCHAR , nick_name VARCHAR , avatar_url VARCHAR , primary key (user_name))");
                // 欢迎页网页
                db.execSQL("ALTER TABLE t_welcome_page ADD COLUMN webUrl VARCHAR");
                // webUrl and webTitle are appended last, matching the column order in onCreate
                // that the positional INSERT in DatabaseManager relies on.
                db.execSQL("ALTER TABLE t_welcome_page ADD COLUMN webTitle VARCHAR");
                // 消息
                db.execSQL("CREATE TABLE IF NOT EXISTS t_unread_message_info (unreadPraiseCount INTEGER , unreadCommentCount INTEGER , unreadMessageCenterCount INTEGER)");
            case 4:
                // 分享比赛采用图片
                db.execSQL("CREATE TABLE IF NOT EXISTS t_share_match_pic (albumId VARCHAR , imageName VARCHAR , primary key (albumId,imageName))");
            case 5:
                // 欢迎页点击链接
                db.execSQL("ALTER TABLE t_welcome_page ADD COLUMN openUrl VARCHAR");
                break;
        }
    }
}
