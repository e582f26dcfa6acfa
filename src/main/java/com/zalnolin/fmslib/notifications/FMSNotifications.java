/*
 * Static helpers over the local Realm store of notification messages and the server's notification
 * list. checkNew runs on a background thread and posts the request from postNotificationList; a
 * reply with "success" equal to 1 goes to updateNotificationsDataFromJSON. That method stores
 * messages whose identifiers are not yet present. The read helpers each open a Realm from
 * FMSNotificationsRealm's configuration, query it and close it, logging exceptions and returning a
 * default. Unread means a null lastReadDate, which setAllNotificationsAsRead fills in.
 */
package com.zalnolin.fmslib.notifications;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFirebaseMessagingService;
import com.zalnolin.fmslib.FMSUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FMSNotifications
{

  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  /**
   * Returns unmanaged copies sorted newest first, so they stay usable after the Realm is closed;
   * on any exception it returns an empty list.
   */
  public static ArrayList<FMSNotificationMessage> getNotificationsList()
  {
    RealmConfiguration config = FMSNotificationsRealm.getRealmConfig(FMSApplication.getInstance());
    Realm realm = Realm.getInstance(config);
    ArrayList<FMSNotificationMessage> notificationMessages = new ArrayList<>();
    try
    {
      notificationMessages =  (ArrayList)realm.copyFromRealm(realm.where(FMSNotificationMessage.class).findAll().sort("sentDate", Sort.DESCENDING));

    }
    catch (Exception e)
    {
      Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + e.getMessage());
    }
    finally
    {
      if (realm != null)
      {
        realm.close();
      }
    }
    return notificationMessages;
  }

  /** Update all of the notifications' "last read date" in the local realm db */
  public static void setAllNotificationsAsRead()
  {
    // Schedules the update on Realm's background instance, then closes this instance when the try
    // block exits.
    try (Realm realm = Realm.getInstance(FMSNotificationsRealm.getRealmConfig(FMSApplication.getInstance())))
    {
      realm.executeTransactionAsync((Realm bgRealm) -> {
        RealmResults<FMSNotificationMessage> notificationMessageList = bgRealm.where(FMSNotificationMessage.class).isNull("lastReadDate").findAll();
        // One timestamp is taken before the loop, so every message marked in this pass gets the
        // same last-read date.
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        for (FMSNotificationMessage notificationMessage : notificationMessageList)
        {
          notificationMessage.setLastReadDate(now.getTime());
        }
      }, (Throwable error) -> Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + error.getMessage()));
    }
    catch (Exception e)
    {
      Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + e.getMessage());
    }
  }

  /**
   * Counts unread messages, i.e. those with a null lastReadDate; returns 0 on any exception.
   */
  public static int getNewNotificationsCount()
  {
    int newNotificationsCount = 0;
    RealmConfiguration config = FMSNotificationsRealm.getRealmConfig(FMSApplication.getInstance());
    Realm realm = Realm.getInstance(config);

    try
    {
      newNotificationsCount = (int)realm.where(FMSNotificationMessage.class).isNull("lastReadDate").count();
    }
    catch (Exception e)
    {
      Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + e.getMessage());
    }
    finally
    {
      if (realm != null)
      {
        realm.close();
      }
    }
    return newNotificationsCount;
  }

  /**
   * Returns the newest stored sent date in server format, or "" when no message is found or the
   * query throws.
   */
  public static String getLastCheckedDate()
  {
    String lastCheckedDate = "";
    RealmConfiguration config = FMSNotificationsRealm.getRealmConfig(FMSApplication.getInstance());
    Realm realm = Realm.getInstance(config);
    try
    {
      FMSNotificationMessage lastNotificationMessage = realm.where(FMSNotificationMessage.class).findAll().sort("sentDate", Sort.DESCENDING).first();
      if (lastNotificationMessage != null)
      {
        lastCheckedDate = lastNotificationMessage.getSentDateForServerRequest();
      }
    }
    catch (Exception e)
    {
      Log.e(FMSApplication.APP_LOG_TAG, "REALM: " + e.getMessage());
    }
    finally
    {
      if (realm != null)
      {
        realm.close();
      }
    }
    return lastCheckedDate;
  }

  /**
   * Adds only entries with a non-empty identifier that is not already stored, so stored messages
   * keep their lastReadDate. The write happens after the loop, so a malformed entry (bad date or
   * missing field) throws and saves nothing from this reply.
   */
  public static void updateNotificationsDataFromJSON(JSONObject _result)
  {
    // Same GMT pattern getSentDateForServerRequest produces.
    SimpleDateFormat normalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    normalFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    try ( Realm realm = Realm.getInstance(FMSNotificationsRealm.getRealmConfig(FMSApplication.getInstance())))
    {
      if (_result.has("notifications"))
      {
        JSONArray notificationsArray = _result.getJSONArray("notifications");
        List<FMSNotificationMessage> notificationMessageList = new ArrayList<>();
        for (int i = 0; i< notificationsArray.length(); i++)
        {
          JSONObject notificationObject = (JSONObject)notificationsArray.get(i);
          // optString returns "" for a missing identifier, so such entries are skipped.
          String id = notificationObject.optString("identifier");
          if (!id.isEmpty())
          {
            FMSNotificationMessage existing = realm.where(FMSNotificationMessage.class).equalTo("id", id).findFirst();

            if (existing == null)
            {
              FMSNotificationMessage notificationMessage = new FMSNotificationMessage();
              notificationMessage.setId(id);
              notificationMessage.setSentDate(normalFormat.parse(notificationObject.getString("sent_date")));
              notificationMessage.setUrl(notificationObject.getString("url"));
              notificationMessage.setMessage(notificationObject.getString("message"));

              notificationMessageList.add(notificationMessage);
            }
          }
        }

        if (notificationMessageList.size() > 0)
        {
          // Two entries with the same new identifier in one reply are both queued; the later one
          // overwrites the earlier by primary key.
          realm.executeTransaction(r -> r.copyToRealmOrUpdate(notificationMessageList));
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Does nothing when offline. Failures are printed and leave the store unchanged.
   */
  public static void checkNew()
  {
    Thread t = new Thread(() ->  {
      if (FMSUtils.isOnline())
      {
        Request request = postNotificationList();

        OkHttpClient client = FMSApplication.getInstance().sharedHttpClient();
        try
        {
          Response response = client.newCall(request).execute();
          if (response.isSuccessful())
          {
            ResponseBody rb = response.body();
            String json;

            if (rb != null)
            {
              // Only an explicit zero length stops here; an unknown length (-1) still reads the
              // body.
              if (rb.contentLength() == 0)
              {
                return;
              }

              json = rb.string();

              JSONObject jsObject = new JSONObject(json);
              // A missing "success" key throws and is caught below, so nothing is stored.
              int success = jsObject.getInt("success");
              if (success == 1)
              {
                updateNotificationsDataFromJSON(jsObject);
              }
            }
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    });

    t.start();
  }

  /**
   * Builds a JSON POST to the application's notifications URL, with a body from
   * FMSFirebaseMessagingService.getRequestBodyJSON.
   */
  private static Request postNotificationList()
  {
    String notificationsUrl = FMSApplication.getInstance().getNotificationsListURL();

    JSONObject jsonObject = FMSFirebaseMessagingService.getRequestBodyJSON();

    String requestBody = jsonObject.toString();

    String contentType = "application/json; charset=UTF-8";

    Request.Builder httpBuilder = new Request.Builder()
        .url(notificationsUrl)
        .header("Accept", "application/json")
        .addHeader("Content-Type", contentType)
        .addHeader("CONNECTION", "keep-alive")
        .addHeader("X-Accept", "application/json")
        .post(RequestBody.create(JSON, requestBody));
    return httpBuilder.build();
  }
}
