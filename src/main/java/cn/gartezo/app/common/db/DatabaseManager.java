package cn.gartezo.app.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.gartezo.app.model.Banner;
import cn.gartezo.app.model.MessageCounter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Wraps one writable database. The login, welcome page and unread message tables are single-row
 * stores: each save deletes all rows before inserting one.
 */
public final class DatabaseManager {

    private DatabaseHelper helper;

    public SQLiteDatabase db;

    public DatabaseManager(Context context) {
        helper = new DatabaseHelper(context);
        // Opening runs DatabaseHelper.onCreate or onUpgrade when needed.
        db = helper.getWritableDatabase();
    }

    /**
     * Errors are printed, not thrown; without setTransactionSuccessful the delete is rolled back.
     */
    public final void clearLoginInfo() {
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM t_login_info");
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public final Banner getWelcomePage() {

        Banner banner = null;
        // Only the first row is read, and saveWelcomePage keeps at most one. Returns null when the
        // table is empty.
        Cursor c = db.rawQuery("SELECT * FROM t_welcome_page", null);
        if (c.moveToNext()) {
            banner = new Banner();
            banner.uid = c.getString(c.getColumnIndex("id"));
            banner.imageUrl = c.getString(c.getColumnIndex("imageURL"));
            banner.resourceType = c.getInt(c.getColumnIndex("resourceType"));
            banner.resourceId = c.getString(c.getColumnIndex("resourceId"));
            banner.url = c.getString(c.getColumnIndex("url"));
            banner.teamId = c.getString(c.getColumnIndex("teamId"));
            // Booleans are bound as 1 or 0 on save, so only 1 reads back as true.
            banner.needEnterBtn = c.getInt(c.getColumnIndex("needEnterBtn")) == 1;
            banner.needResourceBtn = c.getInt(c.getColumnIndex("needResourceBtn")) == 1;
            banner.enterBtnText = c.getString(c.getColumnIndex("enterBtnText"));
            banner.resourceBtnText = c.getString(c.getColumnIndex("resourceBtnText"));
            // Stored as epoch milliseconds in a VARCHAR column; getLong converts the text back,
            // e.g. "86400000" reads as the long 86400000.
            banner.timeoutTime = new Date(c.getLong(c.getColumnIndex("timeoutTime")));
            banner.keepAlive = c.getInt(c.getColumnIndex("keepAlive"));
            banner.status = c.getInt(c.getColumnIndex("status"));
            banner.publishDate = new Date(c.getLong(c.getColumnIndex("publishDate")));
            banner.enterBtnAreaBgc = c.getString(c.getColumnIndex("enterBtnAreaBgc"));
            banner.logoAreaBgc = c.getString(c.getColumnIndex("logoAreaBgc"));
            banner.webUrl = c.getString(c.getColumnIndex("webUrl"));
            banner.webTitle = c.getString(c.getColumnIndex("webTitle"));
            banner.openUrl = c.getString(c.getColumnIndex("openUrl"));

            c.close();
        } else {
            c.close();
        }
        return banner;
    }

    /**
     * Delete and insert share one transaction, so a failure leaves the previous row instead of an
     * empty table.
     */
    public final void saveWelcomePage(Banner welcomePage) {
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM t_welcome_page");
            // Values are positional and must follow the 19 columns in the order of onCreate. A
            // null timeoutTime or publishDate throws here, is caught below and rolls back, keeping
            // the previous row.
            db.execSQL("INSERT INTO t_welcome_page VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[] {
                    welcomePage.uid,
                    welcomePage.imageUrl,
                    welcomePage.resourceType,
                    welcomePage.resourceId,
                    welcomePage.url,
                    welcomePage.teamId,
                    welcomePage.needEnterBtn,
                    welcomePage.needResourceBtn,
                    welcomePage.enterBtnText,
                    welcomePage.resourceBtnText,
                    welcomePage.timeoutTime.getTime(),
                    welcomePage.keepAlive,
                    welcomePage.status,
                    welcomePage.publishDate.getTime(),
                    welcomePage.enterBtnAreaBgc,
                    welcomePage.logoAreaBgc,
                    welcomePage.webUrl,
                    welcomePage.webTitle,
                    welcomePage.openUrl,
            });
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * This is a single statement, so no transaction is used.
     */
    public final void clearHxLoginInfo() {
        db.execSQL("DELETE FROM t_hx_login_info");
    }


    public final MessageCounter getMessageCounter() {
        MessageCounter result;
        // With no row, every counter reads as 0.
        Cursor c = db.rawQuery("SELECT * FROM t_unread_message_info", null);
        if (c.moveToNext()) {
            int praiseCount = c.getInt(c.getColumnIndex("unreadPraiseCount"));
            int commentCount = c.getInt(c.getColumnIndex("unreadCommentCount"));
            int messageCenterCount = c.getInt(c.getColumnIndex("unreadMessageCenterCount"));
            c.close();
            result = new MessageCounter(praiseCount, commentCount, messageCenterCount);

        } else {
            c.close();
            result = new MessageCounter(0, 0, 0);
        }

        return result;
    }

    public final void saveMessageCounter(MessageCounter info) {
        // Same replace-in-one-transaction pattern as saveWelcomePage; a failure keeps the old
        // counts.
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM t_unread_message_info");
            db.execSQL("INSERT INTO t_unread_message_info VALUES (?,?,?)", new Object[] {
                    info.praiseCount,
                    info.commentCount,
                    info.messageCenterCount
            });
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the album's list. This is not in a transaction, so the delete has already happened
     * if an insert fails. A name repeated in picList breaks the (albumId, imageName) primary key
     * and throws. picList must not be null.
     */
    public final void saveSharePics(String albumId, List<String> picList) {
        deleteSharePics(albumId);
        // An empty list just clears the album.
        if (picList.size() > 0) {
            for (String picName : picList) {
                db.execSQL("INSERT INTO t_share_match_pic VALUES(?,?)", new Object[] {
                        albumId,
                        picName
                });
            }
        }
    }

    public final List<String> getSharePics(String albumId) {
        List<String> result = new ArrayList<String>();
        // There is no ORDER BY, so row order is left to SQLite. An unknown album gives an empty
        // list.
        Cursor c = db.rawQuery("SELECT imageName FROM t_share_match_pic WHERE albumId = ?", new String[] {
            albumId
        });
        while (c.moveToNext()) {
            result.add(c.getString(c.getColumnIndex("imageName")));
        }
        c.close();
        return result;
    }

    public final void deleteSharePics(String albumId) {
        db.execSQL("DELETE FROM t_share_match_pic WHERE albumId = ?", new Object[] {
            albumId
        });
    }
}
