package cn.dorvodex.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dorvodex.AppTestBase;
import cn.dorvodex.config.Config;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StatusTest extends AppTestBase {

	static String picture() throws Exception {
		File f = File.createTempFile("status", ".png");
		Files.copy(Paths.get("src/main/res/drawable/head_pic.png"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f.getPath();
	}

	static <T extends android.app.Activity> T start(Intent intent, Class<T> cls) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return a;
	}

	/** Long-presses row position of a list as the framework does, and picks "删除" in the dialog. */
	static void longPressDelete(AdapterView<?> list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		settle();
	}

	static void befriend(String mobile, int other, String otherMobile) throws Exception {
		call(Config.SNS_FRIEND_APPLY_URL, "fuserid", other + "", "content", "");
		int me = Config.userid;
		login(otherMobile, null);
		call(Config.SNS_FRIEND_DONE_URL, "fuserid", me + "", "pass", "1");
		login(mobile, null);
	}

	@Test
	public void feedComposeCommentsAndViewer() throws Exception {
long T0=System.currentTimeMillis();
		int friend = register("13903000001", "好友");
System.out.println("T62 "+(System.currentTimeMillis()-T0));
		call(Config.STATUS_CREATE_URL, "content", "好友的动态", "position", "0x0");
System.out.println("T63 "+(System.currentTimeMillis()-T0));
		register("13903000002", "我");
System.out.println("T64 "+(System.currentTimeMillis()-T0));
		befriend("13903000002", friend, "13903000001");
System.out.println("T65 "+(System.currentTimeMillis()-T0));

		StatusCreateActivity create = Robolectric.buildActivity(StatusCreateActivity.class).setup().get();
System.out.println("T67 "+(System.currentTimeMillis()-T0));
		((EditText) create.findViewById(R.id.et_sendmessage)).setText("两张图");
System.out.println("T68 "+(System.currentTimeMillis()-T0));
		create.findViewById(R.id.photobtn).performClick();
System.out.println("T69 "+(System.currentTimeMillis()-T0));
		Intent picker = next(create);
System.out.println("T70 "+(System.currentTimeMillis()-T0));
		assertEquals(ImageListActivity.class.getName(), picker.getComponent().getClassName());
System.out.println("T71 "+(System.currentTimeMillis()-T0));
		ArrayList<String> files = new ArrayList<String>();
System.out.println("T72 "+(System.currentTimeMillis()-T0));
		files.add(picture());
System.out.println("T73 "+(System.currentTimeMillis()-T0));
		files.add(picture());
System.out.println("T74 "+(System.currentTimeMillis()-T0));
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent().putExtra("imagelist", files)
				.putExtra("dataList", picker.getStringArrayListExtra("dataList"))).setup().get();
System.out.println("T76 "+(System.currentTimeMillis()-T0));
		GridView albumGrid = (GridView) album.findViewById(R.id.album_grid);
System.out.println("T77 "+(System.currentTimeMillis()-T0));
		albumGrid.performItemClick(null, 0, 0);
System.out.println("T78 "+(System.currentTimeMillis()-T0));
		albumGrid.performItemClick(null, 1, 1);
System.out.println("T79 "+(System.currentTimeMillis()-T0));
		album.findViewById(R.id.iconright).performClick();
System.out.println("T80 "+(System.currentTimeMillis()-T0));
		settle();
System.out.println("T81 "+(System.currentTimeMillis()-T0));
		shadowOf(create).receiveResult(picker, android.app.Activity.RESULT_OK, shadowOf(album).getResultIntent());
System.out.println("T82 "+(System.currentTimeMillis()-T0));
		settle();
System.out.println("T83 "+(System.currentTimeMillis()-T0));
		assertEquals(2, ((GridView) create.findViewById(R.id.photoGrid)).getAdapter().getCount());
System.out.println("T84 "+(System.currentTimeMillis()-T0));
		create.findViewById(R.id.iconright).performClick();
System.out.println("T85 "+(System.currentTimeMillis()-T0));
		Intent feedIntent = null;
System.out.println("T86 "+(System.currentTimeMillis()-T0));
		for (int i = 0; i < 100 && feedIntent == null; i++) {
			settle();
System.out.println("T88 "+(System.currentTimeMillis()-T0));
			feedIntent = next(create);
System.out.println("T89 "+(System.currentTimeMillis()-T0));
		}

		StatusInfoListActivity feed = start(feedIntent, StatusInfoListActivity.class);
System.out.println("T92 "+(System.currentTimeMillis()-T0));
		ListView list = ((PullToRefreshListView) feed.findViewById(R.id.msg_listview)).getRefreshableView();
System.out.println("T93 "+(System.currentTimeMillis()-T0));
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
System.out.println("T94 "+(System.currentTimeMillis()-T0));
		View mine = list.getChildAt(1), theirs = list.getChildAt(2);
System.out.println("T95 "+(System.currentTimeMillis()-T0));
		assertTrue(texts(mine).contains("两张图"));
System.out.println("T96 "+(System.currentTimeMillis()-T0));
		assertTrue(texts(theirs).contains("好友的动态"));
System.out.println("T97 "+(System.currentTimeMillis()-T0));
		GridView thumbs = (GridView) mine.findViewById(R.id.msgitem_gridView);
System.out.println("T98 "+(System.currentTimeMillis()-T0));
		assertEquals(2, thumbs.getChildCount());
System.out.println("T99 "+(System.currentTimeMillis()-T0));

		thumbs.getChildAt(1).performClick();
System.out.println("T101 "+(System.currentTimeMillis()-T0));
		Intent viewerIntent = next(feed);
System.out.println("T102 "+(System.currentTimeMillis()-T0));
		StatusInfoListImageActivity viewer = start(viewerIntent, StatusInfoListImageActivity.class);
System.out.println("T103 "+(System.currentTimeMillis()-T0));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewPager);
System.out.println("T104 "+(System.currentTimeMillis()-T0));
		assertEquals(2, pager.getAdapter().getCount());
System.out.println("T105 "+(System.currentTimeMillis()-T0));
		assertEquals(1, pager.getCurrentItem());
System.out.println("T106 "+(System.currentTimeMillis()-T0));

		theirs.findViewById(R.id.zanlay).performClick();
System.out.println("T108 "+(System.currentTimeMillis()-T0));
		settle();
System.out.println("T109 "+(System.currentTimeMillis()-T0));
		assertEquals("1", ((TextView) list.getChildAt(2).findViewById(R.id.msgitem_heartcount)).getText().toString());
System.out.println("T110 "+(System.currentTimeMillis()-T0));

		list.performItemClick(list.getChildAt(2), 2, 2);
System.out.println("T112 "+(System.currentTimeMillis()-T0));
		Intent pingIntent = next(feed);
System.out.println("T113 "+(System.currentTimeMillis()-T0));
		StatusPinglunActivity ping = start(pingIntent, StatusPinglunActivity.class);
System.out.println("T114 "+(System.currentTimeMillis()-T0));
		assertTrue(texts(ping.findViewById(R.id.plLinearLayout)).contains("好友的动态"));
System.out.println("T115 "+(System.currentTimeMillis()-T0));
		((EditText) ping.findViewById(R.id.et_sendmessage)).setText("真好看");
System.out.println("T116 "+(System.currentTimeMillis()-T0));
		ping.findViewById(R.id.btn_send).performClick();
System.out.println("T117 "+(System.currentTimeMillis()-T0));
		settle();
System.out.println("T118 "+(System.currentTimeMillis()-T0));
		ListView pings = (ListView) ping.findViewById(R.id.pinglunList);
System.out.println("T119 "+(System.currentTimeMillis()-T0));
		assertEquals(1, pings.getAdapter().getCount());
System.out.println("T120 "+(System.currentTimeMillis()-T0));
		assertEquals("1", ((TextView) ping.findViewById(R.id.msgitem_replycount)).getText().toString());
System.out.println("T121 "+(System.currentTimeMillis()-T0));
		assertEquals(1, call(Config.STATUS_PING_LISTS_URL, "statusid", pingIntent.getIntExtra("statusid", 0) + "",
				"page", "1", "pagesize", "20").getJSONArray("data").length());
System.out.println("T123 "+(System.currentTimeMillis()-T0));
		longPressDelete(pings, 0);
System.out.println("T124 "+(System.currentTimeMillis()-T0));
		assertEquals(0, pings.getAdapter().getCount());
System.out.println("T125 "+(System.currentTimeMillis()-T0));
		assertEquals("0", ((TextView) ping.findViewById(R.id.msgitem_replycount)).getText().toString());
System.out.println("T126 "+(System.currentTimeMillis()-T0));
		assertEquals(0, call(Config.STATUS_PING_LISTS_URL, "statusid", pingIntent.getIntExtra("statusid", 0) + "",
				"page", "1", "pagesize", "20").getJSONArray("data").length());
System.out.println("T128 "+(System.currentTimeMillis()-T0));

		longPressDelete(list, 1);
System.out.println("T130 "+(System.currentTimeMillis()-T0));
		assertEquals(1, call(Config.STATUS_LISTS_URL, "own", "0", "page", "1", "pagesize", "20").getJSONArray("data").length());
System.out.println("T131 "+(System.currentTimeMillis()-T0));
		assertFalse(texts(list).contains("两张图"));
System.out.println("T132 "+(System.currentTimeMillis()-T0));
	}

	@Test
	public void composeRefusesEmptyAndKeeps140Characters() throws Exception {
		register("13903000003", "我");
		StatusCreateActivity create = Robolectric.buildActivity(StatusCreateActivity.class).setup().get();
		create.findViewById(R.id.iconright).performClick();
		Intent alert = next(create);
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals("内容不能为空", alert.getStringExtra("msg"));

		EditText content = (EditText) create.findViewById(R.id.et_sendmessage);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 140; i++) sb.append('字');
		content.setText(sb);
		content.setSelection(140);
		assertEquals("140/140", ((TextView) create.findViewById(R.id.zishu)).getText().toString());
		content.getText().insert(140, "多");
		assertEquals(sb.toString(), content.getText().toString());
		assertEquals("140/140", ((TextView) create.findViewById(R.id.zishu)).getText().toString());
	}
}
