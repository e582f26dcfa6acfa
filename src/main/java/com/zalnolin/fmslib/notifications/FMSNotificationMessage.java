/*
 * Realm-stored notification with an id primary key, sent date, URL, message text and last-read
 * date; a null last-read date marks it unread. The public getters and setters go through the
 * realmGet$/realmSet$ accessors. A Realm proxy subclass can override those accessors to use the
 * database, while unmanaged instances read the plain fields. Two methods format the sent date: one
 * for server requests, one for display.
 */
package com.zalnolin.fmslib.notifications;

import android.content.Context;

import com.zalnolin.fmslib.R;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_zalnolin_fmslib_notifications_FMSNotificationMessageRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FMSNotificationMessage extends RealmObject
        implements com_zalnolin_fmslib_notifications_FMSNotificationMessageRealmProxyInterface
{
    @PrimaryKey
    private String id;
    private Date sentDate;
    private String url;
    private String message;
    private Date lastReadDate;

    /**
     * Only a Realm proxy subclass takes this branch, binding the instance to its Realm context.
     */
    public FMSNotificationMessage()
    {
        if (this instanceof RealmObjectProxy)
        {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getId()
    {
        return realmGet$id();
    }

    public void setId(String id)
    {
        realmSet$id(id);
    }

    public Date getSentDate()
    {
        return realmGet$sentDate();
    }

    public void setSentDate(Date date)
    {
        realmSet$sentDate(date);
    }

    /**
     * Formats the sent date in GMT as year-month-day, 'T', hours:minutes:seconds, then a literal
     * 'Z'. A null sent date throws.
     */
    public String getSentDateForServerRequest()
    {
        SimpleDateFormat normalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        normalFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return normalFormat.format(realmGet$sentDate());
    }

    /**
     * Picks a label from the elapsed milliseconds. Up to 60,000 gives "now", below 120,000 gives
     * one minute ago, and below 3,600,000 gives whole minutes (e.g. 150,000 / 60,000 = 2). Exactly
     * 3,600,000 gives one hour ago. Any other value shows the time if the date is the same
     * calendar day, else the full date and time. A sent date in the future gives a negative
     * difference and shows "now".
     */
    public String getUserFriendlySentDate(Context context)
    {
        String userFriendlyDate = "";

        SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyyMMdd");
        Date now = new Date();
        if ( now.getTime() - realmGet$sentDate().getTime() <= 60000)
        {
            return context.getString(R.string.fms_notifications_now);
        }
        else if (now.getTime() - realmGet$sentDate().getTime() < 120000)
        {
            return context.getString(R.string.fms_notifications_minute_ago);
        }
        else if (now.getTime() - realmGet$sentDate().getTime() < 3600000)
        {
            // The minute count is a long from integer division, so the resource's placeholder must
            // accept an integer argument.
            return String.format(context.getString(R.string.fms_notifications_minutes_ago), (now.getTime() - realmGet$sentDate().getTime()) / 60000);
        }
        else if (now.getTime() - realmGet$sentDate().getTime() == 3600000)
        {
            return context.getString(R.string.fms_notifications_hour_ago);
        }
        else if (fullDateFormat.format(now).equals(fullDateFormat.format(realmGet$sentDate())))
        {
            //For today, only show the time
            SimpleDateFormat normalFormat = new SimpleDateFormat("hh:mm aaa");
            userFriendlyDate = normalFormat.format(realmGet$sentDate());
        }
        else
        {
            //For earlier dates, show the whole timestamp
            SimpleDateFormat normalFormat = new SimpleDateFormat("MMM d, yyyy hh:mm aaa");
            userFriendlyDate = normalFormat.format(realmGet$sentDate());
        }

        return userFriendlyDate;
    }



    public String getUrl()
    {
        return realmGet$url();
    }

    public void setUrl(String url)
    {
        realmSet$url(url);
    }

    public String getMessage()
    {
        return realmGet$message();
    }

    public void setMessage(String message)
    {
        realmSet$message(message);
    }

    public Date getLastReadDate()
    {
        return realmGet$lastReadDate();
    }

    public void setLastReadDate(Date date)
    {
        realmSet$lastReadDate(date);
    }

    /**
     * Plain field accessors used by unmanaged instances; the getters and setters above all route
     * through these.
     */
    @Override
    public String realmGet$id()
    {
        return id;
    }

    @Override
    public Date realmGet$lastReadDate()
    {
        return lastReadDate;
    }

    @Override
    public String realmGet$message()
    {
        return message;
    }

    @Override
    public Date realmGet$sentDate()
    {
        return sentDate;
    }

    @Override
    public String realmGet$url()
    {
        return url;
    }

    @Override
    public void realmSet$id(String id)
    {
        this.id = id;
    }

    @Override
    public void realmSet$lastReadDate(Date lastReadDate)
    {
        this.lastReadDate = lastReadDate;
    }

    @Override
    public void realmSet$message(String message)
    {
        this.message = message;
    }

    @Override
    public void realmSet$sentDate(Date sentDate)
    {
        this.sentDate = sentDate;
    }

    @Override
    public void realmSet$url(String url)
    {
        this.url = url;
    }
}
