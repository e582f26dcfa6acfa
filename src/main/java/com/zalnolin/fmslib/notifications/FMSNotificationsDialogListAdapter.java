/*
 * ListView adapter for notification rows, each showing the message, a relative sent date and an
 * icon. The icon is enabled only while the message is unread, and shown only when the message has
 * a URL and the adapter holds a fragment. Tapping such a row dismisses the fragment and asks it to
 * then open the URL with ACTION_VIEW. Row views are recycled through a ViewHolder stored in each
 * view's tag.
 */
package com.zalnolin.fmslib.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;

public class FMSNotificationsDialogListAdapter extends BaseAdapter
{
  /**
   * Caches the row's child views so recycled rows skip the findViewById lookups.
   */
  static class ViewHolder {
    FMSTextView tv_title;
    FMSTextView tv_subtitle;
    ImageView icon;
  }
  private final Context mContext;
  private final ArrayList<FMSNotificationMessage> notificationItems;
  private FMSNotificationsFragment fragment;

  /**
   * Without a fragment, no row gets a click listener or a visible icon.
   */
  public FMSNotificationsDialogListAdapter(Context context, ArrayList<FMSNotificationMessage> items)
  {
    this.mContext = context;
    notificationItems = items;
  }

  public FMSNotificationsDialogListAdapter(Context context, FMSNotificationsFragment fragment, ArrayList<FMSNotificationMessage> items)
  {
    this(context, items);
    this.fragment = fragment;
  }

  @Override
  public int getCount()
  {
    return notificationItems.size();
  }

  @Override
  public Object getItem(int i)
  {
    return notificationItems.get(i);
  }

  @Override
  public long getItemId(int i)
  {
    // The position doubles as the id, so ids are not stable across list changes.
    return i;
  }

  @Override
  public View getView(int i, View _view, ViewGroup container)
  {
    ViewHolder holder;
    if(_view == null){
      holder = new ViewHolder();
      LayoutInflater inflater = LayoutInflater.from(mContext);
      if(inflater != null){
        _view = inflater.inflate(R.layout.notifications_dialog_view_list_item, container, false);
        holder.icon = _view.findViewById(R.id.icon);
        holder.tv_title = _view.findViewById(R.id.item_title);
        holder.tv_subtitle = _view.findViewById(R.id.item_subtitle);
        _view.setTag(holder);
      }
    }else{
      holder = (ViewHolder) _view.getTag();
    }

    // A binding exception is printed, and the view is returned in whatever state binding reached.
    try
    {
      setViewData(i, _view, holder);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return _view;
  }

  private void setViewData(int position, View view, ViewHolder viewHolder)
  {
    FMSNotificationMessage notificationItem = notificationItems.get(position);
    viewHolder.tv_title.setText(notificationItem.getMessage());
    viewHolder.tv_subtitle.setText(notificationItem.getUserFriendlySentDate(mContext));
    
    // Enabled only for unread messages, those with a null last-read date.
    viewHolder.icon.setEnabled(notificationItem.getLastReadDate() == null);
    
    final String url = notificationItem.getUrl();
    
    if (TextUtils.isEmpty(url) || fragment == null)
    {
      viewHolder.icon.setVisibility(View.GONE);
      // Clearing matters because a recycled view may still carry a listener for a different item's
      // URL.
      view.setOnClickListener(null);
    }
    else
    {
      viewHolder.icon.setVisibility(View.VISIBLE);
      view.setOnClickListener(new FMSDebouncingOnClickListener()
      {
        @Override
        public void doClick(View v)
        {
          // The URL launch is handed to dismiss as a callback instead of running right away.
          fragment.dismiss(false, () -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            mContext.startActivity(intent);
          });
        }
      });
    }
  }
}
