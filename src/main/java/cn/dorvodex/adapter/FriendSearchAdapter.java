/*
 * Lists searched contacts with avatar, name and an add button whose label says whether the contact
 * is already added. Rows are recycled through a ViewHolder. The avatar comes from the image file
 * cache or, failing that, from the async loader, whose callback finds the target view by its URL
 * tag in the ListView passed to the constructor. Tapping the button sends the row position to
 * FriendSearchActivity, which must be the activity passed in.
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

import cn.dorvodex.activity.FriendSearchActivity;
import cn.dorvodex.activity.R;
import cn.dorvodex.bean.ContactInfo;
import cn.dorvodex.image.AsyncImageLoader;
import cn.dorvodex.image.ImageFileCache;

import java.util.List;

// 列表适配器
public class FriendSearchAdapter extends BaseAdapter {
    ImageFileCache fileCache = new ImageFileCache();
    /**
     * Scratch bitmap shared by every getView call and cleared at the end of each.
     */
    Bitmap result = null;
    /**
     * Must be the list this adapter feeds, since image callbacks look for their target view inside
     * it.
     */
    ListView listview;
    private List<ContactInfo> contactList;
    private Activity activity;
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Scratch copy of the current contact's snstype, overwritten on every bind.
     */
    private String snstype = "";
    private AsyncImageLoader asyncImageLoader;

    public FriendSearchAdapter(Activity act, List<ContactInfo> contactList, ListView listview) {
        this.activity = act;
        this.context = activity.getApplicationContext();
        this.mInflater = LayoutInflater.from(context);
        this.contactList = contactList;
        this.listview = listview;
        asyncImageLoader = new AsyncImageLoader();
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the ContactInfo.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final copy of the position so the click listener can capture it; getView's parameter is
        // not final.
        final int itemId = position;
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.friend_search_sub, null);
            holder = new ViewHolder();
            holder.userName = (TextView) convertView.findViewById(R.id.user_name);
            holder.snstype = (Button) convertView.findViewById(R.id.snstype);
            holder.userPic = (ImageView) convertView.findViewById(R.id.userpic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            ContactInfo con = contactList.get(position);
            // Placeholder first, so a recycled row does not keep the previous contact's avatar
            // while a new one loads.
            holder.userPic.setImageResource(R.drawable.head_pic);
            holder.userName.setText(con.getUserName());

            snstype = con.getSnstype();
            // "1" means already added and is shown in grey. Every other value, null too, shows the
            // green add label.
            if ("1".equals(snstype)) {
                holder.snstype.setText("已添加");
                holder.snstype.setTextColor(context.getResources().getColor(R.color.darkgrey));
            } else {
                holder.snstype.setText("添加");
                holder.snstype.setTextColor(context.getResources().getColorStateList(R.drawable.text_green));
            }

            String imageUrl = con.getPic();
            // The URL tag lets the async callback find the view still meant for this image. It is
            // set before the file cache check, so a late callback for a recycled row's old URL
            // no longer finds this view.
            holder.userPic.setTag(imageUrl);
            result = fileCache.getImageFile(imageUrl);
            if (result != null) {
                holder.userPic.setImageBitmap(result);
            } else {
                // A non-null return is shown below at once. Otherwise the callback later sets the
                // bitmap on the first view in the list whose tag equals this URL, and skips it
                // when no view has that tag or the bitmap is null.
                result = asyncImageLoader.loadBitmap(imageUrl, new AsyncImageLoader.ImageCallback() {

                    @Override
                    public void imageLoaded(Bitmap imageBitmap, String imageUrl) {

                        ImageView imageViewByTag = (ImageView) listview.findViewWithTag(imageUrl);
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

            // The listener is attached whatever snstype is, so an already added contact's button
            // still calls the activity with its position.
            holder.snstype.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((FriendSearchActivity) activity).callAddFriendApply(itemId);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    // 元素的类
    class ViewHolder {
        ImageView userPic;
        TextView userName;
        Button snstype;
    }
}
