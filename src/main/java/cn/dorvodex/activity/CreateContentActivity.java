/*
 * Shows an editable description seeded with the "txt" extra and hands text back through setResult.
 * The confirm button returns the edited text only when it is non-empty; otherwise it opens
 * AlertActivity with a warning. The cancel button returns the text that came in. Tapping the panel
 * around the field hides the keyboard and the cursor.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorvodex.config.Env;
import cn.dorvodex.util.Utils;

import com.umeng.analytics.MobclickAgent;

public class CreateContentActivity extends Activity implements View.OnClickListener {

    private LinearLayout kacontent;
    private TextView content, quxiao, queding;
    /**
     * Kept unchanged after onCreate as the value the cancel button hands back.
     */
    private String txt = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createka_desc);

        content = (TextView) findViewById(R.id.createka_desc_txt);
        txt = getIntent().getStringExtra("txt");
        content.setText(txt);

        kacontent = (LinearLayout) findViewById(R.id.kacontent);
        // Same sizing rule as the city and sex pickers: screen height minus screen width minus
        // 50dp.
        int layheight = Env.MOBILE_HEIGHT_PIXIEL
                - Env.MOBILE_WIDTH_PIXEL
                - Utils.dip2px(this, 50);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, layheight);
        params.leftMargin = 0;
        kacontent.setLayoutParams(params);

        queding = (TextView) findViewById(R.id.kamak_desc_queding);
        quxiao = (TextView) findViewById(R.id.kamak_desc_quxiao);

        kacontent.setOnClickListener(this);
        queding.setOnClickListener(this);
        quxiao.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kacontent:
                // Only taps on the surrounding panel reach this branch, so tapping outside the
                // field dismisses the keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                content.setCursorVisible(false); //隐藏输入框的光标
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); //隐藏软键盘
                break;
            case R.id.kamak_desc_queding:
                // toString never yields null, so only the length test decides between returning
                // and warning.
                String text = content.getText().toString();
                // Empty text keeps this screen open and shows AlertActivity on top. txt still holds
                // the original, so a later cancel returns it.
                if(text != null && text.length() != 0){
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("txt", text);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent(this, AlertActivity.class);
                    intent.putExtra("title", "提示");
                    intent.putExtra("msg", "描述的内容不能为空");
                    intent.putExtra("ok", "确定");
                    startActivity(intent);
                }
                break;
            case R.id.kamak_desc_quxiao:
                // Cancel still reports RESULT_OK, with the original text, so the caller reads the
                // same "txt" key in both cases.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("txt", txt);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with no result set, which reaches the caller as RESULT_CANCELED, unlike
        // the cancel button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
