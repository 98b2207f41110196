/*
 * Binds a list of Friend entries to rows of a pull-to-refresh list, one row per entry with avatar,
 * name and a blocked label. getView reuses row views through a ViewHolder tag and resets the
 * avatar to a placeholder. It then tries the image file cache and falls back to the async loader,
 * whose callback finds the target ImageView by its URL tag in the pull-to-refresh list.
 */
package cn.dorvodex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorvodex.activity.R;
import cn.dorvodex.bean.Friend;
import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.ImageFileCache;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class FriendAdapter extends BaseAdapter {
    /**
     * Scratch slot shared by every getView call; each call sets it from the cache or loader and
     * clears it before returning.
     */
    Bitmap result = null;
    ImageFileCache fileCache = new ImageFileCache();
    /**
     * The image callback searches this list for the view tagged with the loaded URL, so it must be
     * the list this adapter feeds.
     */
    PullToRefreshListView mPullRefreshListView;
    private List<Friend> friendList;
    private Activity activity;
    private Context context;
    private AsyncImageLoader asyncImageLoader;

    public FriendAdapter(Activity act, List<Friend> friendList, PullToRefreshListView mPullRefreshListView) {
        this.activity = act;
        this.context = activity.getApplicationContext();
        this.friendList = friendList;
        this.mPullRefreshListView = mPullRefreshListView;
        asyncImageLoader = new AsyncImageLoader();
    }

    @Override
    public int getCount() {
        return friendList.size();
    }

    @Override
    public Friend getItem(int position) {
        return friendList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A null convertView means no recycled row is offered, so the layout is inflated and its
        // child views are kept in a ViewHolder on the row's tag for later reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.friend_sub, null);
            holder = new ViewHolder();
            holder.userPic = (ImageView) convertView.findViewById(R.id.userpic);
            holder.userName = (TextView) convertView.findViewById(R.id.username);
            holder.black = (TextView) convertView.findViewById(R.id.black);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            Friend frd = friendList.get(position);


            // The placeholder is set first because a recycled row would otherwise keep the
            // previous entry's avatar until a bitmap for this URL arrives.
            holder.userPic.setImageResource(R.drawable.head_pic);
            holder.userName.setText(frd.getUserName());
            // Only a black value of exactly 1 shows the blocked label; any other value clears it,
            // so a recycled row never keeps a stale label.
            if (frd.getBlack() == 1) {
                holder.black.setText("已屏蔽");
            } else {
                holder.black.setText("");
            }

            String imageUrl = frd.getPic();

            // The URL tag lets the async callback find the view still meant for this image. It is
            // set before the file cache check, so a late callback for a recycled row's old URL
            // no longer finds this view.
            holder.userPic.setTag(imageUrl);
            result = fileCache.getImageFile(imageUrl);
            if (result != null) {
                holder.userPic.setImageBitmap(result);
            } else {
                // A non-null return is shown at once below. On null, the callback later sets the
                // bitmap on the first view in the list whose tag equals the URL, and does nothing
                // if no view carries that tag any more or the bitmap is null.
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
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    // 元素的类
    private static class ViewHolder {
        ImageView userPic;
        TextView userName;
        TextView black;
    }
}
