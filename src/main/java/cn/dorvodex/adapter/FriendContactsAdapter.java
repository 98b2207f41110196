/*
 * Shows a list of ContactInfo entries, each with a name and a status button whose label and color
 * follow the contact's status code. Tapping the button hands the row's position to
 * FriendContactsActivity, which must be the activity given to the constructor or the cast in the
 * click handler fails. Rows are recycled through a ViewHolder stored on the row tag.
 */
package cn.dorvodex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvodex.activity.FriendContactsActivity;
import cn.dorvodex.activity.R;
import cn.dorvodex.bean.ContactInfo;

import java.util.List;

public class FriendContactsAdapter extends BaseAdapter {
    private Activity activity;
    private Context context;
    private List<ContactInfo> contactList;
    ListView listview;
    /**
     * Field reused by every getView call as a scratch copy of the current contact's status; it
     * holds no per-row state.
     */
    private int status = 0;
    private LayoutInflater mInflater;

    public FriendContactsAdapter(Activity act, List<ContactInfo> contactList, ListView listview) {
        this.activity = act;
        this.context = activity.getApplicationContext();
        this.mInflater = LayoutInflater.from(context);
        this.contactList = contactList;
        this.listview = listview;
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the ContactInfo, so callers get an Integer back.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int itemId = position;

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.friend_contact_sub, null);
            holder = new ViewHolder();
            holder.userName = (TextView) convertView.findViewById(R.id.username);
            holder.status = (Button) convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            final ContactInfo con = contactList.get(position);

            holder.userName.setText(con.getAdduserName());

            status = con.getStatus();
            // Codes 2 and 3 show a green add label and 4 a green invite label; 5 shows an invited
            // label and 1 an added label, both grey. Any other code leaves the button's text and
            // color as the recycled row last had them.
            if (status == 3 || status == 2) {
                holder.status.setText("添加");
                holder.status.setTextColor(context.getResources().getColorStateList(R.drawable.text_green));
            } else if (status == 4) {
                holder.status.setText("邀请");
                holder.status.setTextColor(context.getResources().getColorStateList(R.drawable.text_green));
            } else if (status == 5) {
                holder.status.setText("已邀请");
                holder.status.setTextColor(context.getResources().getColor(R.color.darkgrey));
            } else if (status == 1) {
                holder.status.setText("已添加");
                holder.status.setTextColor(context.getResources().getColor(R.color.darkgrey));
            }
            // A new listener is set on each bind, so a recycled button reports the position of the
            // row it now shows.
            holder.status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FriendContactsActivity) activity).callAddFriendApply(itemId);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }


    // 元素的类
    class ViewHolder {
        TextView userName;
        Button status;
    }
}
