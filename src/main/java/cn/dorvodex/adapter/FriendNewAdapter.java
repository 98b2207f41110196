/*
 * Lists pending friend requests as rows with avatar, name, message and accept and reject buttons.
 * getView recycles rows through a ViewHolder and resets the avatar to a placeholder. It then fills
 * the avatar from the image file cache or, failing that, from the async loader, whose callback
 * finds the target view by its URL tag in the pull-to-refresh list. Each button reports the row
 * position and a decision to FriendNewListActivity, which must be the activity passed in.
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
import android.widget.TextView;

import cn.dorvodex.activity.FriendNewListActivity;
import cn.dorvodex.activity.R;
import cn.dorvodex.bean.Friend;
import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.ImageFileCache;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

// 列表适配器
public class FriendNewAdapter extends BaseAdapter {
    /**
     * Scratch bitmap shared by all getView calls; it is reassigned on each bind and cleared at the
     * end.
     */
    Bitmap result = null;
    ImageFileCache fileCache = new ImageFileCache();
    private List<Friend> friendList;
    private Activity activity;
    private Context context;
    PullToRefreshListView mPullRefreshListView;
    private LayoutInflater mInflater;
    private AsyncImageLoader asyncImageLoader;
    /**
     * Last decision sent by any row: 1 for accept, -1 for reject. It is written just before each
     * call to the activity.
     */
    private int pass = 0;

    public FriendNewAdapter(Activity act, List<Friend> friendList, PullToRefreshListView mPullRefreshListView) {
        this.activity = act;
        this.context = activity.getApplicationContext();
        this.mInflater = LayoutInflater.from(context);
        this.friendList = friendList;
        this.mPullRefreshListView = mPullRefreshListView;
        asyncImageLoader = new AsyncImageLoader();
    }

    @Override
    public int getCount() {
        return friendList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Final copy of the position so the click listeners can capture it.
        final int itemId = position;
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.friend_new_sub, null);
            holder = new ViewHolder();
            holder.userPic = (ImageView) convertView.findViewById(R.id.userpic);
            holder.userName = (TextView) convertView.findViewById(R.id.username);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.pass = (Button) convertView.findViewById(R.id.pass);
            holder.unpass = (Button) convertView.findViewById(R.id.unpass);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            Friend frd = friendList.get(position);

            holder.userName.setText(frd.getUserName());
            holder.content.setText(frd.getContent());
            // Placeholder first, since a recycled row would otherwise keep the previous request's
            // avatar until the new bitmap is set.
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
                // A non-null return is used straight away below. Otherwise the callback later sets
                // the bitmap on the first view in the list tagged with this URL, and skips it if
                // no view carries that tag any more or the bitmap is null.
                result = asyncImageLoader.loadBitmap(imageUrl, new AsyncImageLoader.ImageCallback() {

                    @Override

                    public void imageLoaded(Bitmap imageBitmap, String imageUrl) {

                        ImageView imageViewByTag = (ImageView) mPullRefreshListView.findViewWithTag(imageUrl);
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


            // Listeners are replaced on every bind, so buttons on a recycled row act on the
            // position now shown.
            holder.pass.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pass = 1;
                    ((FriendNewListActivity) activity).callSnsFriendDone(itemId, pass);
                }
            });
            // when user clicks on button on listview item
            holder.unpass.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pass = -1;
                    ((FriendNewListActivity) activity).callSnsFriendDone(itemId, pass);
                }
            });

        } catch (Exception e) {
            // Any exception while binding is only printed; the row is still returned, possibly
            // half filled.
            e.printStackTrace();
        }
        return convertView;
    }

    // 元素的类
    class ViewHolder {
        ImageView userPic;
        TextView userName;
        TextView content;
        Button pass;
        Button unpass;
    }
}
