/*
 * Lets the user pick one of two panels and returns the choice as the "sexed" string extra with
 * RESULT_OK: "1" for the man panel and "2" for the girl panel. The back key closes the screen with
 * no result.
 */
package cn.dorvodex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.dorvodex.config.Env;
import cn.dorvodex.util.Utils;

import com.umeng.analytics.MobclickAgent;

public class CreateSexActivity extends Activity implements View.OnClickListener {

    private LinearLayout kasex;
    private RelativeLayout man, girl;
    /**
     * Holds the incoming "sexed" extra until a tap replaces it with the chosen code.
     */
    private String sexed = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createka_selsex);

        sexed = getIntent().getStringExtra("sexed");

        kasex = (LinearLayout) findViewById(R.id.kasex);
        // Same panel height rule as the city and content screens: screen height minus screen width
        // minus 50dp.
        int layheight = Env.MOBILE_HEIGHT_PIXIEL
                - Env.MOBILE_WIDTH_PIXEL
                - Utils.dip2px(this, 50);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, layheight);
        params.leftMargin = 0;
        kasex.setLayoutParams(params);

        man = (RelativeLayout) findViewById(R.id.kamake_imgselsex_man);
        girl = (RelativeLayout) findViewById(R.id.kamake_imgselsex_girl);

        man.setOnClickListener(this);
        girl.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kamake_imgselsex_man:
                sexed = "1";
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("sexed", sexed);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.kamake_imgselsex_girl:
                sexed = "2";
                // intent and bundle were declared in the case above; all cases of one switch share
                // a single scope, so here they are only assigned.
                intent = new Intent();
                bundle = new Bundle();
                bundle.putString("sexed", sexed);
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
        // Back finishes without setResult, so the caller sees RESULT_CANCELED and keeps its
        // earlier choice.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
