/*
 * Lists friends of friends with avatar, name, the related user and an add button. Unlike the other
 * adapters it keeps the inner ListView taken from the pull-to-refresh wrapper, and the async image
 * callback searches that ListView for the view tagged with the loaded URL. Rows are recycled
 * through a ViewHolder. The add button hands the row position to FriendOfFriendActivity, which
 * must be the activity passed in.
 */
package cn.dorvodex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvodex.activity.FriendOfFriendActivity;
import cn.dorvodex.activity.R;
import cn.dorvodex.bean.Friend;
import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.ImageFileCache;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

// 列表适配器
public class FriendOfFriendAdapter extends BaseAdapter {
    /**
     * Scratch bitmap shared across binds, set from the cache or loader and cleared before getView
     * returns.
     */
    Bitmap result = null;
    ImageFileCache fileCache = new ImageFileCache();
    private List<Friend> friendList;
    private Activity activity;
    private Context context;
    private AsyncImageLoader asyncImageLoader;
    ListView listView;

    public FriendOfFriendAdapter(Activity act, List<Friend> friendList, PullToRefreshListView mPullRefreshListView) {
        this.activity = act;
        this.context = activity.getApplicationContext();
        this.friendList = friendList;
        // Only the refreshable inner list is kept, not the wrapper, so image callbacks search that
        // list's rows.
        listView = mPullRefreshListView.getRefreshableView();
        asyncImageLoader = new AsyncImageLoader();
    }

    @Override
    public int getCount() {
        return friendList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the Friend at that position; an out-of-range position throws from the list.
        return friendList.get(position);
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
            // Inflated once per new row; the ViewHolder saved in the tag spares later findViewById
            // lookups when the row is recycled.
            convertView = LayoutInflater.from(context).inflate(R.layout.friend_of_friend_sub, null);
            holder = new ViewHolder();
            holder.userPic = (ImageView) convertView.findViewById(R.id.userpic);
            holder.userName = (TextView) convertView.findViewById(R.id.username);
            holder.reluser = (TextView) convertView.findViewById(R.id.reluser);
            holder.userAdd = (Button) convertView.findViewById(R.id.user_add);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            Friend frd = friendList.get(position);

            holder.userName.setText(frd.getUserName());
            holder.reluser.setText(frd.getReluser());
            // Reset to the placeholder before the lookup so a recycled row does not keep the last
            // friend's avatar.
            holder.userPic.setImageResource(R.drawable.head_pic);

            String imageUrl = frd.getPic();

            // The URL tag lets the async callback find the view still meant for this image. It is
            // set before the file cache check, so a late callback for a recycled row's old URL
            // no longer finds this view.
            holder.userPic.setTag(imageUrl);
            result = fileCache.getImageFile(imageUrl);
            if (result != null) {
                holder.userPic.setImageBitmap(result);
            } else {
                // On a null return the row keeps the placeholder until the callback runs. The
                // callback then sets the bitmap only on the first view still tagged with this URL,
                // and only if the bitmap is not null.
                result = asyncImageLoader.loadBitmap(imageUrl, new AsyncImageLoader.ImageCallback() {

                    @Override

                    public void imageLoaded(Bitmap imageBitmap, String imageUrl) {

                        ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
                        if (imageViewByTag != null && imageBitmap != null) {
                            imageViewByTag.setImageBitmap(imageBitmap);
                        }

                    }

                });
                if (result != null) {
                    holder.userPic.setImageBitmap(result);
                }

            }

            if (result != null)
                result = null;

            // Replaced on each bind so a recycled button passes the position it now shows.
            holder.userAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((FriendOfFriendActivity) activity).callAddFriendApply(itemId);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    // 元素的类
    private static class ViewHolder {
        ImageView userPic;
        TextView userName;
        TextView reluser;
        Button userAdd;
    }
}
